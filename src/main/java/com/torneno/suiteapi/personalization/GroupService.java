package com.torneno.suiteapi.personalization;

import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/**
 * Reads the groups and their members, which are users and member groups.
 */
public interface GroupService {

    /**
     * Whether the user is a member of the group, directly or through a member group at any depth.
     * @throws InvalidGroupException when no group has the id
     */
    boolean isUserMember(String username, Long groupId) throws InvalidGroupException, PrivilegeException;

    /**
     * The number of distinct users that are members of the group, directly or through member groups at any depth.
     * @throws InvalidGroupException when no group has the id
     */
    long getMemberUserCount(Long groupId) throws InvalidGroupException, PrivilegeException;

    /**
     * The groups that are direct members of the group, with their attributes.
     * @throws InvalidGroupException when no group has the id
     */
    Group[] getMemberGroupsDirect(Long groupId) throws InvalidGroupException, PrivilegeException;
}
