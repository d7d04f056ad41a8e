/*
 * Lists the supported database vendors, each with a display name and a JDBC driver class name, and
 * maps a database's JDBC metadata names to one of them.
 */
package com.torneno.rdbms.datasource;

import java.util.Locale;

/**
 * The database vendors that a data source may point at.
 */
public enum DatabaseType {
    MYSQL("MySQL", "com.mysql.cj.jdbc.Driver"),
    AURORA_MYSQL("Aurora MySQL", "software.aws.rds.jdbc.mysql.Driver"),
    MARIADB("MariaDB", "org.mariadb.jdbc.Driver"),
    ORACLE("Oracle", "oracle.jdbc.OracleDriver"),
    SQLSERVER("SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    POSTGRESQL("PostgreSQL", "org.postgresql.Driver"),
    DB2("DB2", "com.ibm.db2.jcc.DB2Driver");

    private final String displayName;
    private final String driverClassName;

    DatabaseType(String displayName, String driverClassName) {
        this.displayName = displayName;
        this.driverClassName = driverClassName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    /**
     * The type of a database from its JDBC metadata, or null when the product is unknown.
     */
    public static DatabaseType getDatabaseType(String productName, String driverName) {
        // A null product name becomes empty, matches no branch and so yields null.
        String product = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
        // MariaDB is tested before MySQL, so a product name containing both words maps to MARIADB.
        if (product.contains("mariadb")) {
            return MARIADB;
        } else if (product.contains("mysql")) {
            // A MySQL product is AURORA_MYSQL only when the driver name contains aurora in any
            // case; for example, product MySQL with a null driver name gives MYSQL.
            return driverName != null && driverName.toLowerCase(Locale.ROOT).contains("aurora") ? AURORA_MYSQL : MYSQL;
        } else if (product.contains("postgresql")) {
            return POSTGRESQL;
        } else if (product.contains("oracle")) {
            return ORACLE;
        } else if (product.contains("microsoft sql server")) {
            return SQLSERVER;
        } else if (product.startsWith("db2")) {
            return DB2;
        }
        return null;
    }
}
