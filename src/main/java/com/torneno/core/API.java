/*
 * Converts an expression value into the public API's TypedValue, using the type id of the value,
 * or of the value a variant holds. valueToTypedValue and toStorage call each other, so nested
 * dictionaries become nested maps of typed values.
 */
package com.torneno.core;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Converts expression values to the public API's typed values. */
public final class API {
    private API() {
    }

    public static TypedValue valueToTypedValue(Value value) {
        if (value == null) {
            return null;
        }
        // A variant is carried as the value that it holds, under that value's own type.
        Value runtime = Objects.requireNonNullElse(value.getRuntimeValue(), value);
        return new TypedValue(runtime.getType().getTypeId(), toStorage(runtime.getValue()));
    }

    private static Object toStorage(Object storage) {
        if (storage instanceof Dictionary) {
            Map<String, TypedValue> fields = new LinkedHashMap<>();
            // A LinkedHashMap keeps the fields in the order the dictionary's map yields them.
            for (Map.Entry<String, Value> entry : ((Dictionary) storage).asMap().entrySet()) {
                fields.put(entry.getKey(), valueToTypedValue(entry.getValue()));
            }
            return fields;
        }
        if (storage instanceof Variant) {
            Value inner = ((Variant) storage).getValue();
            // A variant found as storage is unwrapped, recursively, to the storage of the value it
            // holds; an empty variant gives null.
            return inner == null ? null : toStorage(inner.getValue());
        }
        return storage;
    }
}
