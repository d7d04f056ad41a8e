/*
 * Runs the data-source functions and reactions end to end through DataSourcesMain.evaluate,
 * against a Spring context built from both configurations and a local MariaDB and PostgreSQL.
 * setUp loads the primary schema, makes a test schema, adds two users with one of them in group 2,
 * and stores three data sources whose uuids every test reads from static fields. Each call turns
 * its string arguments into values with DataSourcesMain.toValue and evaluates as the given user
 * inside that user's security context. Settings a test changes are system properties that
 * clearSettings removes after each test, and tearDown drops what setUp and the schema-creation
 * test made.
 */
package com.torneno.datasources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.TestDatabases;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DataSourceDtoConstants;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.encryption.EncryptionService;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The functions and reactions as the host calls them, from the two Spring configurations that DataSourcesMain loads.
 */
class AppianDataSourcesFunctionsSpringConfigTest {
    private static final String ADMIN = "Administrator";
    private static final String SCHEMA = "fn_test";
    private static final String NEW_SCHEMA = "fn_new_schema";
    /**
     * System-property keys that listsSchemasUserMayOpen sets; clearSettings removes both after
     * every test.
     */
    private static final String MULTI_EDITION = "conf.suite.multiCommunityEditionInstance";
    private static final String CLOUD_KEY = "conf.data.cloudProvidedDataSourceKey";
    /**
     * Text the name functions return when the data source exists but the caller may not see it.
     */
    private static final String NOT_VISIBLE = "Data source not visible";

    /**
     * One context for all tests, closed in tearDown before the databases it points at are dropped.
     */
    private static AnnotationConfigApplicationContext context;
    private static DataSourceService service;
    private static EncryptionService encryption;
    private static String aliceMariaDb;
    /**
     * Points at the real local server but with a wrong password, so isDataSourceReachable answers
     * FALSE for it.
     */
    private static String aliceUnreachable;
    /**
     * Created by the administrator, so the first user cannot see it, which
     * tellsWhoMaySeeWhichDataSource and tellsWhetherDataSourceIsReachable rely on.
     */
    private static String adminPostgres;

    @BeforeAll
    static void setUp() throws Exception {
        // loadPrimarySchema also empties the data-source table, so getAllDataSources later returns
        // exactly the three sources stored below, in this order.
        TestDatabases.loadPrimarySchema();
        // DROP first so a schema left by an earlier failed run does not break CREATE; INSERT
        // IGNORE lets the rows already exist.
        TestDatabases.mariaDb("DROP DATABASE IF EXISTS " + SCHEMA, "CREATE DATABASE " + SCHEMA,
                "INSERT IGNORE INTO appian.users VALUES ('alice', FALSE), ('bob', FALSE)",
                "INSERT IGNORE INTO appian.group_members (group_id, member_username) VALUES (2, 'alice')");
        context = new AnnotationConfigApplicationContext(AppianDataSourcesSpringConfig.class, AppianDataSourcesFunctionsSpringConfig.class);
        service = context.getBean(DataSourceService.class);
        encryption = context.getBean(EncryptionService.class);
        // storeDataSource creates each source as the named user, so that user becomes its creator,
        // which decides who may see it in the tests.
        aliceMariaDb = TestDatabases.storeDataSource(service, encryption, "alice", "jdbc/aliceMariaDb", DatabaseType.MARIADB,
                "jdbc:mariadb://database:3306/" + SCHEMA, "root", "");
        aliceUnreachable = TestDatabases.storeDataSource(service, encryption, "alice", "jdbc/aliceUnreachable", DatabaseType.MARIADB,
                TestDatabases.MARIADB_URL + SCHEMA, "root", "wrong password");
        adminPostgres = TestDatabases.storeDataSource(service, encryption, ADMIN, "jdbc/adminPostgres", DatabaseType.POSTGRESQL,
                TestDatabases.POSTGRES_URL + "postgres", "root", "");
    }

