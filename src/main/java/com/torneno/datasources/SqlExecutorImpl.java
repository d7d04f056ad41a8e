package com.torneno.datasources;

import com.torneno.rdbms.common.DataSourceMetadata;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceErrorCode;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.rdbms.datasource.helper.SqlExecutor;
import com.torneno.rdbms.datasource.parser.SqlParserDialect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SqlExecutorImpl implements SqlExecutor {
    private static final Logger LOG = Logger.getLogger(SqlExecutorImpl.class);
    private final Connection connection;
    private final transient DataSourceHelperService dataSourceHelper;
    /**
     * Null until the first executeSql call fills it through attemptInitialize. It is read once per
     * instance.
     */
    private DataSourceMetadata dataSourceMetadata;

    /**
     * Construct a class capable of executing SQL in a DataSource.
     * <p>
     * The caller should pass in an already created connection object and is
     * responsible for closing it when they are finished.
     * <p>
     * Note that depending on the database, DDL like CREATE TABLE may implicitly
     * commit when run by this class, so a rollback after a failure may not undo
     * every statement that was already executed.
     *
     * @param connection a connection to a datasource.
     *
     * @param dataSourceHelper helper used to retrieve SQL dialects.
     */
    public SqlExecutorImpl(Connection connection, DataSourceHelperService dataSourceHelper) {
        this.connection = connection;
        this.dataSourceHelper = dataSourceHelper;
    }

    public DataSourceMetadata getDataSourceMetadata() {
        return dataSourceMetadata;
    }

    public void executeSql(String sqlScript) throws DataSourceHelperException {
        attemptInitialize();

        try {
            // Auto-commit is turned off so every statement in the script commits together at the
            // end.
            connection.setAutoCommit(false);

            //Process the sql script as if it is being processed for a table creation
            DatabaseType databaseType = DatabaseType.getDatabaseType(dataSourceMetadata.getDatabaseProductName(), dataSourceMetadata.getDriverName());
            final SqlParserDialect dialect = dataSourceHelper.getSqlParser(databaseType);
            // The dialect for the detected database type splits the script into separate
            // statements, which run in order.
            final String[] sqlStatementsArray = dialect.processSqlScript(sqlScript);

            for(final String sqlStatement : sqlStatementsArray) {
                executeStatement(connection, sqlStatement);
            }
            connection.commit();
        } catch (SQLException e) {
            LOG.error("Got an error executing the provided sql. Attempting rollback", e);
            try {
                // Both paths throw the original execution error as the cause. A failed rollback is
                // only logged.
                connection.rollback();
            } catch (SQLException rollbackException) {
                LOG.error("Got an error rolling back", rollbackException);
                throw new DataSourceHelperException(DataSourceErrorCode.SQL_EXECUTOR_TABLE_PUBLISH_ERROR, e);
            }
            throw new DataSourceHelperException(DataSourceErrorCode.SQL_EXECUTOR_TABLE_PUBLISH_ERROR, e);
        }
    }

    private void executeStatement(final Connection connection, final String sqlStatement) throws SQLException {
        LOG.info("Executing: " + sqlStatement);
        try (PreparedStatement statement = connection.prepareStatement(sqlStatement)) {
            statement.execute();
        } catch (final SQLException error) {
            // dataSourceMetadata is always set here, because this method is reached only after
            // attemptInitialize.
            LOG.error("Failed to execute the following statement against " + dataSourceMetadata.getDatabaseProductName()
                            + ":\n"
                            + sqlStatement + "\n"
                            + "Error: " + error.getMessage(),
                            error);
            throw error;
        }
    }

    private void attemptInitialize() throws DataSourceHelperException {
        if (dataSourceMetadata == null) {
            try {
                // Auto-commit is on while metadata is read. executeSql turns it off afterwards.
                connection.setAutoCommit(true);

                DatabaseMetaData dbMd = connection.getMetaData();
                ResultSet rSet = dbMd.getCatalogs();
                rSet.close();

                dataSourceMetadata = new DataSourceMetadata(dbMd);
            } catch (SQLException e) {
                LOG.error("Got an error initializing SQLExecutor", e);
                throw new DataSourceHelperException(DataSourceErrorCode.SQL_EXECUTOR_INITIALIZATION_ERROR, e);
            }
        }
    }

    public void close() throws SQLException {
        // Closes the connection that was passed to the constructor.
        connection.close();
    }
}
