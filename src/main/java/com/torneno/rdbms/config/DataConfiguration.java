package com.torneno.rdbms.config;

import static com.torneno.suite.cfg.ConfigurationFactory.getSetting;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.rdbms.datasource.DataSourceServiceImpl;
import com.torneno.security.user.service.UserServiceImpl;

import java.util.List;

/**
 * The back end's databases: the primary one, the cloud-provided one, and the stored data sources.
 */
public class DataConfiguration {
    private DataSourceManager primaryDataSourceManager;

    public synchronized DataSourceManager getPrimaryDataSourceManager() {
        if (primaryDataSourceManager == null) {
            primaryDataSourceManager = new DataSourceManager(getSetting("conf.data.primary.key"),
                    getSetting("conf.data.primary.url"), getSetting("conf.data.primary.username"),
                    getSetting("conf.data.primary.password"));
        }
        return primaryDataSourceManager;
    }

    public String getCloudProvidedDataSourceKey() {
        return getSetting("conf.data.cloudProvidedDataSourceKey");
    }

    /**
     * The stored data sources that the current user may see.
     */
    public List<DataSourceDescriptor> getNonPrimaryDataSourceDescriptors() {
        return new DataSourceServiceImpl(new UserServiceImpl()).getVisibleDescriptors();
    }
}
