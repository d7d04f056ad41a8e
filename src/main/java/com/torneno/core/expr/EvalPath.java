package com.torneno.core.expr;

/** The evaluation path that the host hands to a function. */
public class EvalPath {
    public EvalPath() {
    }
}
