package com.torneno.suiteapi.personalization;

/**
 * Reads the group types.
 */
public interface GroupTypeService {

    /**
     * The id of the group type with that name, or null when there is none.
     */
    Long getGroupTypeId(String name);
}
