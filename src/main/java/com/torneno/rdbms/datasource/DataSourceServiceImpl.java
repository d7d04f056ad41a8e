/*
 * Stores and reads data-source records in the primary database's data_sources table with plain
 * JDBC. Every read goes through query, which binds at most one parameter and maps each row with
 * toInfo. Every statement runs in inTransaction on the primary data source manager's transaction
 * manager. Writes first check that no other row holds the name, and create stamps a random UUID
 * and the current user as creator. Which rows a user sees depends on the Spring Security user and
 * on UserService's administrator flag.
 */
package com.torneno.rdbms.datasource;

import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.user.service.UserService;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.jdbc.ReturningWork;

/**
 * Keeps the data sources in the primary database's {@code data_sources} table.
 */
public class DataSourceServiceImpl implements DataSourceService {
    /**
     * Shared column list for every read; toInfo reads these columns by name, so a column added
     * here must be mapped there too, and each query only appends its where or order clause.
     */
    private static final String SELECT = "select id, uuid, name, type, connection_url, username, password, created_by from data_sources";

    private final UserService userService;

    public DataSourceServiceImpl(UserService userService) {
        this.userService = userService;
    }

    @Override
    public List<DataSourceInfo> getAll() {
        // A null parameter binds nothing, so this statement must have no placeholder.
        return query(SELECT + " order by id", null);
    }

    @Override
    public DataSourceInfo get(Long id) {
        // Only the first matching row is kept; null when no row has the id.
        return query(SELECT + " where id = ?", id).stream().findFirst().orElse(null);
    }

    @Override
    public Optional<DataSourceInfo> getByName(String name) {
        // Empty when no row has the name; checkNameIsFree relies on this lookup.
        return query(SELECT + " where name = ?", name).stream().findFirst();
    }

    @Override
    public Optional<DataSourceInfo> getByUuid(String uuid) {
        return query(SELECT + " where uuid = ?", uuid).stream().findFirst();
    }

    @Override
    public List<DataSourceDescriptor> getVisibleDescriptors() {
        String username = SpringSecurityContextHelper.getCurrentUsername();
        // Nobody signed in sees nothing, a system administrator sees every row, and anyone else
        // sees only the rows whose created_by is their username, in id order.
        List<DataSourceInfo> visible = username == null ? List.of()
                : userService.isSysAdmin(username) ? getAll()
                : query(SELECT + " where created_by = ? order by id", username);
        return visible.stream()
                .map(info -> new DataSourceDescriptor(info.getUuid(), info.getName()))
                .collect(Collectors.toList());
    }

    @Override
    public Long create(DataSourceInfo info) throws AppianException {
        // A null id makes any existing row with the name a conflict, since a stored id never
        // equals null.
        checkNameIsFree(info.getName(), null);
        return inTransaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("insert into data_sources"
                    + " (uuid, name, type, connection_url, username, password, created_by) values (?, ?, ?, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                // Parameter 1 is a fresh random UUID, the key getByUuid looks up; setFields then
                // fills 2 to 6, and created_by takes 7.
                statement.setString(1, UUID.randomUUID().toString());
                setFields(statement, info, 2);
                // Null when nobody is signed in, which leaves the row visible only to system
                // administrators in getVisibleDescriptors.
                statement.setString(7, SpringSecurityContextHelper.getCurrentUsername());
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    // The insert makes one row, so its generated id is read from the first column
                    // of the first key row.
                    keys.next();
                    return keys.getLong(1);
                }
            }
        });
    }

    @Override
    public void update(DataSourceInfo info) throws AppianException {
        // A missing id, or an id with no row, fails before any write, so update never inserts.
        if (info.getId() == null || get(info.getId()) == null) {
            throw new AppianException("No data source has the id " + info.getId());
        }
        // Passing the row's own id lets it keep its current name while still rejecting a name held
        // by another row.
        checkNameIsFree(info.getName(), info.getId());
        inTransaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("update data_sources"
                    + " set name = ?, type = ?, connection_url = ?, username = ?, password = ? where id = ?")) {
                setFields(statement, info, 1);
                // setFields filled parameters 1 to 5 here (name at 1 through password at 5), so
                // the id goes in 6.
                statement.setLong(6, info.getId());
                return statement.executeUpdate();
            }
        });
    }

    /**
     * Throws when a row other than the one with this id holds the name; id is null for a data
     * source not stored yet.
     */
    private void checkNameIsFree(String name, Long id) throws AppianException {
        Optional<DataSourceInfo> named = getByName(name);
        if (named.isPresent() && !named.get().getId().equals(id)) {
            throw new AppianException("A data source named " + name + " exists already");
        }
    }

    /**
     * Sets the info's name, type, URL, user and password as the parameters from {@code first} on.
     */
    private static void setFields(PreparedStatement statement, DataSourceInfo info, int first) throws SQLException {
        statement.setString(first, info.getName());
        // The constant's name is stored so toInfo can turn it back with valueOf; a null type is
        // stored as SQL null.
        statement.setString(first + 1, info.getType() == null ? null : info.getType().name());
        statement.setString(first + 2, info.getConnectionUrl());
        statement.setString(first + 3, info.getUsername());
        statement.setString(first + 4, info.getPassword());
    }

    /**
     * Runs one select and maps every row; an AppianException from inTransaction is rethrown as
     * IllegalStateException, so the read methods declare no checked exception.
     */
    private List<DataSourceInfo> query(String sql, Object parameter) {
        try {
            return inTransaction(connection -> {
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    if (parameter != null) {
                        statement.setObject(1, parameter);
                    }
                    List<DataSourceInfo> infos = new ArrayList<>();
                    try (ResultSet rs = statement.executeQuery()) {
                        while (rs.next()) {
                            infos.add(toInfo(rs));
                        }
                    }
                    return infos;
                }
            });
        } catch (AppianException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DataSourceInfo toInfo(ResultSet rs) throws SQLException {
        DataSourceInfo info = new DataSourceInfo();
        info.setId(rs.getLong("id"));
        info.setUuid(rs.getString("uuid"));
        info.setName(rs.getString("name"));
        // valueOf throws for a null or unknown type string, which makes the whole read fail in
        // query.
        info.setType(DatabaseType.valueOf(rs.getString("type")));
        info.setConnectionUrl(rs.getString("connection_url"));
        info.setUsername(rs.getString("username"));
        info.setPassword(rs.getString("password"));
        info.setCreatedBy(rs.getString("created_by"));
        return info;
    }

    /**
     * Runs the work on a primary database connection inside its transaction; a SQLException
     * becomes an AppianException that keeps the cause.
     */
    private static <T> T inTransaction(ReturningWork<T> work) throws AppianException {
        try {
            return ConfigurationFactory.getConfiguration(DataConfiguration.class).getPrimaryDataSourceManager()
                    .getTransactionManager().returningWorkInTransaction(work);
        } catch (SQLException e) {
            throw new AppianException("The data sources could not be read or written", e);
        }
    }
}
