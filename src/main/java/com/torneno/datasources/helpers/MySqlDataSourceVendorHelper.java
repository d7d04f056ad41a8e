/*
 * MySQL settings for the vendor helper contract, shared by plain MySQL and Aurora MySQL. Besides
 * the type map, probe query and XL text sizing, it adds a Hibernate unique-constraint strategy to
 * the default properties. It also replaces a zero datetime scale with a fixed one.
 */
package com.torneno.datasources.helpers;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceVendorHelper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.JDBCType;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hibernate.tool.hbm2ddl.UniqueConstraintSchemaUpdateStrategy;

public class MySqlDataSourceVendorHelper implements DataSourceVendorHelper {

  // Default number of fractional-second digits (microseconds) for datetime columns.
  private static final int DATE_TIME_SCALE = 6;

  private static final Map<String, JDBCType> MYSQL_FIELD_TYPE_TO_JDBC_TYPE = ImmutableMap.<String, JDBCType>builder()
      .put("TEXT", JDBCType.VARCHAR)
      .put("LONG_TEXT", JDBCType.VARCHAR)
      .put("XL_TEXT", JDBCType.LONGVARCHAR)
      .put("INTEGER", JDBCType.INTEGER)
      .put("DECIMAL", JDBCType.DOUBLE)
      .put("DATE", JDBCType.DATE)
      .put("DATETIME",JDBCType.TIMESTAMP)
      .put("BOOLEAN",JDBCType.BIT)
      .put("USERNAME", JDBCType.VARCHAR)
      .put("GROUP", JDBCType.INTEGER)
      .put("DOCUMENT", JDBCType.INTEGER)
      .put("CHOICE_LIST", JDBCType.INTEGER)
      .build();

  @Override
  public Set<DatabaseType> getDatabaseTypes() {
    return ImmutableSet.of(DatabaseType.MYSQL, DatabaseType.AURORA_MYSQL);
  }

  @Override
  public Properties getProperties(int maxSqlNameLength) {
    // Starts from the interface's default properties, so this override adds one key instead of
    // replacing the whole set.
    Properties properties = DataSourceVendorHelper.super.getProperties(maxSqlNameLength);
    // RECREATE_QUIETLY makes Hibernate schema update drop and re-create each unique constraint,
    // ignoring errors from those steps.
    properties.put("hibernate.schema_update.unique_constraint_strategy", UniqueConstraintSchemaUpdateStrategy.RECREATE_QUIETLY.toString());
    return properties;
  }

  @Override
  public String getSelectTableStatement(String tableName) {
    return String.format("select * from %s limit 0;", tableName);
  }

  public String getXsdColumnAnnotationForXLTextField() {
    return "text";
  }

  public int getSourceLengthForXLTextField() {
    return 65535;
  }

  public Map<String, JDBCType> getFieldTypeMapping() {
    return MYSQL_FIELD_TYPE_TO_JDBC_TYPE;
  }

  @Override
  public int getDateTimeScale(int defaultScale) {
    // Only zero is replaced: 0 gives 6, while 3 stays 3 and any other value passes through
    // unchanged.
    return (defaultScale == 0) ? DATE_TIME_SCALE : defaultScale;
  }
}
