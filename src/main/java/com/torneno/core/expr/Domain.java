package com.torneno.core.expr;

/** The namespace a function's id belongs to. */
public enum Domain {
    SYS
}
