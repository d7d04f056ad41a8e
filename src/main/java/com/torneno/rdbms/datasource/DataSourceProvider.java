package com.torneno.rdbms.datasource;

import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Gives the JDBC data sources of the stored data sources.
 */
public interface DataSourceProvider {

    Optional<DataSource> get(String uuid);

    /**
     * The data sources that the current user may see.
     */
    List<DataSourceDescriptor> getDescriptors();
}
