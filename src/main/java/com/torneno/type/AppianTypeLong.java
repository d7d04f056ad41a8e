/*
 * Named ids of the built-in types, as boxed Longs. In the ids shown here, each list type's id is
 * 100 above the id of its element type.
 */
package com.torneno.type;

/** The ids of the built-in types. */
public final class AppianTypeLong {
    public static final Long BOOLEAN = 1L;
    public static final Long INTEGER = 2L;
    public static final Long STRING = 3L;
    public static final Long DICTIONARY = 4L;
    public static final Long MAP = 5L;
    public static final Long VARIANT = 6L;
    public static final Long LIST_OF_STRING = 103L;
    public static final Long LIST_OF_MAP = 105L;
    public static final Long LIST_OF_VARIANT = 106L;

    /**
     * Only the constants are used, and the private constructor prevents instances.
     */
    private AppianTypeLong() {
    }
}
