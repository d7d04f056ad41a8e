/*
 * Wraps one Value so any typed value can sit where a Variant is expected; Value.getRuntimeValue
 * unwraps it again.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Objects;

/** A value of any type, kept with its own type. */
public class Variant implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Value value;

    public Variant(Value value) {
        this.value = value;
    }

    public Value getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing follow the wrapped value and accept a null one.
        return this == o || (o instanceof Variant && Objects.equals(value, ((Variant) o).value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // A null value prints as the text null.
        return String.valueOf(value);
    }
}
