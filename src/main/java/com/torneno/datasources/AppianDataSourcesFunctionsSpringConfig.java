/*
 * Builds the Spring beans behind the data source expression functions and two reactions, then
 * gathers fourteen function beans into one FunctionSupplier keyed by each function's FN_ID. Spring
 * resolves each @Bean method's parameters from beans defined here or in the imported
 * configurations. The PhpMyAdminUserHelper bean feeds GetUserAccessibleSchemas, and every function
 * bean feeds dataSourcesFunctions. The two reaction beans are created as beans but are not entries
 * in the supplier's map.
 */
package com.torneno.datasources;

import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.connectedsystems.ConnectedSystemsSpringConfig;
import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceService;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.datasources.fn.CreateOrUpdateDataSourceReaction;
import com.torneno.datasources.fn.DoesDataSourceExist;
import com.torneno.datasources.fn.GetAllDataSources;
import com.torneno.datasources.fn.GetDataSourceById;
import com.torneno.datasources.fn.GetDataSourceByName;
import com.torneno.datasources.fn.GetDataSourceDescriptors;
import com.torneno.datasources.fn.GetDataSourceDisplayName;
import com.torneno.datasources.fn.GetDatabaseTypeByUuid;
import com.torneno.datasources.fn.GetDbScriptDataSourceName;
import com.torneno.datasources.fn.GetUrlForCloudDatabaseLogin;
import com.torneno.datasources.fn.GetUserAccessibleSchemas;
import com.torneno.datasources.fn.IsDataSourceAccessible;
import com.torneno.datasources.fn.IsDataSourceReachable;
import com.torneno.expr.server.environment.ServerEvaluationEnvironmentSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.datasource.DataSourceConverter;
import com.torneno.rdbms.datasource.DataSourceProviderSpringConfig;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DataSourceSpringConfig;
import com.torneno.rdbms.datasource.DataSourceValidator;
import com.torneno.rdbms.datasource.ThreadLocalPendingDataSourceProvider;
import com.torneno.security.auth.phpmyadmin.PhpMyAdminUserHelper;
import com.torneno.security.user.SecurityUserSpringConfig;
import com.torneno.security.user.service.UserService;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Allows configuration of any Function classes that will be applied to
 * Appian Expressions (SAIL function instances) to support DataSource usage.
 */
@Configuration
@Import({
    // Importing these configurations puts their beans into the same context, where Spring looks
    // for the parameters of the bean methods below.
    EncryptionSpringConfig.class,
    ConnectedSystemsSpringConfig.class,
    ServerEvaluationEnvironmentSpringConfig.class,
    DataSourceSpringConfig.class,
    DataSourceProviderSpringConfig.class,
    SecurityUserSpringConfig.class,
    SuiteSpringConfig.class
})
public class AppianDataSourcesFunctionsSpringConfig {

    // The AdminSecurityConfiguration is handed on to the random password generator that
    // CreateNewSchemaReaction.activate builds on each call.
    @Bean
    public CreateNewSchemaReaction createNewSchemaReaction(DataSourceService dataSourceService,
                                                           EncryptionService encryptionService,
                                                           AdminSecurityConfiguration config) {
      // The constructor rejects a null argument for any of the three dependencies with a
      // NullPointerException, so a missing bean fails at context start rather than on first use.
      return new CreateNewSchemaReaction(dataSourceService, encryptionService, config);
    }

    // Built from the converter, the service, the type provider and the user service; like
    // CreateNewSchemaReaction, it is not put in the FunctionSupplier map below.
    @Bean
    public CreateOrUpdateDataSourceReaction createOrUpdateDataSourceReaction(DataSourceConverter dataSourceConverter, DataSourceService dataSourceService, ExtendedDataTypeProvider extendedDataTypeProvider,
            UserService userService) {
        return new CreateOrUpdateDataSourceReaction(dataSourceConverter, dataSourceService, extendedDataTypeProvider, userService);
    }

    // This bean and the other functions built with no-argument constructors take nothing from the
    // context.
    @Bean
    public DatabaseSchemaExistsFunction databaseSchemaExistsFunction() {
        return new DatabaseSchemaExistsFunction();
    }

    @Bean
    public DatabaseUserExistsFunction databaseUserExistsFunction() {
        return new DatabaseUserExistsFunction();
    }

    @Bean
    public IsDataSourceAccessible isDataSourceAccessible() {
        return new IsDataSourceAccessible();
    }

    // IsDataSourceReachable and GetDataSourceDescriptors take the same
    // ThreadLocalPendingDataSourceProvider bean, because Spring beans are singletons by default.
    @Bean
    public IsDataSourceReachable isDataSourceReachable(ThreadLocalPendingDataSourceProvider dataSourceProvider) {
        return new IsDataSourceReachable(dataSourceProvider);
    }

    @Bean
    public DoesDataSourceExist doesDataSourceExist() {
        return new DoesDataSourceExist();
    }

    // The three lookups (all, by id, by name) share the converter, the service and the user
    // service; only the by-name lookup also takes the TypeService.
    @Bean
    public GetAllDataSources getAllDataSources(DataSourceConverter dataSourceConverter, DataSourceService dataSourceService, UserService userService) {
        return new GetAllDataSources(dataSourceConverter, dataSourceService, userService);
    }

