package com.torneno;

import com.torneno.datasources.parsers.MySQLCompatibleParserDialect;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.encryption.EncryptionService;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The databases of this machine that the tests use: loads the primary schema script and runs SQL as root.
 */
public final class TestDatabases {
    public static final String MARIADB_URL = "jdbc:mariadb://127.0.0.1:3306/";
    public static final String POSTGRES_URL = "jdbc:postgresql://127.0.0.1:5432/";

    private TestDatabases() {
    }

    /**
     * Loads the primary schema script and empties the data-source table.
     */
    public static void loadPrimarySchema() throws Exception {
        String script;
        // A missing resource gives a null stream, so the read fails with a NullPointerException.
        try (var in = TestDatabases.class.getResourceAsStream("/appian-schema.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Split with the MariaDB dialect because Statement.execute takes one statement at a time.
        mariaDb(MySQLCompatibleParserDialect.MARIADB.processSqlScript(script));
        // Each test class starts with no stored data sources.
        mariaDb("DELETE FROM appian.data_sources");
    }

    public static void mariaDb(String... statements) throws SQLException {
        run(MARIADB_URL, statements);
    }

    /**
     * Runs the statements in the PostgreSQL database, or in the server when database is empty.
     */
    public static void postgres(String database, String... statements) throws SQLException {
        // PostgreSQL cannot create or drop the database a session is connected to, so server-level
        // work goes through "postgres".
        run(POSTGRES_URL + (database.isEmpty() ? "postgres" : database), statements);
    }

    /**
     * Makes a schema and its user with {@code AppianProcess.createNewSchema}.
     * @throws SQLException with the procedure's message when it fails
     */
    public static void createCustomerSchema(String schema, String user, String password) throws SQLException {
        // Connects to the server with no database selected, as root with an empty password like
        // every helper here.
        try (Connection connection = DriverManager.getConnection(MARIADB_URL, "root", "");
             var call = connection.prepareCall("{call AppianProcess.createNewSchema(?, ?, ?)}")) {
            call.setString(1, schema);
            call.setString(2, user);
            call.setString(3, password);
            try (ResultSet rs = call.executeQuery()) {
                // The procedure returns one row. Its first column is null on success and holds the
                // message otherwise.
                rs.next();
                if (rs.getString(1) != null) {
                    throw new SQLException(rs.getString(1));
                }
            }
        }
    }

    /**
     * Drops the schema and the user that {@link #createCustomerSchema} made, and forgets the schema.
     */
    public static void dropCustomerSchema(String schema, String user) throws SQLException {
        // The IF EXISTS clauses let this run when the schema was never made. The names go into the
        // SQL unescaped.
        mariaDb("DROP DATABASE IF EXISTS `" + schema + "`", "DROP USER IF EXISTS '" + user + "'@'%'",
                "DELETE FROM AppianProcess.customer_schemas WHERE schema_name = '" + schema + "'");
    }

    private static void run(String url, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "root", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                // Runs in order, and the first failing statement stops the rest.
                statement.execute(sql);
            }
        }
    }

    /**
     * Stores a data source as the user, its password encrypted, and returns its uuid.
     */
    public static String storeDataSource(DataSourceService service, EncryptionService encryption, String user,
                                         String name, DatabaseType type, String url, String username, String password) {
        DataSourceInfo info = new DataSourceInfo();
        info.setName(name);
        info.setType(type);
        info.setConnectionUrl(url);
        info.setUsername(username);
        info.setPassword(encryption.encryptToString(password));
        // Only create runs as the user, so that user is the recorded creator. The uuid is read
        // under the caller's context.
        Long id = SpringSecurityContextHelper.runAs(user, () -> service.create(info));
        return service.get(id).getUuid();
    }
}
