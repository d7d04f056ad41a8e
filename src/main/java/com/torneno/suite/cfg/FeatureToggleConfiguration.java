package com.torneno.suite.cfg;

/**
 * The toggles of the suite's editions.
 */
public class FeatureToggleConfiguration {

    public boolean isMultiCommunityEditionInstanceEnabled() {
        return Boolean.parseBoolean(ConfigurationFactory.getSetting("conf.suite.multiCommunityEditionInstance"));
    }
}
