/*
 * Holds connection details for one database and runs JDBC work against it through a
 * TransactionManager; each unit of work opens its own connection with DriverManager, commits on
 * success, rolls back on SQLException or RuntimeException, and closes the connection.
 */
package com.torneno.rdbms.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;

/**
 * The connection to one database, known under its data-source key.
 */
public class DataSourceManager {
    private final String dataSourceKey;
    private final String url;
    private final String username;
    private final String password;
    /**
     * Inner-class instance, so it reads this manager's url and credentials; there is one per
     * manager.
     */
    private final TransactionManager transactionManager = new TransactionManager();

    public DataSourceManager(String dataSourceKey, String url, String username, String password) {
        this.dataSourceKey = dataSourceKey;
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getDataSourceKey() {
        return dataSourceKey;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Runs work in one JDBC transaction: committed when the work ends, rolled back when it fails.
     */
    public class TransactionManager {

        public void workInTransaction(Work work) throws SQLException {
            // Adapts Work to the returning form by yielding null, so both share one commit and
            // rollback path.
            returningWorkInTransaction(connection -> {
                work.execute(connection);
                return null;
            });
        }

        public <T> T returningWorkInTransaction(ReturningWork<T> work) throws SQLException {
            try (Connection connection = DriverManager.getConnection(url, username, password)) {
                // Autocommit off keeps every statement of the work in one transaction until the
                // explicit commit.
                connection.setAutoCommit(false);
                try {
                    T result = work.execute(connection);
                    connection.commit();
                    return result;
                } catch (SQLException | RuntimeException e) {
                    // Rollback runs before try-with-resources closes the connection, then the same
                    // exception is rethrown.
                    connection.rollback();
                    throw e;
                }
            }
        }
    }
}