    @Bean
    public GetDataSourceById getDataSourceById(DataSourceConverter dataSourceConverter, DataSourceService dataSourceService, UserService userService) {
        return new GetDataSourceById(dataSourceConverter, dataSourceService, userService);
    }

    @Bean
    public GetDataSourceByName getDataSourceByName(DataSourceConverter dataSourceConverter, DataSourceService dataSourceService, TypeService typeService, UserService userService) {
        return new GetDataSourceByName(dataSourceConverter, dataSourceService, typeService, userService);
    }

    @Bean
    public GetDataSourceDescriptors getDataSourceDescriptors(ThreadLocalPendingDataSourceProvider dataSourceProvider) {
        return new GetDataSourceDescriptors(dataSourceProvider);
    }

    @Bean
    public GetDataSourceDisplayName getDataSourceDisplayName() {
        return new GetDataSourceDisplayName();
    }

    @Bean
    public GetDbScriptDataSourceName getDbScriptDataSourceName() {
        return new GetDbScriptDataSourceName();
    }

    @Bean
    public GetDatabaseTypeByUuid getDatabaseTypeByUuid() {
        return new GetDatabaseTypeByUuid();
    }

    // Depends on the PhpMyAdminUserHelper bean defined just below; Spring orders bean creation by
    // dependency, not by the order of the methods.
    @Bean
    public GetUserAccessibleSchemas getUserAccessibleSchemas(PhpMyAdminUserHelper phpMyAdminUserHelper) {
        return new GetUserAccessibleSchemas(phpMyAdminUserHelper);
    }

    // The bean is declared as the PhpMyAdminUserHelper interface while building
    // PhpMyAdminUserHelperImpl, so injection points ask only for the interface.
    @Bean
    public PhpMyAdminUserHelper phpMyAdminUserHelper(ConnectedSystemDataSourceService csdsService,
                                                     DataSourceValidator dataSourceValidator,
                                                     GroupService groupService,
                                                     GroupTypeService groupTypeService,
                                                     FeatureToggleClient featureToggleClient) {
        return new PhpMyAdminUserHelperImpl(csdsService, dataSourceValidator, groupService, groupTypeService, featureToggleClient);
    }

    // This is the only bean here built from the SettingsProvider.
    @Bean
    public GetUrlForCloudDatabaseLogin getUrlForCloudDatabaseLogin(SettingsProvider settingsProvider) {
        return new GetUrlForCloudDatabaseLogin(settingsProvider);
    }

    // Each parameter is the bean of that type built above, so this method runs only after all
    // fourteen function beans exist.
    @Bean
    public FunctionSupplier dataSourcesFunctions(
            final DatabaseSchemaExistsFunction databaseSchemaExistsFunction,
            final DatabaseUserExistsFunction databaseUserExistsFunction,
            final IsDataSourceAccessible isDataSourceAccessible,
            final IsDataSourceReachable isDataSourceReachable,
            final DoesDataSourceExist doesDataSourceExist,
            final GetAllDataSources getAllDataSources,
            final GetDataSourceById getDataSourceById,
            final GetDataSourceByName getDataSourceByName,
            final GetDataSourceDescriptors getDataSourceDescriptors,
            final GetDataSourceDisplayName getDataSourceDisplayName,
            final GetDbScriptDataSourceName getDbScriptDataSourceName,
            final GetDatabaseTypeByUuid getDatabaseTypeByUuid,
            final GetUserAccessibleSchemas getUserAccessibleSchemas,
            final GetUrlForCloudDatabaseLogin getUrlForCloudDatabaseLogin) {
        // ImmutableMap.Builder.build() throws IllegalArgumentException on a repeated key, so two
        // functions sharing an FN_ID would stop the context from starting. The map keeps insertion
        // order. A function left out of this map stays a bean but cannot be reached through this
        // supplier.
        return new FunctionSupplier(ImmutableMap.<Id, Function> builder()
                .put(DatabaseSchemaExistsFunction.FN_ID, databaseSchemaExistsFunction)
                .put(DatabaseUserExistsFunction.FN_ID, databaseUserExistsFunction)
                .put(IsDataSourceAccessible.FN_ID, isDataSourceAccessible)
                .put(IsDataSourceReachable.FN_ID, isDataSourceReachable)
                .put(DoesDataSourceExist.FN_ID, doesDataSourceExist)
                .put(GetAllDataSources.FN_ID, getAllDataSources)
                .put(GetDataSourceById.FN_ID, getDataSourceById)
                .put(GetDataSourceByName.FN_ID, getDataSourceByName)
                .put(GetDataSourceDescriptors.FN_ID, getDataSourceDescriptors)
                .put(GetDataSourceDisplayName.FN_ID, getDataSourceDisplayName)
                .put(GetDbScriptDataSourceName.FN_ID, getDbScriptDataSourceName)
                .put(GetDatabaseTypeByUuid.FN_ID, getDatabaseTypeByUuid)
                .put(GetUserAccessibleSchemas.FN_ID, getUserAccessibleSchemas)
                .put(GetUrlForCloudDatabaseLogin.FN_ID, getUrlForCloudDatabaseLogin)
                .build());
    }
}
