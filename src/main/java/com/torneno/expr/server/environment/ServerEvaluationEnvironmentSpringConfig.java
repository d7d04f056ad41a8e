/*
 * Spring configuration supplying the beans expression functions use on the server.
 */
package com.torneno.expr.server.environment;

import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedDataTypeProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * What the server hands the expression functions: the site's settings and the type services.
 */
@Configuration
public class ServerEvaluationEnvironmentSpringConfig {

    @Bean
    public SettingsProvider settingsProvider() {
        // The base URI setting is read once, when this singleton bean is created.
        return new SettingsProvider(ConfigurationFactory.getSetting("conf.suite.baseUri"));
    }

    @Bean
    public TypeService typeService() {
        // Anonymous implementation that overrides nothing, so only what TypeService itself defines
        // applies.
        return new TypeService() {
        };
    }

    @Bean
    public ExtendedDataTypeProvider extendedDataTypeProvider() {
        // Same pattern: no members are overridden.
        return new ExtendedDataTypeProvider() {
        };
    }
}
