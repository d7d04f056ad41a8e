/*
 * Exercises DataSourceHelperServiceImpl as AppianDataSourcesSpringConfig alone builds it, against
 * a MariaDB schema and a PostgreSQL database that share one name. Each holds parent_table and
 * child_table linked by the foreign key child_parent_fk, and setUp stores one data source per
 * database as the administrator, keeping their uuids. Helper methods that read a stored source
 * take one of these uuids, while the metadata methods take a DatabaseMetaData from a connection
 * the test opens itself. The tests cover table and column reading, vendor limits, name formatting
 * and deconfliction, script execution with rollback, and the error codes for an unknown uuid;
 * tearDown drops both databases and the stored sources.
 */
package com.torneno.datasources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.TestDatabases;
import com.torneno.datasources.parsers.GenericSqlParserDialect;
import com.torneno.datasources.parsers.MySQLCompatibleParserDialect;
import com.torneno.datasources.parsers.PostgresParserDialect;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DatabaseColumnInfo;
import com.torneno.rdbms.datasource.DatabaseTableInfo;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceErrorCode;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.rdbms.datasource.helper.DataSourceVendorHelper;
import com.torneno.rdbms.datasource.helper.SqlExecutor;
import com.torneno.suiteapi.encryption.EncryptionService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The helper service as AppianDataSourcesSpringConfig makes it, on a MariaDB schema and a PostgreSQL database.
 */
class DataSourceHelperServiceImplTest {
    /**
     * Used both as the MariaDB schema and as the PostgreSQL database name.
     */
    private static final String DB = "helper_test";

    private static AnnotationConfigApplicationContext context;
    private static DataSourceHelperServiceImpl helper;
    private static String mariaDb;
    private static String postgres;

    @BeforeAll
    static void setUp() throws Exception {
        TestDatabases.loadPrimarySchema();
        // MariaDB columns are upper case here; the table named it's tests quoting of a name with
        // an apostrophe.
        TestDatabases.mariaDb("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB,
                "CREATE TABLE " + DB + ".parent_table (ID INT PRIMARY KEY)", "CREATE TABLE " + DB + ".`it's` (ID INT)",
                "CREATE TABLE " + DB + ".child_table (ID INT PRIMARY KEY, NAME VARCHAR(40), PRICE DECIMAL(10,2),"
                        + " CREATED DATETIME, PARENT_ID INT,"
                        + " CONSTRAINT child_parent_fk FOREIGN KEY (PARENT_ID) REFERENCES parent_table (ID))");
        // The empty database name connects to the server's own "postgres" database, since a
        // database cannot be dropped from inside itself; WITH (FORCE) drops it even while other
        // sessions are connected.
        TestDatabases.postgres("", "DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)", "CREATE DATABASE " + DB);
        // PostgreSQL columns are lower case, unlike the MariaDB ones.
        TestDatabases.postgres(DB, "CREATE TABLE parent_table (id INT PRIMARY KEY)",
                "CREATE TABLE child_table (id INT PRIMARY KEY, name VARCHAR(40), price NUMERIC(10,2),"
                        + " parent_id INT CONSTRAINT child_parent_fk REFERENCES parent_table (id))");

        context = new AnnotationConfigApplicationContext(AppianDataSourcesSpringConfig.class);
        // Cast to the implementation class; a bean of another class would fail setUp with a
        // ClassCastException.
        helper = (DataSourceHelperServiceImpl) context.getBean(DataSourceHelperService.class);
        DataSourceService service = context.getBean(DataSourceService.class);
        EncryptionService encryption = context.getBean(EncryptionService.class);
        mariaDb = TestDatabases.storeDataSource(service, encryption, "Administrator", "jdbc/helperMariaDb",
                DatabaseType.MARIADB, TestDatabases.MARIADB_URL + DB, "root", "");
        postgres = TestDatabases.storeDataSource(service, encryption, "Administrator", "jdbc/helperPostgres",
                DatabaseType.POSTGRESQL, TestDatabases.POSTGRES_URL + DB, "root", "");
    }

    @AfterAll
    static void tearDown() throws Exception {
        context.close();
        // The LIKE keeps rows other test classes stored.
        TestDatabases.mariaDb("DROP DATABASE " + DB, "DELETE FROM appian.data_sources WHERE name LIKE 'jdbc/helper%'");
        TestDatabases.postgres("", "DROP DATABASE " + DB + " WITH (FORCE)");
    }

