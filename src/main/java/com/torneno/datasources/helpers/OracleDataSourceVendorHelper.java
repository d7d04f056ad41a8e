/*
 * Oracle settings for the vendor helper contract. Its probe query uses rownum instead of limit,
 * SQL name length is delegated to the Oracle dialect, and a query lists constraint names. The
 * Hibernate unique-constraint strategy is added to the default properties. Logical types map
 * mostly to NUMERIC, with DATE stored as TIMESTAMP and DECIMAL as FLOAT.
 */
package com.torneno.datasources.helpers;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceVendorHelper;
import com.torneno.rdbms.hb.dialect.AppianOracleDialect;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.JDBCType;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hibernate.tool.hbm2ddl.UniqueConstraintSchemaUpdateStrategy;

public class OracleDataSourceVendorHelper implements DataSourceVendorHelper {

  /**
   * user_constraints lists the constraints owned by the connected user; the alias fixes the result
   * column label as CONSTRAINT_NAME.
   */
  private static final String GET_ALL_CONSTRAINT_STATEMENT = "SELECT constraint_name as CONSTRAINT_NAME from user_constraints";
  private static final Map<String, JDBCType> ORACLE_FIELD_TYPE_TO_JDBC_TYPE = ImmutableMap.<String, JDBCType>builder()
      .put("TEXT", JDBCType.VARCHAR)
      .put("LONG_TEXT", JDBCType.VARCHAR)
      .put("XL_TEXT", JDBCType.CLOB)
      .put("INTEGER", JDBCType.NUMERIC)
      .put("DECIMAL", JDBCType.FLOAT)
      .put("DATE", JDBCType.TIMESTAMP)
      .put("DATETIME", JDBCType.TIMESTAMP)
      .put("BOOLEAN", JDBCType.NUMERIC)
      .put("USERNAME", JDBCType.VARCHAR)
      .put("GROUP", JDBCType.NUMERIC)
      .put("DOCUMENT", JDBCType.INTEGER)
      .put("CHOICE_LIST", JDBCType.INTEGER)
      .build();

  @Override
  public Set<DatabaseType> getDatabaseTypes() {
    return ImmutableSet.of(DatabaseType.ORACLE);
  }

  @Override
  public Properties getProperties(int maxSqlNameLength) {
    Properties properties = DataSourceVendorHelper.super.getProperties(maxSqlNameLength);
    // Same RECREATE_QUIETLY strategy as the MySQL and SQL Server helpers, added on top of the
    // interface defaults.
    properties.put("hibernate.schema_update.unique_constraint_strategy", UniqueConstraintSchemaUpdateStrategy.RECREATE_QUIETLY.toString());
    return properties;
  }

  @Override
  public String getSelectTableStatement(String tableName) {
    // rownum starts at 1, so rownum <= 0 matches nothing and only column metadata comes back;
    // unlike the other helpers, this statement has no trailing semicolon.
    return String.format("select * from %s WHERE rownum <= 0", tableName);
  }

  public String getXsdColumnAnnotationForXLTextField() {
    return "clob";
  }

  public int getSourceLengthForXLTextField() {
    return 4000;
  }

  public Map<String, JDBCType> getFieldTypeMapping() {
    return ORACLE_FIELD_TYPE_TO_JDBC_TYPE;
  }

  @Override
  public int getMaxUsableSqlNameLength(int maxSqlNameLength) {
    return AppianOracleDialect.getMaxUsableSqlNameLength(maxSqlNameLength);
  }

  @Override
  public String getAllConstraintsStatement() {
    return GET_ALL_CONSTRAINT_STATEMENT;
  }
}
