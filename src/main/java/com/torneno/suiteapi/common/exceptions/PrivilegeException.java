package com.torneno.suiteapi.common.exceptions;

/**
 * The current user may not do what was asked.
 */
public class PrivilegeException extends AppianException {
    private static final long serialVersionUID = 1L;

    public PrivilegeException(String message) {
        super(message);
    }
}