    @AfterEach
    void clearSettings() {
        // Clearing here keeps the cloud key and edition toggle from leaking into tests that expect
        // them unset.
        System.clearProperty(MULTI_EDITION);
        System.clearProperty(CLOUD_KEY);
    }

    @AfterAll
    static void tearDown() throws Exception {
        context.close();
        // dropCustomerSchema uses IF EXISTS, so teardown also works when
        // createsSchemaOnlyForAdministrator never got to make the schema.
        TestDatabases.dropCustomerSchema(NEW_SCHEMA, NEW_SCHEMA + "User");
        TestDatabases.mariaDb("DROP DATABASE " + SCHEMA, "DELETE FROM appian.group_members WHERE member_username = 'alice'",
                "DELETE FROM appian.data_sources");
    }

    /**
     * Example: "[\"PostgreSQL\"]" becomes a list value before evaluate; runAs makes the security
     * context match the user passed to evaluate.
     */
    private static Value call(String user, String name, String... arguments) {
        Value[] values = Arrays.stream(arguments).map(DataSourcesMain::toValue).toArray(Value[]::new);
        return SpringSecurityContextHelper.runAs(user, () -> DataSourcesMain.evaluate(context, user, name, values));
    }

    /**
     * A function that returns something other than a dictionary fails the test here with a
     * ClassCastException.
     */
    private static Dictionary dictionary(Value value) {
        return (Dictionary) value.getValue();
    }

    @Test
    void tellsWhetherSchemasAndUsersExist() {
        assertEquals(Value.TRUE, call("alice", "dbschemaexists_appian_internal", SCHEMA));
        assertEquals(Value.FALSE, call("alice", "dbschemaexists_appian_internal", "no_such_schema"));
        assertEquals(Value.TRUE, call("alice", "dbuserexists_appian_internal", "root"));
        assertEquals(Value.FALSE, call("alice", "dbuserexists_appian_internal", "no_such_user"));
    }

    @Test
    void tellsWhoMaySeeWhichDataSource() {
        // The creator and the administrator may see a source and another user may not, while
        // doesDataSourceExist answers for any caller.
        assertEquals(Value.TRUE, call("alice", "isDataSourceAccessible", aliceMariaDb));
        assertEquals(Value.FALSE, call("bob", "isDataSourceAccessible", aliceMariaDb));
        assertEquals(Value.TRUE, call(ADMIN, "isDataSourceAccessible", aliceMariaDb));
        assertEquals(Value.FALSE, call("alice", "isDataSourceAccessible", adminPostgres));
        assertEquals(Value.TRUE, call("bob", "doesDataSourceExist", aliceMariaDb));
        assertEquals(Value.FALSE, call("bob", "doesDataSourceExist", "no-such-uuid"));
    }

    @Test
    void tellsWhetherDataSourceIsReachable() {
        // Reachability does not depend on visibility: the first user gets TRUE for the
        // administrator's source.
        assertEquals(Value.TRUE, call("alice", "isDataSourceReachable", adminPostgres));
        assertEquals(Value.FALSE, call("alice", "isDataSourceReachable", aliceUnreachable));
    }

    @Test
    void readsStoredDataSources() {
        // A caller who cannot see the sources still gets all three, in creation order.
        Variant[] all = (Variant[]) call("bob", "getAllDataSources").getValue();
        assertEquals(List.of("jdbc/aliceMariaDb", "jdbc/aliceUnreachable", "jdbc/adminPostgres"),
                Arrays.stream(all).map(v -> dictionary(v.getValue()).get("name").toString()).toList());

        Long id = service.getByName("jdbc/adminPostgres").get().getId();
        // The id goes in as a string argument, read from the service because only uuids are kept.
        Dictionary byId = dictionary(call("bob", "getDataSourceById", String.valueOf(id)));
        assertEquals(adminPostgres, byId.get("uuid").toString());
        assertEquals("POSTGRESQL", byId.get("type").toString());

        Value byName = call("bob", "getDataSourceByName", "jdbc/aliceMariaDb");
        // A by-name lookup is typed as the data-source DTO both when found and when missing; a
        // missing name gives a null value, not an error.
        assertEquals(Type.getType(DataSourceDtoConstants.QNAME), byName.getType());
        assertEquals(aliceMariaDb, dictionary(byName).get("uuid").toString());
        Value missing = call("bob", "getDataSourceByName", "jdbc/missing");
        assertEquals(Type.getType(DataSourceDtoConstants.QNAME), missing.getType());
        assertNull(missing.getValue());
    }

