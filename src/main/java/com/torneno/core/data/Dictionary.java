/*
 * Holds named values in insertion order: the constructor copies the given map, callers read
 * through get and read-only views, and equality and hashing follow the field contents.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** An insertion-ordered map of field names to values. */
public class Dictionary implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Value> fields;

    public Dictionary(Map<String, Value> fields) {
        // Copying here means later changes to the caller's map never reach this dictionary.
        this.fields = new LinkedHashMap<>(fields);
    }

    public Value get(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return fields.get(key);
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(fields.keySet());
    }

    public Map<String, Value> asMap() {
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public boolean equals(Object o) {
        // LinkedHashMap equality ignores order, so fields a, b equal fields b, a when the values
        // match.
        return this == o || (o instanceof Dictionary && fields.equals(((Dictionary) o).fields));
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        // Fields a=1 and b=x render as [a: 1, b: x], in insertion order.
        return fields.entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
