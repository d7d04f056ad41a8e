/*
 * Answers whether a username belongs to a system administrator by reading that user's is_sys_admin
 * flag from the users table, inside a transaction on the primary database.
 */
package com.torneno.security.user.service;

import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the users from the primary database's {@code users} table.
 */
public class UserServiceImpl implements UserService {

    @Override
    public boolean isSysAdmin(String username) {
        try {
            return ConfigurationFactory.getConfiguration(DataConfiguration.class).getPrimaryDataSourceManager()
                    .getTransactionManager().returningWorkInTransaction(connection -> {
                        try (PreparedStatement statement = connection.prepareStatement(
                                "select is_sys_admin from users where username = ?")) {
                            statement.setString(1, username);
                            try (ResultSet rs = statement.executeQuery()) {
                                // An unknown username has no row and counts as no administrator;
                                // getBoolean reads SQL null as false.
                                return rs.next() && rs.getBoolean(1);
                            }
                        }
                    });
        } catch (SQLException e) {
            // Database failures come out unchecked, so callers such as getVisibleDescriptors and
            // the administrator aspect declare no SQLException.
            throw new IllegalStateException("The users could not be read", e);
        }
    }
}
