/*
 * Checks the user helper built by hand from service implementations, without Spring: which schemas
 * a user gets, the cloud schema name, and the auth counts. Before each test it saves the feature
 * flag and cloud key system properties, sets them, and recreates two customer schemas whose user
 * has the schema's name and a known password. After each test it restores the properties, drops
 * those schemas and deletes rows whose names start with "pma". The group and member helpers write
 * group rows straight into the primary schema with SQL.
 */
package com.torneno.datasources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.TestDatabases;
import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceServiceImpl;
import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DataSourceServiceImpl;
import com.torneno.rdbms.datasource.DataSourceValidator;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.security.auth.phpmyadmin.PhpMyAdminAuthStats;
import com.torneno.security.user.service.UserServiceImpl;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.encryption.EncryptionServiceImpl;
import com.torneno.suiteapi.personalization.GroupServiceImpl;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PhpMyAdminUserHelperImplTest {
    /**
     * Set to false before each test; only the schema-group test turns it on.
     */
    private static final String FEATURE = "ae.databases-and-search.schema-specific-phpmyadmin-access";
    private static final String CLOUD_KEY = "conf.data.cloudProvidedDataSourceKey";
    private static final String CLOUD_URL = "jdbc:mariadb://database:3306/";
    /**
     * Group-type names as stored in the group_types table, used verbatim in the group helper.
     */
    private static final String EDITOR = "###GROUP_TYPE_DATABASE_SCHEMA_EDITOR_NAME";
    private static final String VIEWER = "###GROUP_TYPE_DATABASE_SCHEMA_VIEWER_NAME";
    private static final String USER = "pma.alice";

    private final EncryptionService encryption = new EncryptionServiceImpl(ConfigurationFactory.getSetting("conf.encryption.key"));
    private final DataSourceService dataSources = new DataSourceServiceImpl(new UserServiceImpl());
    private final PhpMyAdminUserHelperImpl helper = new PhpMyAdminUserHelperImpl(
            new ConnectedSystemDataSourceServiceImpl(dataSources), new DataSourceValidator(encryption),
            new GroupServiceImpl(), new GroupTypeServiceImpl(), new FeatureToggleClient());
    /**
     * Values before each test; null means unset and is restored by clearing the property.
     */
    private final Map<String, String> savedSettings = new HashMap<>();

    @BeforeAll
    static void loadSchema() throws Exception {
        TestDatabases.loadPrimarySchema();
    }

    @BeforeEach
    void setUp() throws SQLException {
        for (String key : List.of(FEATURE, CLOUD_KEY)) {
            savedSettings.put(key, System.getProperty(key));
        }
        System.setProperty(FEATURE, "false");
        System.setProperty(CLOUD_KEY, "jdbc/zz_cloud");
        for (String schema : List.of("pma_sales", "pma_hr")) {
            // Dropping first clears anything a failed run left behind, which would otherwise make
            // createCustomerSchema throw with the procedure's message.
            TestDatabases.dropCustomerSchema(schema, schema);
            TestDatabases.createCustomerSchema(schema, schema, "s3cret");
        }
    }

    @AfterEach
    void cleanUp() throws SQLException {
        savedSettings.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
        for (String schema : List.of("pma_sales", "pma_hr")) {
            TestDatabases.dropCustomerSchema(schema, schema);
        }
        // Group names use "pma " with a space and usernames "pma." with a dot, so each pattern
        // matches only this class's rows.
        TestDatabases.mariaDb("DELETE FROM appian.data_sources WHERE name LIKE 'pma %'",
                "DELETE FROM appian.user_groups WHERE name LIKE 'pma %'",
                "DELETE FROM appian.group_members WHERE member_username LIKE 'pma.%'");
    }

    @Test
    void legacyGroupMemberGetsTheVisibleCloudSchemasThatConnect() throws SQLException {
        // Of the first user's sources only pma_sales is visible, on the cloud host and accepts its
        // password; the others fail by password, host or creator.
        store(USER, "pma sales", CLOUD_URL + "pma_sales?connectTimeout=5000", "s3cret");
        store(USER, "pma hr wrong password", CLOUD_URL + "pma_hr", "wrong");
        store(USER, "pma hr elsewhere", "jdbc:mariadb://127.0.0.1:3306/pma_hr", "s3cret");
        store("pma.bob", "pma hr of bob", CLOUD_URL + "pma_hr", "s3cret");
        // Nesting the team under the editors group makes the user a member without a direct row.
        group("pma team", "System", null, "Database Editors");
        member("pma team", USER);

        assertEquals(List.of("pma_sales", "zz_cloud"), helper.getSchemasForUser(USER));
    }

    @Test
    void userInNeitherLegacyGroupGetsNoSchemas() {
        store(USER, "pma sales", CLOUD_URL + "pma_sales", "s3cret");

        // Without a legacy group the user gets nothing, not even the cloud schema.
        assertEquals(List.of(), helper.getSchemasForUser(USER));
    }

    @Test
    void featureOnAddsTheListedSchemasOfTheUsersSchemaGroupsAndThenTheCloudSchema() throws SQLException {
        System.setProperty(FEATURE, "true");
        // With the flag on, only the sales editors group counts: it is typed, carries a schema
        // made in setUp and sits under Database Users, and the user reaches it through the team.
        group("pma sales editors", EDITOR, "pma_sales", "Database Users");
        group("pma team", "System", null, "pma sales editors");
        group("pma hr viewers", VIEWER, "pma_hr", "Database Users");
        // Of the user's other groups, pma_unlisted is not a schema made in setUp, the plain group
        // has the wrong type, and the loose editors group has no parent.
        group("pma unlisted viewers", VIEWER, "pma_unlisted", "Database Users");
        group("pma plain", "System", "pma_hr", "Database Users");
        group("pma loose editors", EDITOR, "pma_hr", null);
        for (String group : List.of("pma team", "pma unlisted viewers", "pma plain", "pma loose editors")) {
            member(group, USER);
        }

        assertEquals(List.of("pma_sales", "zz_cloud"), helper.getSchemasForUser(USER));
    }

    @Test
    void cloudProvidedSchemaNameIsTheKeyWithoutJdbc() {
        assertEquals(Optional.of("zz_cloud"), helper.getCloudProvidedSchemaName());
    }

    @Test
    void noCloudProvidedSchemaNameWhenNoKeyIsSet() {
        // An empty key gives no name instead of an empty one.
        System.setProperty(CLOUD_KEY, "");

        assertEquals(Optional.empty(), helper.getCloudProvidedSchemaName());
    }

    @Test
    void authStatsCountSchemaGroupsTheirUsersAndTheLegacyUsers() throws SQLException {
        // Compared as differences because rows left by other tests count too.
        List<Long> before = counts(helper.getPhpMyAdminAuthStats());
        group("pma sales editors", EDITOR, "pma_sales", "Database Users");
        group("pma team", "System", null, "pma sales editors");
        group("pma hr viewers", VIEWER, "pma_hr", "Database Users");
        group("pma plain", "System", "pma_hr", "Database Users");
        member("pma sales editors", USER);
        member("pma team", USER);
        member("pma team", "pma.bob");
        member("pma hr viewers", "pma.carol");
        member("pma plain", "pma.dave");
        member("Database Editors", USER);
        member("Database Viewers", "pma.bob");
        member("Database Viewers", "pma.carol");

        List<Long> after = counts(helper.getPhpMyAdminAuthStats());

        // Groups: sales editors and hr viewers, not the plain group. Members: the user (counted
        // once although reached directly and through the team), the second user via the team, and
        // the third. Legacy: the three users in Database Editors or Viewers.
        assertEquals(List.of(2L, 3L, 3L), List.of(after.get(0) - before.get(0), after.get(1) - before.get(1),
                after.get(2) - before.get(2)));
    }

    /**
     * The three counts; the test compares them before and after, as rows that other tests leave count too.
     */
    private static List<Long> counts(PhpMyAdminAuthStats stats) {
        // The group count is widened to long so the three values share one list type.
        return List.of((long) stats.getAuthGroupCount(), stats.getAuthMemberCount(), stats.getLegacyAuthMemberCount());
    }

    private void store(String creator, String name, String url, String password) {
        String username = url.replaceAll(".*/(\\w+).*", "$1");
        TestDatabases.storeDataSource(dataSources, encryption, creator, name, DatabaseType.MARIADB, url, username, password);
    }

    /**
     * Makes a group of the type, with the schemaName attribute when given, as a direct member of the parent when given.
     */
    private static void group(String name, String type, String schema, String parent) throws SQLException {
        // The statements share one connection, so @g still holds the new group's id; "DO 0" stands
        // in where no attribute or parent is wanted.
        TestDatabases.mariaDb("INSERT INTO appian.user_groups (name, group_type_id)"
                        + " SELECT '" + name + "', id FROM appian.group_types WHERE name = '" + type + "'",
                "SET @g = LAST_INSERT_ID()",
                schema == null ? "DO 0" : "INSERT INTO appian.group_attributes VALUES (@g, 'schemaName', '" + schema + "')",
                parent == null ? "DO 0" : "INSERT INTO appian.group_members (group_id, member_group_id)"
                        + " SELECT id, @g FROM appian.user_groups WHERE name = '" + parent + "'");
    }

    private static void member(String group, String username) throws SQLException {
        // A group name that matches no row inserts nothing rather than failing.
        TestDatabases.mariaDb("INSERT INTO appian.group_members (group_id, member_username)"
                + " SELECT id, '" + username + "' FROM appian.user_groups WHERE name = '" + group + "'");
    }
}
