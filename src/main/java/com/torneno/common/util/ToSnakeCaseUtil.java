package com.torneno.common.util;

import java.util.Locale;

/**
 * Writes names in snake case.
 */
public final class ToSnakeCaseUtil {

    private ToSnakeCaseUtil() {
    }

    /**
     * {@code firstName} becomes {@code first_name}.
     */
    public static String toSnakeCase(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }
}
