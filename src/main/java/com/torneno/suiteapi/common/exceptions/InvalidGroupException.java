package com.torneno.suiteapi.common.exceptions;

/**
 * No group has the given id.
 */
public class InvalidGroupException extends AppianException {
    private static final long serialVersionUID = 1L;

    public InvalidGroupException(String message) {
        super(message);
    }
}
