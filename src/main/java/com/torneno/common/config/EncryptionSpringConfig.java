/*
 * Spring configuration that exposes the encryption service, built from the key held in the
 * conf.encryption.key setting.
 */
package com.torneno.common.config;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.encryption.EncryptionServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EncryptionSpringConfig {

    @Bean
    public EncryptionService encryptionService() {
        // The setting is read once, when Spring creates this bean.
        return new EncryptionServiceImpl(ConfigurationFactory.getSetting("conf.encryption.key"));
    }
}
