/*
 * Checked exception that carries a DataSourceErrorCode along with its message.
 */
package com.torneno.rdbms.datasource.helper;

/**
 * A failure of the data-source helper, with its code.
 */
public class DataSourceHelperException extends Exception {
    private static final long serialVersionUID = 1L;

    private final DataSourceErrorCode errorCode;

    public DataSourceHelperException(DataSourceErrorCode errorCode) {
        // The code's name serves as the message when no message is given.
        this(errorCode, errorCode.name());
    }

    public DataSourceHelperException(DataSourceErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DataSourceHelperException(DataSourceErrorCode errorCode, Throwable cause) {
        // The message joins the code's name and the cause's message, separated by a colon.
        super(errorCode.name() + ": " + cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public DataSourceErrorCode getErrorCode() {
        return errorCode;
    }
}
