/*
 * Spring configuration that builds a ThreadLocalPendingDataSourceProvider from the data source
 * service and the encryption service.
 */
package com.torneno.rdbms.datasource;

import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.suiteapi.encryption.EncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({EncryptionSpringConfig.class, DataSourceSpringConfig.class})
public class DataSourceProviderSpringConfig {

    // Both parameters come from the imported EncryptionSpringConfig and DataSourceSpringConfig, so
    // this configuration needs no other source for them.
    @Bean
    public ThreadLocalPendingDataSourceProvider threadLocalPendingDataSourceProvider(DataSourceService dataSourceService,
                                                                                     EncryptionService encryptionService) {
        return new ThreadLocalPendingDataSourceProvider(dataSourceService, encryptionService);
    }
}
