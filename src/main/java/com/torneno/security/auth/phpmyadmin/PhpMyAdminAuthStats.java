package com.torneno.security.auth.phpmyadmin;

/**
 * Telemetry of phpMyAdmin access: the schema groups, their member users, and the users of the legacy groups.
 */
public class PhpMyAdminAuthStats {
    private int authGroupCount;
    private long authMemberCount;
    private long legacyAuthMemberCount;

    public int getAuthGroupCount() {
        return authGroupCount;
    }

    public void setAuthGroupCount(int authGroupCount) {
        this.authGroupCount = authGroupCount;
    }

    public long getAuthMemberCount() {
        return authMemberCount;
    }

    public void setAuthMemberCount(long authMemberCount) {
        this.authMemberCount = authMemberCount;
    }

    public long getLegacyAuthMemberCount() {
        return legacyAuthMemberCount;
    }

    public void setLegacyAuthMemberCount(long legacyAuthMemberCount) {
        this.legacyAuthMemberCount = legacyAuthMemberCount;
    }
}
