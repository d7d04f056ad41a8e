package com.torneno.datasources;

import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceService;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceValidationException;
import com.torneno.rdbms.datasource.DataSourceValidator;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.phpmyadmin.PhpMyAdminAuthStats;
import com.torneno.security.auth.phpmyadmin.PhpMyAdminUserHelper;
import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.Attribute;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupTypeService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.jdbc.Work;

public class PhpMyAdminUserHelperImpl implements PhpMyAdminUserHelper {

    private static final Logger LOG = Logger.getLogger(PhpMyAdminUserHelperImpl.class);
    private static final String CLOUD_DB_CONNECTION_STRING = "jdbc:mariadb://database:3306/";
    private static final String GET_CUSTOMER_GENERATED_SCHEMAS = "CALL AppianProcess.showCustomerSchemas()";
    private static final Pattern CLOUD_URL_PATTERN = Pattern.compile(CLOUD_DB_CONNECTION_STRING + "(\\w+)(\\?.*)?");
    /**
     * Only the first "jdbc/" is removed, wherever it occurs. For example, a data source key
     * "jdbc/reports" becomes the schema name "reports".
     */
    private static final Pattern JDBC_PATTERN = Pattern.compile("jdbc/");

    private final transient ConnectedSystemDataSourceService connectedSystemService;
    private final transient DataSourceValidator dataSourceValidator;
    private final transient GroupService groupService;
    private final transient GroupTypeService groupTypeService;
    private final transient FeatureToggleClient featureToggleClient;

    public PhpMyAdminUserHelperImpl(ConnectedSystemDataSourceService csdsService, DataSourceValidator dataSourceValidator,
            GroupService groupService, GroupTypeService groupTypeService, FeatureToggleClient featureToggleClient) {
        this.connectedSystemService = Objects.requireNonNull(csdsService);
        this.dataSourceValidator = Objects.requireNonNull(dataSourceValidator);
        this.groupService = Objects.requireNonNull(groupService);
        this.groupTypeService = Objects.requireNonNull(groupTypeService);
        this.featureToggleClient = Objects.requireNonNull(featureToggleClient);
    }

    /**
     * Computes the set of database schemas the provided username should have permission to view in phpMyAdmin
     * @param username username of the user to calculate schemas for
     * @return A list of database names the user should have permission to view
     */
    @Override
    public List<String> getSchemasForUser(String username) {
        // The LinkedHashSet collapses names found both from data sources and from groups. The
        // final sort replaces its insertion order.
        Set<String> schemaNames = new LinkedHashSet<>(getDscsSchemasForUser(username));

        if(featureToggleClient.isFeatureEnabled("ae.databases-and-search.schema-specific-phpmyadmin-access")) {
            // Group schemas are computed under the user's own security context.
            schemaNames.addAll(SpringSecurityContextHelper.runAs(username, () -> getGroupSchemasForUser(username)));
            Optional<String> defaultCloudSchemaOptional = getCloudProvidedSchemaName();

            //Add the default cloud schema when the user has access to any schema and it is not already included
            if(!schemaNames.isEmpty() && defaultCloudSchemaOptional.isPresent() &&
                    !schemaNames.contains(defaultCloudSchemaOptional.get())) {
                schemaNames.add(defaultCloudSchemaOptional.get());
            }
        }

        List<String> listOfSchemas = new ArrayList<>(schemaNames);
        // The sort ignores case, so ["b", "A", "c"] becomes ["A", "b", "c"].
        listOfSchemas.sort(String::compareToIgnoreCase);
        return listOfSchemas;
    }


    /**
     * Determines the list of database schemas a given user has permission to view in phpMyAdmin
     * based on Datasources
     * @param username username of the user to calculate schemas for
     * @return A list of database names the user should have permission to view
     */
    public List<String> getDscsSchemasForUser(String username) {
        // Users outside the legacy viewer and editor groups get no data-source schemas at all.
        if (!isUserInLegacyAccessGroup(username)) {
            return Collections.emptyList();
        }

        // Get the list of schemas running as the given user
        List<String> schemas = SpringSecurityContextHelper.runAs(username, this::getDscsLegacySchemasForUser);

        // Checks for presence of cloud query schema and adds to start of list if found
        Optional<String> cloudSchemaOptional = getCloudProvidedSchemaName();
        // Index 0 needs a mutable list. The list returned here may then hold the cloud name twice
        // if a data source URL also names it; getSchemasForUser collapses such duplicates.
        cloudSchemaOptional.ifPresent(schemaName -> schemas.add(0, schemaName));
        return schemas;
    }

