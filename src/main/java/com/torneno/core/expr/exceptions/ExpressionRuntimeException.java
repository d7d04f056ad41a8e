/*
 * Unchecked exception for expression evaluation failures, made from either a message or a wrapped
 * cause.
 */
package com.torneno.core.expr.exceptions;

/** An unchecked failure while evaluating an expression. */
public class ExpressionRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ExpressionRuntimeException(String message) {
        super(message);
    }

    public ExpressionRuntimeException(Throwable cause) {
        super(cause);
    }
}
