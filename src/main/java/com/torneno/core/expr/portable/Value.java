/*
 * Pairs a Type with its raw storage and offers unwrapping of variants, whole-number reading,
 * conversion from TypedValue, and content-based equality that also compares arrays element by
 * element.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.type.TypedValue;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** A typed value: a type and its storage. */
public class Value<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Shared boolean constants, returned by Type.getBooleanValue.
     */
    public static final Value<Boolean> TRUE = new Value<>(Type.BOOLEAN, Boolean.TRUE);
    public static final Value<Boolean> FALSE = new Value<>(Type.BOOLEAN, Boolean.FALSE);

    private final Type type;
    private final T storage;

    public Value(Type type, T storage) {
        // The type is required; storage may be null.
        this.type = Objects.requireNonNull(type);
        this.storage = storage;
    }

    public Type getType() {
        return type;
    }

    public T getValue() {
        return storage;
    }

    public Value getRuntimeValue() {
        // Unwraps one level only: a Variant holding another Variant-typed value returns that inner
        // value unchanged.
        if (Type.VARIANT.equals(type) && storage instanceof Variant) {
            return ((Variant) storage).getValue();
        }
        return this;
    }

    public Long longValue() {
        Object runtime = getRuntimeValue().getValue();
        if (runtime == null) {
            return null;
        }
        if (runtime instanceof Number) {
            // Number.longValue truncates, so 3.9 gives 3.
            return ((Number) runtime).longValue();
        }
        if (runtime instanceof String) {
            try {
                // Surrounding spaces are trimmed: " 42 " gives 42, while "4.2" fails with
                // ExpressionRuntimeException.
                return Long.valueOf(((String) runtime).trim());
            } catch (NumberFormatException e) {
                throw new ExpressionRuntimeException("Not a whole number: " + runtime);
            }
        }
        // Any other storage, such as a Boolean, fails.
        throw new ExpressionRuntimeException("Not a whole number: " + this);
    }

    public static Value fromTypedValue(TypedValue tv) {
        // Types resolve through the id registry, so only ids already registered are accepted.
        Type type = Type.getType(tv.getInstanceType());
        if (type == null) {
            throw new ExpressionRuntimeException("Unknown type id " + tv.getInstanceType());
        }
        Object storage = tv.getValue();
        // Map storage becomes a Dictionary: keys go through String.valueOf, each TypedValue field
        // is converted recursively, and null fields stay null.
        if (storage instanceof Map) {
            Map<String, Value> fields = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) storage).entrySet()) {
                TypedValue field = (TypedValue) entry.getValue();
                fields.put(String.valueOf(entry.getKey()), field == null ? null : fromTypedValue(field));
            }
            storage = new Dictionary(fields);
        }
        return new Value<>(type, storage);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Value)) {
            return false;
        }
        Value<?> other = (Value<?>) o;
        return type.equals(other.type) && Objects.deepEquals(storage, other.storage);
    }

    @Override
    public int hashCode() {
        // deepHashCode over a one-element array hashes array storage by content, matching
        // deepEquals in equals.
        return 31 * type.hashCode() + Arrays.deepHashCode(new Object[] { storage });
    }

    @Override
    public String toString() {
        return render(storage);
    }

    private static String render(Object storage) {
        if (storage == null) {
            return "null";
        }
        if (storage.getClass().isArray()) {
            StringBuilder text = new StringBuilder("[");
            // Arrays, primitive ones too via java.lang.reflect.Array, render recursively:
            // int[][]{{1, 2}} gives [[1, 2]].
            for (int i = 0; i < Array.getLength(storage); i++) {
                if (i > 0) {
                    text.append(", ");
                }
                text.append(render(Array.get(storage, i)));
            }
            return text.append(']').toString();
        }
        return String.valueOf(storage);
    }
}
