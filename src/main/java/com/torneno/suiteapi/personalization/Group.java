/*
 * Holds one group unchanged. The constructor and getAttributes each clone the array, so neither
 * the caller's array nor a returned array can alter the stored attributes, which are themselves
 * immutable.
 */
package com.torneno.suiteapi.personalization;

/**
 * A group: its id, its group type's id and its attributes.
 */
public class Group {
    private final Long id;
    private final Long groupTypeId;
    private final Attribute[] attributes;

    public Group(Long id, Long groupTypeId, Attribute[] attributes) {
        this.id = id;
        this.groupTypeId = groupTypeId;
        this.attributes = attributes.clone();
    }

    public Long getId() {
        return id;
    }

    public Long getGroupTypeId() {
        return groupTypeId;
    }

    public Attribute[] getAttributes() {
        return attributes.clone();
    }
}
