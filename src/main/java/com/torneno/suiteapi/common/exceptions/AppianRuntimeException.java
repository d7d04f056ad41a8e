package com.torneno.suiteapi.common.exceptions;

/**
 * Carries an {@link AppianException} where a checked exception can't be thrown.
 */
public class AppianRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AppianRuntimeException(AppianException cause) {
        super(cause.getMessage(), cause);
    }
}
