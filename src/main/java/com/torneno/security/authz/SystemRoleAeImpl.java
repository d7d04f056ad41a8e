package com.torneno.security.authz;

/**
 * The system groups that grant database access, under the ids the primary schema script seeds them with.
 */
public enum SystemRoleAeImpl {
    DATABASE_EDITOR(1L),
    DATABASE_VIEWER(2L),
    DATABASE_USERS(3L);

    private final Long groupId;

    SystemRoleAeImpl(Long groupId) {
        this.groupId = groupId;
    }

    public Long getGroupId() {
        return groupId;
    }
}
