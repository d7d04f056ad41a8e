package com.torneno.core.expr.portable.environment;

/** The site settings that functions read. */
public class SettingsProvider {
    private final String baseUri;

    public SettingsProvider(String baseUri) {
        this.baseUri = baseUri;
    }

    public String getBaseUri() {
        return baseUri;
    }
}
