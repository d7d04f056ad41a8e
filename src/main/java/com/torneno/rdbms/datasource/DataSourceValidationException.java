package com.torneno.rdbms.datasource;

/**
 * A data source could not be connected to with its stored settings.
 */
public class DataSourceValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataSourceValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