    @Test
    void readsMariaDbTables() throws Exception {
        assertTrue(helper.tableExists(mariaDb, "child_table"));
        assertFalse(helper.tableExists(mariaDb, "missing_table"));
        // Column names come back as each database stores them, upper case on MariaDB.
        assertEquals(Set.of("ID", "NAME", "PRICE", "CREATED", "PARENT_ID"), helper.getColumns(mariaDb, "child_table"));

        DatabaseTableInfo table = helper.getTableInfo(mariaDb, "child_table");
        assertEquals("MariaDB", table.getDatabaseType());
        // VARCHAR(40) reports size 40; DECIMAL(10,2) reports size 0 and scale 2; INT is reported
        // as INTEGER; only PARENT_ID carries the key name.
        assertColumn(table, "NAME", "VARCHAR", 40, 0, null);
        assertColumn(table, "PRICE", "DECIMAL", 0, 2, null);
        assertColumn(table, "CREATED", "DATETIME", 0, 0, null);
        assertColumn(table, "PARENT_ID", "INTEGER", 0, 0, "child_parent_fk");
        // The apostrophe in the table name does not break the lookup.
        assertEquals(Set.of("ID"), helper.getTableInfo(mariaDb, "it's").getColumns().keySet());
    }

    @Test
    void readsPostgresTables() throws Exception {
        assertTrue(helper.tableExists(postgres, "child_table"));
        assertEquals(Set.of("id", "name", "price", "parent_id"), helper.getColumns(postgres, "child_table"));

        DatabaseTableInfo table = helper.getTableInfo(postgres, "child_table");
        assertEquals("PostgreSQL", table.getDatabaseType());
        // Columns are looked up in upper case even though PostgreSQL stores them lower case, and
        // type names are PostgreSQL's own: varchar, numeric, int4.
        assertColumn(table, "NAME", "varchar", 40, 0, null);
        assertColumn(table, "PRICE", "numeric", 0, 2, null);
        assertColumn(table, "PARENT_ID", "int4", 0, 0, "child_parent_fk");
    }

    /**
     * Each assertion passes the column name as its message, so a failure names the column.
     */
    private static void assertColumn(DatabaseTableInfo table, String name, String type, int size, int scale, String foreignKey) {
        DatabaseColumnInfo column = table.getColumns().get(name);
        assertEquals(type, column.getColumnTypeName(), name);
        assertEquals(size, column.getColumnSize(), name);
        assertEquals(scale, column.getColumnScale(), name);
        assertEquals(foreignKey, column.getForeignKeyConstraint(), name);
    }

    @Test
    void readsColumnsThroughMetadata() throws Exception {
        try (Connection connection = DriverManager.getConnection(TestDatabases.MARIADB_URL + DB, "root", "")) {
            DatabaseMetaData metaData = connection.getMetaData();
            // Takes the catalog name DB; a column with no foreign key gives null.
            assertEquals("child_parent_fk", helper.getForeignKeyConstraintForColumn(metaData, DB, "child_table", "PARENT_ID"));
            assertNull(helper.getForeignKeyConstraintForColumn(metaData, DB, "child_table", "NAME"));
            // On MariaDB the type includes its length, VARCHAR(40), while PostgreSQL's numeric
            // comes back bare.
            assertEquals("VARCHAR(40)", helper.getColumnTypeForColumn(metaData, DatabaseType.MARIADB, "child_table", "NAME"));
        }
        try (Connection connection = DriverManager.getConnection(TestDatabases.POSTGRES_URL + DB, "root", "")) {
            DatabaseMetaData metaData = connection.getMetaData();
            assertEquals("child_parent_fk", helper.getForeignKeyConstraintForColumn(metaData, DB, "child_table", "parent_id"));
            assertEquals("numeric", helper.getColumnTypeForColumn(metaData, DatabaseType.POSTGRESQL, "child_table", "price"));
        }
    }

    @Test
    void tellsVendorAndLimits() throws Exception {
        assertEquals("MariaDB", helper.getDatabaseProductName(mariaDb));
        assertEquals("PostgreSQL", helper.getDatabaseProductName(postgres));
        assertEquals(DatabaseType.MARIADB, helper.getDatabaseType(mariaDb));
        assertEquals(DatabaseType.POSTGRESQL, helper.getDatabaseType(postgres));
        assertSame(MySQLCompatibleParserDialect.MARIADB, helper.getSqlParser(DatabaseType.MARIADB));
        // AURORA_MYSQL shares the MySQL dialect, and a null type falls back to the generic
        // dialect.
        assertSame(MySQLCompatibleParserDialect.MYSQL, helper.getSqlParser(DatabaseType.AURORA_MYSQL));
        assertSame(PostgresParserDialect.getInstance(), helper.getSqlParser(DatabaseType.POSTGRESQL));
        assertSame(GenericSqlParserDialect.getInstance(), helper.getSqlParser(null));
        // Name limits differ by vendor: 64 on MariaDB, 63 on PostgreSQL; the configuration
        // properties hold the limit as text.
        assertEquals(64, helper.getMaxSqlNameLength(mariaDb));
        assertEquals(63, helper.getMaxSqlNameLength(postgres));
        assertEquals("63", helper.getDatabaseConfigurationProperties(postgres)
                .getProperty(DataSourceVendorHelper.MAX_SQL_NAME_LENGTH_PROPERTY));
    }

