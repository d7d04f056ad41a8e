/*
 * Copies the database product and driver names from JDBC metadata at construction, so they stay
 * readable after the connection closes.
 */
package com.torneno.rdbms.common;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * What a connection's metadata says of its database and driver, read once.
 */
public class DataSourceMetadata {
    private final String databaseProductName;
    private final String driverName;

    /**
     * A SQLException from either read propagates and no instance is made.
     */
    public DataSourceMetadata(DatabaseMetaData metaData) throws SQLException {
        this.databaseProductName = metaData.getDatabaseProductName();
        this.driverName = metaData.getDriverName();
    }

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public String getDriverName() {
        return driverName;
    }
}
