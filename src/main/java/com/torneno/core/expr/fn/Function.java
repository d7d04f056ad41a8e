/*
 * Base for callable functions: subclasses implement eval over the argument values and context, use
 * check to validate the argument count, and may carry keywords.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

/** A function that expressions can call. */
public abstract class Function implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setKeywords is called; the getter returns this same array, not a copy.
     */
    private String[] keywords;

    protected void check(Value[] values, int min, int max) {
        ParameterCountException.check(values, min, max);
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    /**
     * Declared to throw ScriptException for checked failures; count errors from check are
     * unchecked, since check declares none.
     */
    public abstract Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException;
}
