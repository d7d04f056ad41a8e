package com.torneno.core.expr;

import java.util.ResourceBundle;

/** The environment an expression is evaluated in. */
public class ExpressionEnvironment {
    public ResourceBundle.Control getResourceBundleControl() {
        return ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);
    }
}
