/*
 * Spring configuration that exposes the connected-systems view of data sources, layered on the
 * data source beans.
 */
package com.torneno.connectedsystems;

import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceService;
import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceServiceImpl;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DataSourceSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(DataSourceSpringConfig.class)
public class ConnectedSystemsSpringConfig {

    /**
     * Spring supplies the DataSourceService parameter from the imported DataSourceSpringConfig, so
     * this bean shares that service instead of building its own.
     */
    @Bean
    public ConnectedSystemDataSourceService connectedSystemDataSourceService(DataSourceService dataSourceService) {
        return new ConnectedSystemDataSourceServiceImpl(dataSourceService);
    }
}
