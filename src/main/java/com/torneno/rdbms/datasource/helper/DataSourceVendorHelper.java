package com.torneno.rdbms.datasource.helper;

import com.torneno.rdbms.datasource.DatabaseType;

import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * What differs between database vendors for the data-source helper.
 */
public interface DataSourceVendorHelper {

    /**
     * The Hibernate property that holds the longest name a table or column may have.
     */
    String MAX_SQL_NAME_LENGTH_PROPERTY = "hibernate.max_sql_name_length";

    Set<DatabaseType> getDatabaseTypes();

    /**
     * A query that selects no row of the (escaped) table, for its columns' metadata.
     */
    String getSelectTableStatement(String tableName);

    default Properties getProperties(int maxSqlNameLength) {
        Properties properties = new Properties();
        properties.put(MAX_SQL_NAME_LENGTH_PROPERTY, String.valueOf(maxSqlNameLength));
        return properties;
    }

    default int getMaxUsableSqlNameLength(int maxSqlNameLength) {
        return maxSqlNameLength;
    }

    default int getDateTimeScale(int defaultScale) {
        return defaultScale;
    }

    default String getAllConstraintsStatement() {
        return null;
    }

    default String getDropUniqueConstraintsFromColumnSqlStatement(String tableName, List<String> columnsToDrop) {
        return null;
    }

    /**
     * Whether columns of the type have a size: the character types.
     */
    default boolean hasSizeProperty(String dataType) {
        return dataType != null && dataType.toUpperCase(Locale.ROOT).contains("CHAR");
    }

    /**
     * Whether columns of the type have a scale: the decimal types.
     */
    default boolean hasScaleProperty(String dataType) {
        String type = dataType == null ? "" : dataType.toUpperCase(Locale.ROOT);
        return type.contains("DECIMAL") || type.contains("NUMERIC");
    }
}