    @Test
    void listsDescriptorsOfVisibleDataSources() {
        // With no type filter only the caller's own sources are listed and the type stays empty;
        // with a filter the type shows its display name.
        assertEquals("[[displayName: jdbc/aliceMariaDb, uuid: " + aliceMariaDb + ", type: ], "
                        + "[displayName: jdbc/aliceUnreachable, uuid: " + aliceUnreachable + ", type: ]]",
                call("alice", "getDataSourceDescriptors").toString());
        assertEquals("[[displayName: jdbc/adminPostgres, uuid: " + adminPostgres + ", type: PostgreSQL]]",
                call(ADMIN, "getDataSourceDescriptors", "[\"PostgreSQL\"]").toString());
        // The administrator sees all three sources; the filter ["MariaDB", "Oracle"] keeps the two
        // MariaDB ones.
        assertEquals(2, ((Object[]) call(ADMIN, "getDataSourceDescriptors", "[\"MariaDB\", \"Oracle\"]").getValue()).length);
    }

    @Test
    void takesListOfObjectsAsArgument() {
        // A JSON array of objects becomes LIST_OF_MAP, one map per object.
        Value list = DataSourcesMain.toValue("[{\"name\": \"a\"}, {\"name\": \"b\"}]");
        assertEquals(Type.LIST_OF_MAP, list.getType());
        assertEquals("[[name: a], [name: b]]", list.toString());
    }

    @Test
    void namesDataSourcesOnlyForUsersWhoMaySeeThem() {
        assertEquals("jdbc/aliceMariaDb", call("alice", "getDataSourceDisplayName", aliceMariaDb).toString());
        assertEquals(NOT_VISIBLE, call("bob", "getDataSourceDisplayName", aliceMariaDb).toString());
        // An unknown uuid also yields the not-visible text for the display name.
        assertEquals(NOT_VISIBLE, call("alice", "getDataSourceDisplayName", "no-such-uuid").toString());
        assertEquals("jdbc/aliceMariaDb", call("alice", "getDbScriptDataSourceName", aliceMariaDb).toString());
        assertEquals(NOT_VISIBLE, call("bob", "getDbScriptDataSourceName", aliceMariaDb).toString());
        // Unlike the display name, the script name hands back the uuid itself when no source has
        // it, and the not-visible text only when the source exists.
        assertEquals("no-such-uuid", call("bob", "getDbScriptDataSourceName", "no-such-uuid").toString());
    }

    @Test
    void tellsDatabaseTypeOfDataSource() {
        Dictionary type = dictionary(call("bob", "getDatabaseTypeByUuid", adminPostgres));
        assertEquals("PostgreSQL", type.get("displayName").toString());
        assertEquals("org.postgresql.Driver", type.get("driverClassName").toString());
        // An unknown uuid gives an empty dictionary rather than an error.
        assertTrue(dictionary(call("bob", "getDatabaseTypeByUuid", "no-such-uuid")).keySet().isEmpty());
    }

    @Test
    void listsSchemasUserMayOpen() {
        System.setProperty(CLOUD_KEY, "jdbc/Appian");
        // With the cloud key set, the list starts with the key's name after "jdbc/", followed by
        // the schema of the caller's data source; the second user gets none.
        assertEquals("[Appian, " + SCHEMA + "]", call("alice", "getUserAccessibleSchemas").toString());
        assertEquals("[]", call("bob", "getUserAccessibleSchemas").toString());
        System.setProperty(MULTI_EDITION, "true");
        // With the multi-edition toggle on, the cloud schema drops out of the list.
        assertEquals("[" + SCHEMA + "]", call("alice", "getUserAccessibleSchemas").toString());
    }

