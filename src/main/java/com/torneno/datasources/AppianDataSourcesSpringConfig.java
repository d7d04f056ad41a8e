/*
 * Registers vendor data source helpers and SQL parser dialects as beans, then builds one
 * DataSourceHelperService from them. Spring injects every DataSourceVendorHelper bean and every
 * SqlParserDialect bean in the context as lists. The vendor helpers are then indexed by the
 * database types each one reports.
 */
package com.torneno.datasources;

import com.torneno.datasources.helpers.DB2DataSourceVendorHelper;
import com.torneno.datasources.helpers.MariaDbDataSourceVendorHelper;
import com.torneno.datasources.helpers.MySqlDataSourceVendorHelper;
import com.torneno.datasources.helpers.OracleDataSourceVendorHelper;
import com.torneno.datasources.helpers.PostgreSqlDataSourceVendorHelper;
import com.torneno.datasources.helpers.SqlServerDataSourceVendorHelper;
import com.torneno.datasources.parsers.DB2ParserDialect;
import com.torneno.datasources.parsers.GenericSqlParserDialect;
import com.torneno.datasources.parsers.MySQLCompatibleParserDialect;
import com.torneno.datasources.parsers.OracleParserDialect;
import com.torneno.datasources.parsers.PostgresParserDialect;
import com.torneno.datasources.parsers.SqlServerParserDialect;
import com.torneno.rdbms.datasource.DataSourceProviderSpringConfig;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.ThreadLocalPendingDataSourceProvider;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.rdbms.datasource.helper.DataSourceVendorHelper;
import com.torneno.rdbms.datasource.parser.SqlParserDialect;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported provider configuration adds its beans to this context, and dataSourceHelperService
 * takes a ThreadLocalPendingDataSourceProvider from the context.
 */
@Configuration
@Import(DataSourceProviderSpringConfig.class)
public class AppianDataSourcesSpringConfig {

    @Bean
    public MariaDbDataSourceVendorHelper mariaDbDataSourceVendorHelper() {
        return new MariaDbDataSourceVendorHelper();
    }

    @Bean
    public MySqlDataSourceVendorHelper mySqlDataSourceVendorHelper() {
        return new MySqlDataSourceVendorHelper();
    }

    @Bean
    public OracleDataSourceVendorHelper oracleDataSourceVendorHelper() {
        return new OracleDataSourceVendorHelper();
    }

    @Bean
    public SqlServerDataSourceVendorHelper sqlServerDataSourceVendorHelper() {
        return new SqlServerDataSourceVendorHelper();
    }

    @Bean
    public PostgreSqlDataSourceVendorHelper postgreSqlDataSourceVendorHelper() {
        return new PostgreSqlDataSourceVendorHelper();
    }

    @Bean
    public DB2DataSourceVendorHelper db2DataSourceVendorHelper() {
        return new DB2DataSourceVendorHelper();
    }

    /**
     * Provides an instance of {@link DataSourceHelperService}. Each vendor
     * helper is registered under every database type it reports, so one
     * helper may serve several database types.
     */
    @Bean
    public DataSourceHelperService dataSourceHelperService(
            ThreadLocalPendingDataSourceProvider dataSourceProvider,
            List<SqlParserDialect> sqlParserDialects,
            List<DataSourceVendorHelper> dataSourceVendorHelpers
    ) {
        // Guava's build() rejects duplicate keys with IllegalArgumentException, so if two helpers
        // report the same DatabaseType this bean fails to build.
        ImmutableMap.Builder<DatabaseType, DataSourceVendorHelper> builder = ImmutableMap.builder();
        for (DataSourceVendorHelper dataSourceVendorHelper : dataSourceVendorHelpers) {
            // A helper that reports two types adds two entries pointing at the same helper object;
            // a helper that reports none adds nothing.
            for (DatabaseType databaseType : dataSourceVendorHelper.getDatabaseTypes()) {
                builder.put(databaseType, dataSourceVendorHelper);
            }
        }
        // The dialects are passed on as the injected list, without any indexing.
        return new DataSourceHelperServiceImpl(dataSourceProvider, sqlParserDialects, builder.build());
    }

    /**
     * Each dialect bean is declared with the SqlParserDialect return type, so each one is part of
     * the list injected into dataSourceHelperService. Most come from a getInstance() method.
     */
    @Bean
    public SqlParserDialect genericSqlParserDialect() {
        return GenericSqlParserDialect.getInstance();
    }

    /**
     * The MySQL and MariaDB dialects are two different constants of the same
     * MySQLCompatibleParserDialect class.
     */
    @Bean
    public SqlParserDialect mySqlParserDialect() {
        return MySQLCompatibleParserDialect.MYSQL;
    }

    @Bean
    public SqlParserDialect oracleParserDialect() {
        return OracleParserDialect.getInstance();
    }

    @Bean
    public SqlParserDialect sqlServerParserDialect() {
        return SqlServerParserDialect.getInstance();
    }

    @Bean
    public SqlParserDialect db2ParserDialect() {
        return DB2ParserDialect.getInstance();
    }

    @Bean
    public SqlParserDialect mariaDbParserDialect() {
        return MySQLCompatibleParserDialect.MARIADB;
    }

    @Bean
    public SqlParserDialect postgresParserDialect() {
        return PostgresParserDialect.getInstance();
    }

}
