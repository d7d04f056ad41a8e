package com.torneno.connectedsystems.datasource;

import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.rdbms.datasource.DataSourceInfo;

import java.util.List;
import java.util.Optional;

/**
 * The data sources as connected systems see them.
 */
public interface ConnectedSystemDataSourceService {

    /**
     * The data sources that the current user may see.
     */
    List<DataSourceDescriptor> getDataSourceDescriptors();

    /**
     * The stored data source with that uuid, its password encrypted.
     */
    Optional<DataSourceInfo> getDataSourceInfo(String uuid);
}
