package com.torneno.rdbms.datasource;

import com.torneno.security.user.service.UserService;
import com.torneno.security.user.service.UserServiceImpl;
import com.torneno.suiteapi.encryption.EncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceSpringConfig {

    @Bean
    public UserService userService() {
        return new UserServiceImpl();
    }

    @Bean
    public DataSourceService dataSourceService(UserService userService) {
        return new DataSourceServiceImpl(userService);
    }

    @Bean
    public DataSourceValidator dataSourceValidator(EncryptionService encryptionService) {
        return new DataSourceValidator(encryptionService);
    }
}
