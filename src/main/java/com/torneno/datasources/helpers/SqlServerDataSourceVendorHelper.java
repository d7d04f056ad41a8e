/*
 * SQL Server settings for the vendor helper contract, plus a builder for a query that finds the
 * unique constraints on chosen columns of a table. Text maps to NVARCHAR, booleans to TINYINT, and
 * the probe query fetches at most one row. The constraint query escapes quotes in the table and
 * column names and joins the constraint views to keep only unique constraints.
 */
package com.torneno.datasources.helpers;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceVendorHelper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.JDBCType;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.hibernate.tool.hbm2ddl.UniqueConstraintSchemaUpdateStrategy;

public class SqlServerDataSourceVendorHelper implements DataSourceVendorHelper {

  /**
   * Each result row holds two strings, ALT_TABLE and DROP_CON, with bracket-quoted names. The
   * prefix ends inside an open quote, which the escaped table name and the closing quote appended
   * below complete.
   */
  private static final String SELECT_FOR_DROP_CONSTRAINT_PREFIX =
      "select ('alter table [' + ccu.table_name + ']') as ALT_TABLE, ('drop constraint [' + ccu.constraint_name + '];') as DROP_CON \n"
      + "from information_schema.constraint_column_usage as ccu\n"
      + "inner join information_schema.table_constraints as tc\n"
      + "on tc.constraint_name  = ccu.constraint_name\n"
      + "where ccu.table_name = '";

  private static final Map<String, JDBCType> SQL_SERVER_TYPE_TO_JDBC_TYPE = ImmutableMap.<String, JDBCType>builder()
      .put("TEXT", JDBCType.NVARCHAR)
      .put("LONG_TEXT", JDBCType.NVARCHAR)
      .put("XL_TEXT", JDBCType.LONGVARCHAR)
      .put("INTEGER", JDBCType.INTEGER)
      .put("DECIMAL", JDBCType.DOUBLE)
      .put("DATE", JDBCType.TIMESTAMP)
      .put("DATETIME", JDBCType.TIMESTAMP)
      .put("BOOLEAN", JDBCType.TINYINT)
      .put("USERNAME", JDBCType.NVARCHAR)
      .put("GROUP", JDBCType.INTEGER)
      .put("DOCUMENT", JDBCType.INTEGER)
      .put("CHOICE_LIST", JDBCType.INTEGER)
      .build();

  @Override
  public Set<DatabaseType> getDatabaseTypes() {
    return ImmutableSet.of(DatabaseType.SQLSERVER);
  }

  @Override
  public Properties getProperties(int maxSqlNameLength) {
    Properties properties = DataSourceVendorHelper.super.getProperties(maxSqlNameLength);
    properties.put("hibernate.schema_update.unique_constraint_strategy", UniqueConstraintSchemaUpdateStrategy.RECREATE_QUIETLY.toString());
    return properties;
  }

  @Override
  public String getSelectTableStatement(String tableName) {
    // SQL Server's offset/fetch needs an order by, and order by (select null) meets that without
    // sorting; fetch first 1 rows returns at most one row.
    return String.format("select * from %s order by (select null) offset 0 rows fetch first 1 rows only;", tableName);
  }

  public String getXsdColumnAnnotationForXLTextField() {
    return "text";
  }

  public int getSourceLengthForXLTextField() {
    return (Integer.MAX_VALUE);
  }

  public Map<String, JDBCType> getFieldTypeMapping() {
    return SQL_SERVER_TYPE_TO_JDBC_TYPE;
  }

  /**
   * Builds a quoted, comma-separated IN list with single quotes doubled by escapeSql: [a, b'c]
   * gives ('a', 'b''c'), and an empty list gives ().
   */
  private String createMultiColumnString(List<String> columnsToBeDropped){
    StringBuilder columnString = new StringBuilder()
        .append("(");

    Iterator<String> iter = columnsToBeDropped.listIterator();
    while(iter.hasNext()){
      String columnName = iter.next();
      columnString.append("'").append(StringEscapeUtils.escapeSql(columnName)).append("'");
      // The separator is added only when another name follows, so no trailing comma appears.
      if(iter.hasNext()){
        columnString.append(", ");
      }
    }

    columnString.append(")");
    return columnString.toString();
  }

  @Override
  public String getDropUniqueConstraintsFromColumnSqlStatement(String tableName, List<String> columnsToDrop){
    String multiColumnString = createMultiColumnString(columnsToDrop);

    // For table t and columns [x, y], the query ends with: where ccu.table_name = 't' and
    // ccu.column_name in ('x', 'y') and tc.CONSTRAINT_TYPE = 'UNIQUE'.
    return SELECT_FOR_DROP_CONSTRAINT_PREFIX + StringEscapeUtils.escapeSql(tableName) + "' and ccu.column_name in " + multiColumnString + " and tc.CONSTRAINT_TYPE = 'UNIQUE'\n";
  }
}
