package com.torneno.security.user.service;

/**
 * Reads the back end's users.
 */
public interface UserService {

    /**
     * Whether the user is a system administrator; false for an unknown user.
     */
    boolean isSysAdmin(String username);
}
