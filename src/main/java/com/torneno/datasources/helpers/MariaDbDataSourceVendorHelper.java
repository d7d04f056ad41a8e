/*
 * MariaDB settings for the vendor helper contract: the database type served, a probe query that
 * returns no rows, and the declaration and size of extra-large text fields. Logical field names
 * map to JDBC types, with XL_TEXT as LONGVARCHAR and booleans as BIT.
 */
package com.torneno.datasources.helpers;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceVendorHelper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.JDBCType;
import java.util.Map;
import java.util.Set;

public class MariaDbDataSourceVendorHelper implements DataSourceVendorHelper {

  private static final Map<String, JDBCType> MARIADB_FIELD_TYPE_TO_JDBC_TYPE = ImmutableMap.<String, JDBCType>builder()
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
    return ImmutableSet.of(DatabaseType.MARIADB);
  }

  @Override
  public String getSelectTableStatement(String tableName) {
    // limit 0 returns column metadata without rows; the table name goes in unquoted.
    return String.format("select * from %s limit 0;", tableName);
  }

  public String getXsdColumnAnnotationForXLTextField() {
    return "text";
  }

  /**
   * 65535 equals 2^16 − 1, the same bound the MySQL helper returns.
   */
  public int getSourceLengthForXLTextField() {
    return 65535;
  }

  public Map<String, JDBCType> getFieldTypeMapping() {
    return MARIADB_FIELD_TYPE_TO_JDBC_TYPE;
  }

}
