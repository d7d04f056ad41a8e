package com.torneno.rdbms.datasource;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.security.user.service.UserServiceImpl;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Tells the database type behind a data-source key.
 */
public final class DatabaseTypeUtils {

    private DatabaseTypeUtils() {
    }

    /**
     * The stored type of the data source with that uuid, or the primary database's type for the primary key.
     * @throws AppianException when no data source has that key
     */
    public static DatabaseType getDatabaseType(String key) throws AppianException {
        DataSourceManager primary = ConfigurationFactory.getConfiguration(DataConfiguration.class).getPrimaryDataSourceManager();
        if (primary.getDataSourceKey().equals(key)) {
            try {
                return primary.getTransactionManager().returningWorkInTransaction(connection -> {
                    DatabaseMetaData metaData = connection.getMetaData();
                    return DatabaseType.getDatabaseType(metaData.getDatabaseProductName(), metaData.getDriverName());
                });
            } catch (SQLException e) {
                throw new AppianException("Cannot read the primary database's type", e);
            }
        }
        return new DataSourceServiceImpl(new UserServiceImpl()).getByUuid(key)
                .map(DataSourceInfo::getType)
                .orElseThrow(() -> new AppianException("No data source has the key " + key));
    }
}
