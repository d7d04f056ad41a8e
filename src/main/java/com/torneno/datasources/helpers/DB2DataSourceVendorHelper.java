/*
 * DB2 settings for the vendor helper contract: which database type it serves, a probe query that
 * returns no rows, and how extra-large text fields are declared and sized. The type map turns
 * logical field names into JDBC types, storing booleans as SMALLINT and group, document and
 * choice-list fields as INTEGER.
 */
package com.torneno.datasources.helpers;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceVendorHelper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.JDBCType;
import java.util.Map;
import java.util.Set;

public class DB2DataSourceVendorHelper implements DataSourceVendorHelper {

  private static final Map<String, JDBCType> DB2_TYPE_TO_JDBC_TYPE = ImmutableMap.<String, JDBCType>builder()
      .put("TEXT", JDBCType.VARCHAR)
      .put("LONG_TEXT", JDBCType.VARCHAR)
      .put("XL_TEXT", JDBCType.CLOB)
      .put("INTEGER", JDBCType.INTEGER)
      .put("DECIMAL", JDBCType.DOUBLE)
      .put("DATE", JDBCType.DATE)
      .put("DATETIME", JDBCType.TIMESTAMP)
      .put("BOOLEAN", JDBCType.SMALLINT)
      .put("USERNAME", JDBCType.VARCHAR)
      .put("GROUP", JDBCType.INTEGER)
      .put("DOCUMENT", JDBCType.INTEGER)
      .put("CHOICE_LIST", JDBCType.INTEGER)
      .build();

  @Override
  public Set<DatabaseType> getDatabaseTypes() {
    return ImmutableSet.of(DatabaseType.DB2);
  }

  @Override
  public String getSelectTableStatement(String tableName) {
    // limit 0 yields the table's column metadata with no rows; the name is inserted as given,
    // without quoting.
    return String.format("select * from %s limit 0;", tableName);
  }

  public String getXsdColumnAnnotationForXLTextField() {
    return "clob";
  }

  public int getSourceLengthForXLTextField() {
    // 1 megabyte
    return 1048576;
  }

  public Map<String, JDBCType> getFieldTypeMapping() {
    return DB2_TYPE_TO_JDBC_TYPE;
  }
}
