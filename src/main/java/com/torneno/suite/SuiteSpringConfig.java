/*
 * Exposes suite-wide services as Spring beans. The admin security configuration is fetched from
 * ConfigurationFactory, and the group, group type and feature toggle beans are new instances. Each
 * bean is a singleton of the context, so every injection point shares one instance.
 */
package com.torneno.suite;

import com.torneno.features.FeatureToggleClient;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupServiceImpl;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SuiteSpringConfig {

    @Bean
    public AdminSecurityConfiguration adminSecurityConfiguration() {
        return ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class);
    }

    @Bean
    public GroupService groupService() {
        return new GroupServiceImpl();
    }

    @Bean
    public GroupTypeService groupTypeService() {
        return new GroupTypeServiceImpl();
    }

    @Bean
    public FeatureToggleClient featureToggleClient() {
        return new FeatureToggleClient();
    }
}
