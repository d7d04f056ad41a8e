/*
 * Parses the generated-password length setting as an int; an empty or non-numeric value throws
 * NumberFormatException.
 */
package com.torneno.suite.cfg;

/**
 * The administrator's security settings.
 */
public class AdminSecurityConfiguration {

    public int getGeneratedPasswordLength() {
        return Integer.parseInt(ConfigurationFactory.getSetting("conf.security.generatedPasswordLength"));
    }
}
