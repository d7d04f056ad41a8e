package com.torneno.rdbms.datasource.helper;

import java.sql.SQLException;

/**
 * Runs SQL scripts on one connection to a data source.
 */
public interface SqlExecutor extends AutoCloseable {

    /**
     * Runs each statement of the script in one transaction.
     * @throws DataSourceHelperException when a statement fails; what ran before it is rolled back
     */
    void executeSql(String sqlScript) throws DataSourceHelperException;

    @Override
    void close() throws SQLException;
}
