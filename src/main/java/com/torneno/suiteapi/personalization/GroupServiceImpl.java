/*
 * Answers membership questions about groups with JDBC on the primary data source. Each public
 * method hands its query to inExistingGroup, which opens one transaction, checks that the id is in
 * user_groups, and only then runs the query on the same connection. In group_members, a row of a
 * group names either a member_username or a member_group_id. The recursive prefix
 * GROUP_AND_MEMBER_GROUPS expands a group into itself plus its nested member groups, so users are
 * found at any depth. A missing group becomes InvalidGroupException, and SQL failures become
 * IllegalStateException.
 */
package com.torneno.suiteapi.personalization;

import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.hibernate.jdbc.ReturningWork;

/**
 * Reads the groups from the primary database's {@code user_groups}, {@code group_attributes} and
 * {@code group_members} tables.
 */
public class GroupServiceImpl implements GroupService {
    /** The group of the first parameter and, at any depth, the groups that are its members. */
    private static final String GROUP_AND_MEMBER_GROUPS = "with recursive member_groups (id) as ("
            + " select ? union select m.member_group_id from group_members m join member_groups g on m.group_id = g.id"
            + " where m.member_group_id is not null)";

    @Override
    public boolean isUserMember(String username, Long groupId) throws InvalidGroupException {
        // A user who belongs only to a sub-group, at any depth, still counts as a member of this
        // group.
        return inExistingGroup(groupId, connection -> {
            // The CTE uses union, not union all, which drops groups already found, so groups that
            // contain each other end the recursion instead of looping.
            try (PreparedStatement statement = connection.prepareStatement(GROUP_AND_MEMBER_GROUPS
                    + " select 1 from group_members m join member_groups g on m.group_id = g.id"
                    + " where m.member_username = ? limit 1")) {
                // Binding follows the order of the placeholders: the CTE's ? comes before the
                // username's.
                statement.setLong(1, groupId);
                statement.setString(2, username);
                try (ResultSet rs = statement.executeQuery()) {
                    // With limit 1 the query stops at the first matching row, so whether a row
                    // exists is the whole answer.
                    return rs.next();
                }
            }
        });
    }

    @Override
    public long getMemberUserCount(Long groupId) throws InvalidGroupException {
        // count(distinct) counts each user once. If user a is in group 1 and in its sub-group 2,
        // and user b is in group 2, the count for group 1 is 2, not 3.
        return inExistingGroup(groupId, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(GROUP_AND_MEMBER_GROUPS
                    + " select count(distinct m.member_username) from group_members m"
                    + " join member_groups g on m.group_id = g.id")) {
                statement.setLong(1, groupId);
                try (ResultSet rs = statement.executeQuery()) {
                    // An aggregate always returns exactly one row, so next() is not checked, and a
                    // group without members gives 0.
                    rs.next();
                    return rs.getLong(1);
                }
            }
        });
    }

    @Override
    public Group[] getMemberGroupsDirect(Long groupId) throws InvalidGroupException {
        // This covers one level only: the groups named directly as members of this group, without
        // their own sub-groups, sorted by id.
        return inExistingGroup(groupId, connection -> {
            List<Group> groups = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement("select g.id, g.group_type_id"
                    + " from group_members m join user_groups g on m.member_group_id = g.id"
                    + " where m.group_id = ? order by g.id")) {
                statement.setLong(1, groupId);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        long id = rs.getLong("id");
                        // Attributes are read with a second query on the same connection while the
                        // outer result set is open, so n member groups cost n + 1 queries.
                        groups.add(new Group(id, rs.getLong("group_type_id"), getAttributes(connection, id)));
                    }
                }
            }
            return groups.toArray(new Group[0]);
        });
    }

    /**
     * Attributes are sorted by name, so the array order is the same from call to call.
     */
    private static Attribute[] getAttributes(Connection connection, long groupId) throws SQLException {
        List<Attribute> attributes = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "select name, value from group_attributes where group_id = ? order by name")) {
            statement.setLong(1, groupId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // Values are read with getString, so every Attribute value built here is a
                    // String or null.
                    attributes.add(new Attribute(rs.getString("name"), rs.getString("value")));
                }
            }
        }
        return attributes.toArray(new Attribute[0]);
    }

    /**
     * Runs the work, which gives a non-null result, in one transaction when the group exists.
     * @throws InvalidGroupException when no group has the id
     */
    private static <T> T inExistingGroup(Long groupId, ReturningWork<T> work) throws InvalidGroupException {
        // An empty Optional marks a missing group. work must not return null, because Optional.of
        // would then throw NullPointerException.
        Optional<T> result;
        try {
            result = ConfigurationFactory.getConfiguration(DataConfiguration.class).getPrimaryDataSourceManager()
                    .getTransactionManager().returningWorkInTransaction(connection -> {
                        boolean exists;
                        try (PreparedStatement statement = connection.prepareStatement(
                                "select 1 from user_groups where id = ?")) {
                            statement.setObject(1, groupId);
                            try (ResultSet rs = statement.executeQuery()) {
                                exists = rs.next();
                            }
                        }
                        // The work runs only after the existence check and inside the same
                        // transaction, so it sees the same connection state.
                        return exists ? Optional.of(work.execute(connection)) : Optional.<T>empty();
                    });
        } catch (SQLException e) {
            // An SQLException from the existence check or from the work ends up here.
            throw new IllegalStateException("The groups could not be read", e);
        }
        // InvalidGroupException is thrown only after the transaction has finished.
        return result.orElseThrow(() -> new InvalidGroupException("No group has the id " + groupId));
    }
}
