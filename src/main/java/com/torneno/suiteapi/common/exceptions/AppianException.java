package com.torneno.suiteapi.common.exceptions;

/**
 * A checked failure of a back-end service.
 */
public class AppianException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppianException(String message) {
        super(message);
    }

    public AppianException(String message, Throwable cause) {
        super(message, cause);
    }
}
