/*
 * Pairs a type id with a value. Equality, hashing and text all look inside arrays, so two
 * TypedValues holding arrays with equal contents are equal.
 */
package com.torneno.suiteapi.type;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/** A value as the public API carries it: a type id and the value. */
public class TypedValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long instanceType;
    private final Object value;

    public TypedValue(Long instanceType, Object value) {
        this.instanceType = instanceType;
        this.value = value;
    }

    public Long getInstanceType() {
        return instanceType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TypedValue)) {
            return false;
        }
        TypedValue other = (TypedValue) o;
        // deepEquals compares array contents, including nested arrays, so new String[]{"a"} equals
        // another new String[]{"a"}.
        return Objects.equals(instanceType, other.instanceType) && Objects.deepEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Wrapping the value in a one-element array lets deepHashCode hash an array by its
        // content, which keeps hashCode consistent with equals.
        return 31 * Objects.hashCode(instanceType) + Arrays.deepHashCode(new Object[] { value });
    }

    @Override
    public String toString() {
        // Only Object arrays are spelled out. A primitive array such as int[] prints as its
        // identity string.
        String text = value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
        return "TypedValue[instanceType=" + instanceType + ", value=" + text + "]";
    }
}
