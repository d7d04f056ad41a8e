package com.torneno.core.expr.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/** An unchecked failure while evaluating an expression, optionally with an error code. */
public class ExpressionRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public ExpressionRuntimeException(String message) {
        super(message);
        this.errorCode = null;
    }

    public ExpressionRuntimeException(Throwable cause) {
        super(cause);
        this.errorCode = null;
    }

    public ExpressionRuntimeException(Exception cause, ErrorCode errorCode, Object[] args) {
        super(message(cause, errorCode), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String message(Exception cause, ErrorCode errorCode) {
        String causeMessage = cause == null ? null : cause.getMessage();
        if (errorCode == null) {
            return causeMessage;
        }
        return causeMessage == null ? errorCode.name() : errorCode.name() + ": " + causeMessage;
    }
}
