package com.torneno.features;

import com.torneno.suite.cfg.ConfigurationFactory;

/**
 * Tells whether a feature is on: its key's setting is {@code true}.
 */
public class FeatureToggleClient {

    public boolean isFeatureEnabled(String key) {
        return Boolean.parseBoolean(ConfigurationFactory.getSetting(key));
    }
}
