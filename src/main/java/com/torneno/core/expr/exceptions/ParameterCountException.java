/*
 * Reports a wrong argument count; the private constructor leaves the static check as the only way
 * to raise it.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.portable.Value;

/** Thrown when a function or reaction gets the wrong number of parameters. */
public class ParameterCountException extends ExpressionRuntimeException {
    private static final long serialVersionUID = 1L;

    private ParameterCountException(String message) {
        super(message);
    }

    public static void check(Value[] values, int min, int max) {
        int count = values == null ? 0 : values.length;
        // A null array counts as 0 yet always fails; three values against 1 and 2 give "Expected
        // between 1 and 2 parameters, got 3".
        if (values == null || count < min || count > max) {
            throw new ParameterCountException("Expected between " + min + " and " + max + " parameters, got " + count);
        }
    }
}
