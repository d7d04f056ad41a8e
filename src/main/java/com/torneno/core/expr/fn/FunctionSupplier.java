/*
 * Maps function ids to the functions a module provides.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The functions a module contributes, by id. */
public class FunctionSupplier {
    private final Map<Id, Function> functions;

    public FunctionSupplier(Map<Id, Function> functions) {
        // Copied and wrapped read-only, so later edits to the caller's map do not show;
        // getFunction returns null for an unknown id.
        this.functions = Collections.unmodifiableMap(new LinkedHashMap<>(functions));
    }

    public Function getFunction(Id id) {
        return functions.get(id);
    }
}
