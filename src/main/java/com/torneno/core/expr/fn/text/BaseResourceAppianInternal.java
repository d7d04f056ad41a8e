/*
 * Looks up text by key in a single internal resource bundle for a given locale.
 */
package com.torneno.core.expr.fn.text;

import java.util.Locale;
import java.util.ResourceBundle;

/** Reads the product's internal text bundle. */
public final class BaseResourceAppianInternal {
    private static final String BUNDLE_NAME = "com.torneno.core.expr.fn.text.appian-internal";

    private BaseResourceAppianInternal() {
    }

    public static String getResourceString(String key, Locale locale, ResourceBundle.Control control) {
        // A missing bundle or key throws MissingResourceException.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale, control).getString(key);
    }
}
