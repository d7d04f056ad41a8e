/*
 * Builds passwords as char arrays whose length comes from the admin security configuration,
 * drawing every character from a fixed set with one shared SecureRandom.
 */
package com.torneno.ag.security;

import com.torneno.suite.cfg.AdminSecurityConfiguration;

import java.security.SecureRandom;

/**
 * Generates random passwords of the configured length.
 */
public class RandomPasswordGenerator {
    private static final String CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&()*+-.:<=>?@[]^_{|}~";

    private final AdminSecurityConfiguration config;
    private final SecureRandom random = new SecureRandom();

    public RandomPasswordGenerator(AdminSecurityConfiguration config) {
        this.config = config;
    }

    public char[] generatePassword() {
        char[] password = new char[config.getGeneratedPasswordLength()];
        for (int i = 0; i < password.length; i++) {
            // nextInt(bound) gives each of the 87 characters the same chance on every draw; a
            // configured length of 0 yields an empty array.
            password[i] = CHARACTERS.charAt(random.nextInt(CHARACTERS.length()));
        }
        return password;
    }
}
