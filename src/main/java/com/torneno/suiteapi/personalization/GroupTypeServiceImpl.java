/*
 * Looks up a group type's id by its exact name in group_types, in its own transaction on the
 * primary data source. It returns null when no row matches and turns SQL errors into
 * IllegalStateException.
 */
package com.torneno.suiteapi.personalization;

import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the group types from the primary database's {@code group_types} table.
 */
public class GroupTypeServiceImpl implements GroupTypeService {

    @Override
    public Long getGroupTypeId(String name) {
        try {
            return ConfigurationFactory.getConfiguration(DataConfiguration.class).getPrimaryDataSourceManager()
                    .getTransactionManager().returningWorkInTransaction(connection -> {
                        try (PreparedStatement statement = connection.prepareStatement(
                                "select id from group_types where name = ?")) {
                            statement.setString(1, name);
                            try (ResultSet rs = statement.executeQuery()) {
                                // The conditional expression has type Long, so a missing row
                                // yields null without any unboxing. If several rows share the
                                // name, the first row the database returns wins.
                                return rs.next() ? rs.getLong(1) : null;
                            }
                        }
                    });
        } catch (SQLException e) {
            throw new IllegalStateException("The group types could not be read", e);
        }
    }
}
