package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

/** A dictionary that is known never to change. */
public class ImmutableDictionary extends Dictionary {
    private static final long serialVersionUID = 1L;

    public ImmutableDictionary(Map<String, Value> fields) {
        super(fields);
    }
}
