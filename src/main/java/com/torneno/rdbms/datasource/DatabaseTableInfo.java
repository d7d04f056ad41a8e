/*
 * Holds a table's database type name, its table name and its column map exactly as given; the same
 * map reference is stored and returned, so later changes to it show through getColumns.
 */
package com.torneno.rdbms.datasource;

import java.util.Map;

/**
 * A database table and its columns, by upper-case column name.
 */
public class DatabaseTableInfo {
    private final String databaseType;
    private final String tableName;
    private final Map<String, DatabaseColumnInfo> columns;

    public DatabaseTableInfo(String databaseType, String tableName, Map<String, DatabaseColumnInfo> columns) {
        this.databaseType = databaseType;
        this.tableName = tableName;
        this.columns = columns;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, DatabaseColumnInfo> getColumns() {
        return columns;
    }
}
