package com.torneno.rdbms.datasource;

import com.torneno.security.user.service.UserService;
import com.torneno.security.user.service.UserServiceImpl;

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
}
