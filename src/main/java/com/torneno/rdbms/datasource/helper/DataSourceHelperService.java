package com.torneno.rdbms.datasource.helper;

import com.torneno.rdbms.datasource.DatabaseTableInfo;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.parser.SqlParserDialect;

import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads the structure of the tables of a data source, and names and runs SQL for it.
 */
public interface DataSourceHelperService {

    /**
     * Tells whether a name is taken.
     */
    @FunctionalInterface
    interface ExistsFunction {
        boolean exists(String name);
    }

    /**
     * The table name in snake case without the characters a SQL name can't hold, cut to the longest length given.
     * @return the name, and whether it was cut
     */
    Pair<String, Boolean> formatTableName(String tableName, Integer maxSqlNameLength) throws DataSourceHelperException;

    /**
     * The field name in snake case, with a number appended when a column has that name already.
     */
    String getDeconflictedColumnName(String fieldName, String datasourceUuid, Set<String> existingColumnNames)
            throws DataSourceHelperException;

    /**
     * The name, cut to fit the data source, with a number appended while the name exists.
     */
    String deconflictName(String name, String datasourceUuid, ExistsFunction existsFunction) throws DataSourceHelperException;

    Set<String> getColumns(String datasourceUuid, String tableName) throws DataSourceHelperException;

    DatabaseTableInfo getTableInfo(String datasourceUuid, String tableName) throws DataSourceHelperException;

    String getDatabaseProductName(String datasourceUuid) throws DataSourceHelperException;

    /**
     * The longest name a table or column of the data source may have.
     */
    int getMaxSqlNameLength(String dataSourceUuid) throws DataSourceHelperException;

    DatabaseType getDatabaseType(String datasourceUuid) throws DataSourceHelperException;

    /**
     * An executor on a new connection to the data source, which the caller closes.
     */
    SqlExecutor getSqlExecutor(String datasourceUuid) throws DataSourceHelperException;

    /**
     * The dialect of the database type, or the default one.
     */
    SqlParserDialect getSqlParser(DatabaseType databaseType);

    boolean tableExists(String datasourceUuid, String tableName) throws DataSourceHelperException;

    Properties getDatabaseConfigurationProperties(String datasourceUuid) throws DataSourceHelperException;

    /**
     * The name without the characters that can't stand in a SQL name.
     */
    default String normalizeTableName(String tableName) {
        return tableName.replaceAll("[^A-Za-z0-9_]", "");
    }
}
