/*
 * Spring wiring for the data-source beans: the service gets the UserService bean from the imported
 * security configuration, the validator gets the EncryptionService bean from the context, and the
 * converter needs no dependency.
 */
package com.torneno.rdbms.datasource;

import com.torneno.security.user.SecurityUserSpringConfig;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.encryption.EncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SecurityUserSpringConfig.class)
public class DataSourceSpringConfig {

    @Bean
    public DataSourceService dataSourceService(UserService userService) {
        return new DataSourceServiceImpl(userService);
    }

    @Bean
    public DataSourceValidator dataSourceValidator(EncryptionService encryptionService) {
        return new DataSourceValidator(encryptionService);
    }

    @Bean
    public DataSourceConverter dataSourceConverter() {
        return new DataSourceConverter();
    }
}
