package com.torneno.suite.cfg;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one instance of each configuration class. The configurations read their values from the settings file
 * {@code appian.properties}, where a Java system property of the same name overrides each key.
 */
public final class ConfigurationFactory {
    private static final String SETTINGS_FILE = "/appian.properties";
    private static final Properties SETTINGS = loadSettings();
    private static final Map<Class<?>, Object> CONFIGURATIONS = new ConcurrentHashMap<>();

    private ConfigurationFactory() {
    }

    public static <T> T getConfiguration(Class<T> configurationClass) {
        return configurationClass.cast(CONFIGURATIONS.computeIfAbsent(configurationClass, ConfigurationFactory::newInstance));
    }

    /**
     * The value of a setting: the system property of that name when set, else the settings file's, else empty.
     */
    public static String getSetting(String key) {
        return System.getProperty(key, SETTINGS.getProperty(key, "")).trim();
    }

    private static Object newInstance(Class<?> configurationClass) {
        try {
            return configurationClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the configuration " + configurationClass.getName(), e);
        }
    }

    private static Properties loadSettings() {
        Properties properties = new Properties();
        try (InputStream in = ConfigurationFactory.class.getResourceAsStream(SETTINGS_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
