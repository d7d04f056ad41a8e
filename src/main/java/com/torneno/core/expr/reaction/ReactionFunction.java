package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

/** A reaction that expressions can activate by its key. */
public interface ReactionFunction {
    String getKey();

    Value activate(Value[] args);
}
