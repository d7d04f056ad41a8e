/*
 * Carries who is evaluating an expression and in which locale, together with an environment of its
 * own.
 */
package com.torneno.core.expr;

import java.util.Locale;

/** Who evaluates an expression, in which locale and environment. */
public class AppianScriptContext {
    private final String effectiveUsername;
    private final Locale locale;
    /**
     * Each context creates its own environment, so two contexts never share one.
     */
    private final ExpressionEnvironment expressionEnvironment = new ExpressionEnvironment();

    public AppianScriptContext(String effectiveUsername, Locale locale) {
        this.effectiveUsername = effectiveUsername;
        this.locale = locale;
    }

    public String getEffectiveUsername() {
        return effectiveUsername;
    }

    public Locale getLocale() {
        return locale;
    }

    public ExpressionEnvironment getExpressionEnvironment() {
        return expressionEnvironment;
    }
}
