/*
 * Exposes stored data sources to connected systems by passing each call straight to the shared
 * DataSourceService, adding no caching or filtering of its own.
 */
package com.torneno.connectedsystems.datasource;

import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;

import java.util.List;
import java.util.Optional;

/**
 * Reads the data sources through the {@link DataSourceService}, which owns them.
 */
public class ConnectedSystemDataSourceServiceImpl implements ConnectedSystemDataSourceService {
    private final DataSourceService dataSourceService;

    public ConnectedSystemDataSourceServiceImpl(DataSourceService dataSourceService) {
        this.dataSourceService = dataSourceService;
    }

    @Override
    public List<DataSourceDescriptor> getDataSourceDescriptors() {
        // Which descriptors come back depends on the current user, as the service decides.
        return dataSourceService.getVisibleDescriptors();
    }

    @Override
    public Optional<DataSourceInfo> getDataSourceInfo(String uuid) {
        // An empty Optional means no stored data source has that uuid.
        return dataSourceService.getByUuid(uuid);
    }
}