    @Test
    void namesTablesAndColumns() throws Exception {
        // "Order-Line!" is lower-cased, the dash becomes an underscore and the "!" is dropped; the
        // flag tells whether the name was cut, as "myOrderTable" cut to ten characters gives
        // "my_order_t".
        assertEquals(Pair.of("order_line", false), helper.formatTableName("Order-Line!", null));
        assertEquals(Pair.of("my_order_t", true), helper.formatTableName("myOrderTable", 10));
        // A blank name fails with NULL_TABLE_NAME.
        assertCode(DataSourceErrorCode.NULL_TABLE_NAME, () -> helper.formatTableName(" ", 10));

        // "parentId" becomes "parent_id"; PARENT_ID counts as taken despite its case and
        // parent_id1 is taken too, so the suffix 2 is used.
        assertEquals("parent_id2", helper.getDeconflictedColumnName("parentId", mariaDb, Set.of("PARENT_ID", "parent_id1")));
        assertEquals("price", helper.getDeconflictedColumnName("price", postgres, Set.of("name")));
        // Seventy characters come back as 62 on PostgreSQL when no name is taken.
        assertEquals("x".repeat(62), helper.deconflictName("x".repeat(70), postgres, name -> false));
        // When every candidate is taken the search gives up with FAILED_TO_GET_UNIQUE_NAME instead
        // of looping.
        assertCode(DataSourceErrorCode.FAILED_TO_GET_UNIQUE_NAME, () -> helper.deconflictName("taken", mariaDb, name -> true));
    }

    @Test
    void runsMariaDbScriptWithDelimiterBlock() throws Exception {
        // The script switches the delimiter so the procedure body's semicolons stay inside one
        // statement, skips the comment line, and its CALL inserts two rows.
        try (SqlExecutor executor = helper.getSqlExecutor(mariaDb)) {
            executor.executeSql("CREATE TABLE exec_log (msg VARCHAR(20));\n"
                    + "DELIMITER //\n"
                    + "CREATE PROCEDURE add_log(IN m VARCHAR(20))\nBEGIN\n  INSERT INTO exec_log VALUES (m);\n  INSERT INTO exec_log VALUES (CONCAT(m, '!'));\nEND //\n"
                    + "DELIMITER ;\n"
                    + "-- a comment\n"
                    + "CALL add_log('hello');");
        }
        // Counted on a fresh root connection after the executor is closed, so the rows were
        // committed.
        assertEquals(2, count(TestDatabases.MARIADB_URL + DB, "SELECT COUNT(*) FROM exec_log WHERE msg LIKE 'hello%'"));
    }

    @Test
    void runsPostgresScript() throws Exception {
        try (SqlExecutor executor = helper.getSqlExecutor(postgres)) {
            executor.executeSql("CREATE TABLE pg_log (msg TEXT);\nINSERT INTO pg_log VALUES ('a');\nINSERT INTO pg_log VALUES ('b');");
        }
        assertEquals(2, count(TestDatabases.POSTGRES_URL + DB, "SELECT COUNT(*) FROM pg_log"));
    }

    @Test
    void rollsBackScriptWhoseStatementFails() throws Exception {
        // Made outside the executor so the table already exists; the script's second statement
        // names a missing table.
        TestDatabases.mariaDb("CREATE TABLE " + DB + ".rollback_log (msg VARCHAR(20))");
        try (SqlExecutor executor = helper.getSqlExecutor(mariaDb)) {
            assertCode(DataSourceErrorCode.SQL_EXECUTOR_TABLE_PUBLISH_ERROR,
                    () -> executor.executeSql("INSERT INTO rollback_log VALUES ('one');\nINSERT INTO missing_table VALUES (1);"));
        }
        // Zero rows show the first INSERT was rolled back along with the failed statement.
        assertEquals(0, count(TestDatabases.MARIADB_URL + DB, "SELECT COUNT(*) FROM rollback_log"));
    }

    @Test
    void refusesUnknownDataSource() {
        // An unknown uuid gives BAD_CONNECTION here but FAILED_TO_RETRIEVE_DATA_SOURCE_TYPE for
        // the configuration properties.
        assertCode(DataSourceErrorCode.BAD_CONNECTION, () -> helper.getDatabaseType("no-such-uuid"));
        assertCode(DataSourceErrorCode.BAD_CONNECTION, () -> helper.getSqlExecutor("no-such-uuid"));
        assertCode(DataSourceErrorCode.FAILED_TO_RETRIEVE_DATA_SOURCE_TYPE, () -> helper.getDatabaseConfigurationProperties("no-such-uuid"));
    }

    private static void assertCode(DataSourceErrorCode code, org.junit.jupiter.api.function.Executable call) {
        assertEquals(code, assertThrows(DataSourceHelperException.class, call).getErrorCode());
    }

    /**
     * Reads the first column of the first row; a query returning no rows would make getInt throw.
     */
    private static int count(String url, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "root", "");
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
