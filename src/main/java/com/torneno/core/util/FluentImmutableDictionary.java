/*
 * Chains puts into an ordered map, then produces an ImmutableDictionary or a Value of type MAP
 * holding one.
 */
package com.torneno.core.util;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds an immutable dictionary, or a map value holding one, field by field. */
public class FluentImmutableDictionary {
    private final Map<String, Value> fields = new LinkedHashMap<>();

    public static FluentImmutableDictionary create() {
        return new FluentImmutableDictionary();
    }

    public FluentImmutableDictionary put(String key, Value value) {
        // A repeated key replaces the value but keeps its first position.
        fields.put(key, value);
        return this;
    }

    public ImmutableDictionary toImmutableDictionary() {
        return new ImmutableDictionary(fields);
    }

    public Value toValue() {
        // Typed MAP, unlike DictionaryBuilder.buildValue, which uses DICTIONARY; each call builds
        // a new dictionary.
        return Type.MAP.valueOf(toImmutableDictionary());
    }
}
