package com.torneno.core.expr.exceptions;

/** A checked failure while evaluating an expression. */
public class ScriptException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(Throwable cause) {
        super(cause);
    }
}
