/*
 * Collects fields in insertion order and turns them into a Dictionary or a DICTIONARY-typed Value.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a dictionary field by field. */
public class DictionaryBuilder {
    private final Map<String, Value> fields = new LinkedHashMap<>();

    public static DictionaryBuilder builder() {
        return new DictionaryBuilder();
    }

    public DictionaryBuilder put(String key, Value value) {
        // Putting a key again replaces its value but keeps its first position.
        fields.put(key, value);
        return this;
    }

    public Dictionary build() {
        // The Dictionary copies the map, so the builder can keep adding fields without changing
        // dictionaries already built.
        return new Dictionary(fields);
    }

    public Value<Dictionary> buildValue() {
        return Type.DICTIONARY.valueOf(build());
    }
}