    @Test
    void givesCloudDatabaseLoginUrl() {
        assertEquals("http://localhost:8080/suite/dblogin?schema=" + SCHEMA, call("bob", "getUrlForCloudDatabaseLogin", SCHEMA).toString());
    }

    @Test
    void createsSchemaOnlyForAdministrator() throws Exception {
        // A non-administrator is refused with a runtime wrapper whose cause is the
        // PrivilegeException; the next line checks nothing was created.
        AppianRuntimeException refused = assertThrows(AppianRuntimeException.class,
                () -> call("alice", "create_new_schema_appian_internal", NEW_SCHEMA));
        assertInstanceOf(PrivilegeException.class, refused.getCause());
        assertEquals(Value.FALSE, call(ADMIN, "dbschemaexists_appian_internal", NEW_SCHEMA));

        // The returned credentials name the user schema + "User"; opening a connection with them
        // proves the password works.
        Dictionary credentials = dictionary(call(ADMIN, "create_new_schema_appian_internal", NEW_SCHEMA));
        String username = credentials.get("username").toString();
        assertEquals(NEW_SCHEMA + "User", username);
        DriverManager.getConnection(TestDatabases.MARIADB_URL + NEW_SCHEMA, username, credentials.get("password").toString()).close();
        // Creating the schema also stores a MariaDB data source named "jdbc/" + schema, created by
        // the administrator, whose URL carries query parameters after the schema.
        DataSourceInfo created = service.getByName("jdbc/" + NEW_SCHEMA).get();
        assertEquals(DatabaseType.MARIADB, created.getType());
        assertEquals(ADMIN, created.getCreatedBy());
        assertTrue(created.getConnectionUrl().startsWith("jdbc:mariadb://localhost:3306/" + NEW_SCHEMA + "?"));

        // Making the same schema twice fails with an ExpressionRuntimeException, not the privilege
        // wrapper.
        assertThrows(ExpressionRuntimeException.class, () -> call(ADMIN, "create_new_schema_appian_internal", NEW_SCHEMA));
    }

    @Test
    void createsThenUpdatesDataSource() {
        // The reaction is given an already encrypted password, as stored sources hold; the decrypt
        // check below shows it is stored unchanged.
        String password = encryption.encryptToString("secret");
        Dictionary created = dictionary(call("bob", "createOrUpdateDataSourceReaction", "{\"name\": \"jdbc/bobs\", \"type\": \"MARIADB\","
                + " \"connectionUrl\": \"jdbc:mariadb://localhost:3306/one\", \"username\": \"bob\", \"password\": \"" + password + "\"}"));
        String id = created.get("id").toString();
        assertEquals("jdbc/bobs", created.get("name").toString());
        assertEquals("bob", service.get(Long.valueOf(id)).getCreatedBy());

        // Passing the id updates that row instead of creating one, so the old name is gone
        // afterwards.
        Dictionary updated = dictionary(call("bob", "createOrUpdateDataSourceReaction", "{\"id\": " + id + ", \"name\": \"jdbc/bobs2\","
                + " \"type\": \"POSTGRESQL\", \"connectionUrl\": \"jdbc:postgresql://localhost:5432/two\", \"username\": \"bob\","
                + " \"password\": \"" + password + "\"}"));
        assertEquals(id, updated.get("id").toString());
        assertEquals("jdbc:postgresql://localhost:5432/two", updated.get("connectionUrl").toString());
        assertEquals("secret", encryption.decryptToString(service.get(Long.valueOf(id)).getPassword()));
        assertFalse(service.getByName("jdbc/bobs").isPresent());

        // With no id this is a create, and a name another user's source already has is refused.
        assertThrows(AppianRuntimeException.class, () -> call("bob", "createOrUpdateDataSourceReaction",
                "{\"name\": \"jdbc/adminPostgres\", \"type\": \"POSTGRESQL\", \"connectionUrl\": \"jdbc:postgresql://localhost:5432/x\"}"));
    }
}
