package com.torneno.rdbms.datasource;

import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.List;
import java.util.Optional;

/**
 * Reads and writes the stored data sources.
 */
public interface DataSourceService {

    List<DataSourceInfo> getAll();

    DataSourceInfo get(Long id);

    Optional<DataSourceInfo> getByName(String name);

    Optional<DataSourceInfo> getByUuid(String uuid);

    /**
     * The data sources that the current user may see: all of them for a system administrator, else those the user
     * created.
     */
    List<DataSourceDescriptor> getVisibleDescriptors();

    /**
     * Stores a new data source, created by the current user.
     * @return its id
     * @throws AppianException when the name is taken
     */
    Long create(DataSourceInfo dataSourceInfo) throws AppianException;

    /**
     * @throws AppianException when no data source has its id, or another one has its name
     */
    void update(DataSourceInfo dataSourceInfo) throws AppianException;
}
