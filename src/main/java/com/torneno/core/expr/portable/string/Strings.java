/*
 * Small null-safe text checks.
 */
package com.torneno.core.expr.portable.string;

/** Small text helpers. */
public final class Strings {
    private Strings() {
    }

    public static boolean isNullOrEmpty(String s) {
        // A null or zero-length string counts; " " does not.
        return s == null || s.isEmpty();
    }
}