    /**
     * Determines the list of database schemas a given user has permission to view in phpMyAdmin
     * based on Database Schemas configured by site.
     * @param username username of the user to calculate schemas for
     * @return A list of database names the user should have permission to view
     */
    public List<String> getGroupSchemasForUser(String username) {
        if(!featureToggleClient.isFeatureEnabled("ae.databases-and-search.schema-specific-phpmyadmin-access")) {
            return Collections.emptyList();
        }

        AtomicReference<List<String>> availableSchemas = new AtomicReference<>();
        // The full schema list is read as admin. The reference carries the result out of the runAs
        // callback.
        setAvailableSchemas(availableSchemas);

        Group[] schemaGroups = getApplicableSchemaGroups();

        List<String> calculatedSchemas = Arrays.stream(schemaGroups)
                .filter(group -> isUserInSchemaGroup(username, group))
                .map(this::getSchemaNameAttribute)
                .collect(Collectors.toList());

        // Only schemas that exist in the database survive, so a group naming a missing schema
        // grants nothing.
        return calculatedSchemas.stream()
                .filter(schema -> availableSchemas.get().contains(schema))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<String> getCloudProvidedSchemaName() {
        DataConfiguration dataConfiguration = ConfigurationFactory.getConfiguration(DataConfiguration.class);
        String cloudProvidedDataSourceKey = dataConfiguration.getCloudProvidedDataSourceKey();
        // A null or empty key means there is no cloud-provided schema.
        return Strings.isNullOrEmpty(cloudProvidedDataSourceKey) ? Optional.empty() :
                Optional.of(JDBC_PATTERN.matcher(cloudProvidedDataSourceKey).replaceFirst(""));
    }

    /**
     * Retrieves several metrics regarding usage of PhpMyAdmin for telemetry reporting
     * @return Metrics to be collected regarding usage of Group Based Auth in Cloud
     */
    public PhpMyAdminAuthStats getPhpMyAdminAuthStats() {
        PhpMyAdminAuthStats authStats = new PhpMyAdminAuthStats();
        long numAuthMembers = 0L;
        // Filter groups by schema editor / viewer and count total number of members
        List<Group> authGroups = Arrays.stream(getApplicableSchemaGroups())
                .filter(group -> isSchemaGroupType(group.getGroupTypeId()))
                .collect(Collectors.toList());
        authStats.setAuthGroupCount(authGroups.size());
        for (Group group: authGroups) {
            try {
                // A count that fails for one group is logged and skipped. The total then
                // undercounts instead of failing the whole report.
                numAuthMembers+= groupService.getMemberUserCount(group.getId());
            } catch (Exception e) {
                LOG.error("Error collecting PhpMyAdmin auth metrics", e);
            }
        }
        authStats.setAuthMemberCount(numAuthMembers);
        authStats.setLegacyAuthMemberCount(getLegacyGroupMemberCount());

        return authStats;
    }

    /**
     * Called by system admin to get list of all available schemas
     */
    List<String> getAllAvailableSchemas() {
        AtomicReference<List<String>> schemas = new AtomicReference<>(null);
        try {
            // The work runs in a transaction on the primary data source. The reference carries the
            // list out of the callback.
            doWorkInPrimaryDS(connection -> queryCustomerGeneratedSchemas(connection, schemas));
        } catch (RuntimeException e){
            // Unchecked exceptions pass through unchanged. Checked ones are wrapped, so this
            // method declares no throws clause.
            throw e;
        } catch (Exception e) {
            throw new ExpressionRuntimeException(e);
        }

        return schemas.get();
    }

    /**
     * Identifies the number of users that belong to one of the legacy groups in the case where group based
     * authentication is disabled
     * @return The total number of users that belong to Database Editors and Database Viewers
     */
    long getLegacyGroupMemberCount() {
        try {
            // The two group counts are added, so a user in both groups is counted twice. If either
            // lookup fails, the result is 0.
            return groupService.getMemberUserCount(SystemRoleAeImpl.DATABASE_EDITOR.getGroupId()) +
                    groupService.getMemberUserCount(SystemRoleAeImpl.DATABASE_VIEWER.getGroupId());
        } catch (InvalidGroupException | PrivilegeException e) {
            return 0L;
        }
    }

    /**
     * Queries the database and returns the list of all available schema names
     */
    private static void queryCustomerGeneratedSchemas(Connection connection, AtomicReference<List<String>> schemas) throws SQLException  {
        List<String> schemasList = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(GET_CUSTOMER_GENERATED_SCHEMAS);
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                // Each row's "customerSchemas" column holds one schema name.
                schemasList.add(rs.getString("customerSchemas"));
            }
            // The reference is set only after every row is read. If reading fails part way, it
            // keeps its earlier value.
            schemas.set(schemasList);
        }
    }

    /**
     * Important!!!
     * Do not use this pathway to bypass security checks.
     * This method is running as admin to avoid duplicating the visibility
     * checks already applied in the calling methods
     *
     * Retrieves the direct member groups of the Database Users group
     */
    private Group[] getApplicableSchemaGroups() {
        // Runs as admin, so the group listing does not depend on the caller's visibility. Callers
        // filter by membership afterwards.
        return SpringSecurityContextHelper.runAsAdmin(() -> {
            try {
                return groupService.getMemberGroupsDirect(SystemRoleAeImpl.DATABASE_USERS.getGroupId());
            } catch (InvalidGroupException | PrivilegeException e) {
                LOG.error("Error retrieving member groups of Database Users group", e);
                return null;
            }
        });
    }

    /**
     * Called by a system admin to get and store list of available schemas in availableSchemas
     * @param availableSchemas A naive atomic reference to store the available schemas to
     */
    private void setAvailableSchemas(AtomicReference<List<String>> availableSchemas) {
        SpringSecurityContextHelper.runAsAdmin(() -> {
            availableSchemas.set(getAllAvailableSchemas());
        });
    }

    /**
     * Check if the current user is a member of the provided group and that the group is one of the valid schema group types
      */
    private boolean isUserInSchemaGroup(String username, Group group) {
        try {
            // Membership is checked first. The group type lookup runs only for members.
            return groupService.isUserMember(username, group.getId()) && isSchemaGroupType(group.getGroupTypeId());
        } catch (InvalidGroupException | PrivilegeException e) {
            LOG.error("Error checking group membership", e);
            return false;
        }
    }

    /**
     * Extracts the schemaName attribute from the given group and returns it, otherwise an
     * empty string is returned
     * @param group group to extract the schemaName attribute from
     * @return schemaName, else empty string
     */
    private String getSchemaNameAttribute(Group group) {
        Attribute[] attributes = group.getAttributes();
        for (Attribute attr: attributes) {
            if(attr.getName().equals("schemaName")) {
                // The first attribute named "schemaName" wins, and its value is cast to String.
                return (String)attr.getValue();
            }
        }
        return "";
    }

    private String getSchemaFromUrl(String connectionUrl) {
        LOG.info("Extracting schema from connection url " + connectionUrl);
        Matcher matcher = CLOUD_URL_PATTERN.matcher(connectionUrl);
        // find() is used, not matches(), so the pattern may match anywhere in the URL. No match
        // returns null.
        if(matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Queries the DSC backend and retrieves the set of cloud schemas with valid credentials
     * that the current user has access to
     * @return The full set of schemas the user has permission to
     */
    private List<String> getDscsLegacySchemasForUser() {
        List<DataSourceDescriptor> dataSourceDescriptors = connectedSystemService.getDataSourceDescriptors();
        List<String> schemaNames = new ArrayList<>();

        for (DataSourceDescriptor descriptor: dataSourceDescriptors) {
            Optional<DataSourceInfo> optionalDataSourceInfo = connectedSystemService.getDataSourceInfo(descriptor.getUuid());
            if(optionalDataSourceInfo.isPresent()) {
                DataSourceInfo dsInfo = optionalDataSourceInfo.get();
                String connectionString = dsInfo.getConnectionUrl();

                // Only data sources on the cloud database host are considered. Others are skipped
                // without logging.
                if(connectionString.startsWith(CLOUD_DB_CONNECTION_STRING)) {
                    try {
                        // The connection test runs before the schema is extracted. A data source
                        // whose credentials fail validation contributes nothing.
                        dataSourceValidator.testDataSourceConnection(dsInfo);
                        //Credentials valid
                        String schemaName = getSchemaFromUrl(connectionString);
                        // A null or empty name is logged and skipped instead of being listed.
                        if(!Strings.isNullOrEmpty(schemaName)) {
                            schemaNames.add(schemaName);
                        } else {
                            LOG.error("Received an empty schema name for DataSource UUID " + descriptor.getUuid());
                        }
                    } catch (DataSourceValidationException e) {
                        LOG.error("Cloud Schema with invalid credentials found");
                    }
                }
            } else {
                LOG.error("No Data Source Info Found for UUID " + descriptor.getUuid());
            }
        }
        return schemaNames;
    }

    /**
     * The Work callback runs inside a transaction from the primary data source's transaction
     * manager.
     */
    private void doWorkInPrimaryDS(Work work) throws Exception {
        DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
        DataSourceManager dsm = dc.getPrimaryDataSourceManager();
        dsm.getTransactionManager().workInTransaction(work);
    }

    /**
     * Checks a given group type id against the valid types for an auth group
     * @param groupTypeId Group type of the group
     * @return true if it matches either of the types, otherwise false
     */
    private boolean isSchemaGroupType(final Long groupTypeId) {
        // Both group type ids are looked up again on every call.
        return groupTypeId.equals(groupTypeService.getGroupTypeId("###GROUP_TYPE_DATABASE_SCHEMA_EDITOR_NAME")) ||
                groupTypeId.equals(groupTypeService.getGroupTypeId("###GROUP_TYPE_DATABASE_SCHEMA_VIEWER_NAME"));
    }

    /**
     * Determines if a user is a member of the Database Viewers or Database Editor group.
     * The return value of this method is the only thing that would cause
     * @see PhpMyAdminUserHelperImpl#getDscsSchemasForUser to not return an empty list
     */
    boolean isUserInLegacyAccessGroup(final String username) {
        // Runs as admin, so checking membership of the system groups does not depend on what the
        // user may see.
        return SpringSecurityContextHelper.runAsAdmin(() -> 
            groupService.isUserMember(username, SystemRoleAeImpl.DATABASE_VIEWER.getGroupId()) ||
                groupService.isUserMember(username, SystemRoleAeImpl.DATABASE_EDITOR.getGroupId())
        );
    }

}
