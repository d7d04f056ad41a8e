/*
 * Answers schema questions about a datasource named by uuid: its column names, whether a table
 * exists, its foreign keys, its name length limit and its vendor type, plus a column-by-column
 * description of a table. Each uuid is turned into a DataSource through the provider. Most methods
 * open a connection per call and close it before returning; getSqlExecutor instead hands its open
 * connection to the executor it builds. Vendor-specific SQL and limits come from the helper mapped
 * to the datasource's type, and identifier escaping and type mapping come from the first parser
 * dialect that supports that type. The naming methods snake-case, truncate and deconflict names
 * against the datasource's limit, and JDBC failures are rethrown as DataSourceHelperException with
 * an error code per operation.
 */
package com.torneno.datasources;

import static com.torneno.rdbms.datasource.helper.DataSourceErrorCode.BAD_CONNECTION;
import static com.torneno.rdbms.datasource.helper.DataSourceErrorCode.FAILED_TO_CHECK_TABLE_EXISTS;
import static com.torneno.rdbms.datasource.helper.DataSourceErrorCode.FAILED_TO_FETCH_COLUMNS;
import static com.torneno.rdbms.datasource.helper.DataSourceErrorCode.FAILED_TO_FETCH_COLUMN_INFO;
import static com.torneno.rdbms.datasource.helper.DataSourceErrorCode.FAILED_TO_FETCH_FOREIGN_KEY_CONSTRAINTS;
import static com.torneno.rdbms.datasource.helper.DataSourceErrorCode.FAILED_TO_GENERATE_DROP_SQL;
import static com.torneno.rdbms.datasource.helper.DataSourceErrorCode.FAILED_TO_GENERATE_FK_CONSTRAINT_SQL;
import static com.torneno.rdbms.datasource.helper.DataSourceErrorCode.FAILED_TO_GET_UNIQUE_NAME;
import static com.torneno.rdbms.datasource.helper.DataSourceErrorCode.FAILED_TO_RETRIEVE_DATA_SOURCE_TYPE;
import static com.torneno.rdbms.datasource.helper.DataSourceErrorCode.NULL_TABLE_NAME;

import com.torneno.common.util.ToSnakeCaseUtil;
import com.torneno.rdbms.datasource.DataSourceProvider;
import com.torneno.rdbms.datasource.DatabaseColumnInfo;
import com.torneno.rdbms.datasource.DatabaseTableInfo;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.DatabaseTypeUtils;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.rdbms.datasource.helper.DataSourceVendorHelper;
import com.torneno.rdbms.datasource.parser.SqlParserDialect;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Concrete implementation of the {@link DataSourceHelperService} interface.
 */
public class DataSourceHelperServiceImpl implements DataSourceHelperService {

  private final DataSourceProvider dataSourceProvider;
  /**
   * Database type to vendor helper; a type with no entry yields null from
   * getDataSourceVendorHelper.
   */
  private final ImmutableMap<DatabaseType, DataSourceVendorHelper> vendorHelperMap;
  /**
   * Parsers not flagged default, searched in list order by getSqlParser.
   */
  private final List<SqlParserDialect> sqlParsers;
  /**
   * Fallback parser; null when no parser is flagged default.
   */
  private final SqlParserDialect defaultSqlParser;

  public DataSourceHelperServiceImpl(final DataSourceProvider dataSourceProvider,
                                     final List<SqlParserDialect> parsers,
                                     final ImmutableMap<DatabaseType, DataSourceVendorHelper> vendorHelperMap) {
    this.dataSourceProvider = dataSourceProvider;
    this.vendorHelperMap = vendorHelperMap;
    // Only the first parser flagged default is kept, and any further default-flagged parsers are
    // dropped from both fields because the list below keeps non-default parsers only.
    this.defaultSqlParser = parsers.stream()
            .filter(SqlParserDialect::isDefaultParser)
            .findFirst()
            .orElse(null);
    this.sqlParsers = parsers.stream().filter(p -> !p.isDefaultParser()).collect(Collectors.toList());
  }

  /**
   * {@inheritDoc}
   */
  public Pair<String, Boolean> formatTableName(String tableName, Integer maxSqlNameLength) throws DataSourceHelperException {
    // A null maxSqlNameLength means no limit. Example: a limit of 10 and the formatted name
    // "customer_orders" (15 chars) gives ("customer_o", true).
    boolean truncated = false;
    if (StringUtils.isBlank(tableName)) {
      throw new DataSourceHelperException(NULL_TABLE_NAME, "Table name can not be blank");
    }

    tableName = ToSnakeCaseUtil.toSnakeCase(normalizeTableName(tableName));

    if (maxSqlNameLength != null && tableName.length() > maxSqlNameLength) {
      tableName = tableName.substring(0, maxSqlNameLength);
      truncated = true;
    }
    return Pair.of(tableName, truncated);
  }

  /**
   * {@inheritDoc}
   */
  public String getDeconflictedColumnName(String fieldName, String datasourceUuid,
                                    Set<String> existingColumnNames) throws DataSourceHelperException {
    // The snake-cased name is compared ignoring case against the existing names as given, so
    // "FIRST_NAME" in the set counts as a clash with "first_name".
    return deconflictName(ToSnakeCaseUtil.toSnakeCase(fieldName), datasourceUuid, (snakeCasedFieldName) ->
            existingColumnNames.stream().anyMatch(snakeCasedFieldName::equalsIgnoreCase));
  }

  /**
   * {@inheritDoc}
   */
  public String deconflictName(String name, String datasourceUuid,
                               ExistsFunction existsFunction) throws DataSourceHelperException {

    // Opens a connection just to read the name limit. A name at or over the limit is cut to limit
    // - 1 so a one-digit suffix still fits: with limit 64 a 70-char name becomes 63 chars, then
    // "name1"..."name9" are tried in turn. The tenth candidate is built but never checked, because
    // the loop test fails first, so after nine clashing suffixes the method throws.
    int retryCount = 0;
    String truncatedName = name;
    int maxSqlNameLength = getMaxSqlNameLength(datasourceUuid);
    if (name.length() >= maxSqlNameLength) {
      truncatedName = name.substring(0, maxSqlNameLength - 1);
    }
    String deconflictedName = truncatedName;
    while (retryCount < 10 && existsFunction.exists(deconflictedName)) {
      retryCount++;
      deconflictedName = truncatedName.concat(String.valueOf(retryCount));
    }
    if (retryCount == 10) {
      throw new DataSourceHelperException(FAILED_TO_GET_UNIQUE_NAME, "Failed to get a unique table name.");
    }

    return deconflictedName;
  }

  /**
   * {@inheritDoc}
   */
  public Set<String> getColumns(String datasourceUuid, String tableName) throws DataSourceHelperException {
    // The table name is passed as an escaped pattern so "_" or "%" in it cannot match other
    // tables. Names come back as the driver reports them; an unknown table gives an empty set.
    DataSource dataSource = fetchDataSource(datasourceUuid);
    try (Connection connection = dataSource.getConnection()) {
      final DatabaseMetaData databaseMetaData = connection.getMetaData();
      Set<String> columns = Sets.newHashSet();
      try (ResultSet columnsRs = databaseMetaData.getColumns(connection.getCatalog(), connection.getSchema(),
              tableNamePattern(databaseMetaData, tableName), null)) {
        while (columnsRs.next()) {
          columns.add(columnsRs.getString("COLUMN_NAME"));
        }
      }
      return columns;
    } catch (SQLException e) {
      throw new DataSourceHelperException(FAILED_TO_FETCH_COLUMNS, e);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DatabaseTableInfo getTableInfo(final String datasourceUuid, final String tableName)
          throws DataSourceHelperException {

    // Opens a second connection inside getDatabaseType while this one is still open, so the pool
    // must allow two at once.
    DataSource dataSource = fetchDataSource(datasourceUuid);
    DataSourceVendorHelper dataSourceVendorHelper = getDataSourceVendorHelper(datasourceUuid);

    try (Connection connection = dataSource.getConnection()) {
      final DatabaseMetaData databaseMetaData = connection.getMetaData();

      final String databaseType = databaseMetaData.getDatabaseProductName();
      // Foreign keys are looked up with the raw table name and a null schema, unlike getColumns,
      // which uses an escaped pattern and the connection's schema.
      final Map<String, String> foreignKeyMap = getTableForeignKeys(databaseMetaData, connection.getCatalog(), tableName);
      final String quotedTableName = getSqlParser(getDatabaseType(datasourceUuid)).escapeIdentifier(tableName);

      // Only the result set's metadata is read; no rows are fetched. The table name is quoted by
      // the dialect before the vendor builds the select.
      try (PreparedStatement preparedStatement = connection.prepareStatement(dataSourceVendorHelper.getSelectTableStatement(quotedTableName))) {
        try (ResultSet resultSet = preparedStatement.executeQuery()) {
          final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
          return buildTableInfoFromResultSet(dataSourceVendorHelper, tableName, databaseType, foreignKeyMap, resultSetMetaData);
        }
      }
    } catch (SQLException e) {
      // Failures here report the same code as getColumns.
      throw new DataSourceHelperException(FAILED_TO_FETCH_COLUMNS, e);
    }
  }

  /**
   * The table name as a metadata search pattern that matches that name alone: its wildcards are escaped.
   */
  private static String tableNamePattern(DatabaseMetaData databaseMetaData, String tableName) throws SQLException {
    // The escape is doubled first so the escapes added for "_" and "%" are not doubled again.
    // Example with escape "\": "my_table%" becomes "my\_table\%".
    String escape = databaseMetaData.getSearchStringEscape();
    return tableName.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
  }

  /**
   * Returns information on all the imported keys associated with the table
   * @return Map of the column name in upper case, associated to its constraint (foreign key) name
   */
  private static Map<String, String> getTableForeignKeys(
          DatabaseMetaData databaseMetaData,
          String catalogName,
          String tableName
  ) throws SQLException {
    // Keys are upper-cased to match the upper-cased column names used in
    // buildTableInfoFromResultSet. A column reported in several key rows keeps the last constraint
    // name.
    Map<String, String> foreignKeyMap = new HashMap<>();
    try (ResultSet foreignKeys = databaseMetaData.getImportedKeys(catalogName, null, tableName)) {
      while (foreignKeys.next()) {
        foreignKeyMap.put(foreignKeys.getString("FKCOLUMN_NAME").toUpperCase(), foreignKeys.getString("FK_NAME"));
      }
    }

    return foreignKeyMap;
  }

  /**
   * Builds one column entry per result set column from metadata only; the database type string is
   * the raw product name.
   */
  private static DatabaseTableInfo buildTableInfoFromResultSet(
          DataSourceVendorHelper dataSourceVendorHelper,
          String tableName,
          String databaseType,
          Map<String,String> foreignKeyMap,
          ResultSetMetaData resultSetMetaData
  ) throws SQLException {

    // Keyed by upper-cased name, so two columns differing only in case collapse to the later one.
    final Map<String, DatabaseColumnInfo> columnInfoMap = new HashMap<>();
    for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
      final String columnName = resultSetMetaData.getColumnName(i).toUpperCase();
      final String dataType = resultSetMetaData.getColumnTypeName(i);

      // Size and scale are 0 when the vendor helper says the type has no such property.
      int columnSize = dataSourceVendorHelper.hasSizeProperty(dataType) ? resultSetMetaData.getColumnDisplaySize(i) : 0;
      int columnScale = dataSourceVendorHelper.hasScaleProperty(dataType) ? resultSetMetaData.getScale(i) : 0;

      // Exact, case-sensitive match on the type name; only then does the vendor helper adjust the
      // scale.
      if("DATETIME".equals(dataType)) {
        columnScale = dataSourceVendorHelper.getDateTimeScale(columnScale);
      }

      columnInfoMap.put(columnName, new DatabaseColumnInfo.DatabaseColumnInfoBuilder()
              .setColumnName(columnName)
              .setColumnTypeName(dataType)
              .setColumnSize(columnSize)
              .setColumnScale(columnScale)
              .setForeignKeyConstraint(foreignKeyMap.get(columnName))
              .build());
    }

    return new DatabaseTableInfo(databaseType, tableName, columnInfoMap);
  }

  /**
   * Looks for a foreign key (constraint) associated with the given column.
   */
  public String getForeignKeyConstraintForColumn(
          final DatabaseMetaData databaseMetaData,
          final String catalogName,
          String tableName,
          String columnName
  )
          throws DataSourceHelperException {

    // The caller owns the metadata and its connection. Matching is exact and case-sensitive,
    // unlike the upper-cased map in getTableInfo; the first matching row wins and null means none.
    try {
      try (ResultSet foreignKeys = databaseMetaData.getImportedKeys(catalogName, null, tableName)) {
        while (foreignKeys.next()) {
          if (foreignKeys.getString("FKCOLUMN_NAME").equals(columnName)) {
            return foreignKeys.getString("FK_NAME");
          }
        }
      }
    } catch (SQLException e) {
      throw new DataSourceHelperException(FAILED_TO_FETCH_FOREIGN_KEY_CONSTRAINTS, e);
    }
    return null;
  }

  /**
   * Returns the dialect's type for the first column whose name matches exactly, or null when none
   * matches.
   */
  public String getColumnTypeForColumn(
          final DatabaseMetaData databaseMetaData,
          final DatabaseType databaseType,
          String tableName,
          String columnName
  )
          throws DataSourceHelperException {

    final SqlParserDialect sqlParserDialect = getSqlParser(databaseType);

    try {
      // The connection belongs to the caller's metadata, so it is deliberately not closed here;
      // closing it would end the caller's connection.
      final Connection connection = databaseMetaData.getConnection();
      try (ResultSet columnsRs = databaseMetaData.getColumns(connection.getCatalog(), connection.getSchema(),
              tableNamePattern(databaseMetaData, tableName), null)) {
        while (columnsRs.next()) {
          if (columnsRs.getString("COLUMN_NAME").equals(columnName)) {
            return sqlParserDialect.getColumnDatabaseType(columnsRs, databaseType);
          }
        }
      }
    } catch (SQLException e) {
      throw new DataSourceHelperException(FAILED_TO_FETCH_COLUMN_INFO, e);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getDatabaseProductName(final String datasourceUuid) throws DataSourceHelperException {
    DataSource dataSource = fetchDataSource(datasourceUuid);
    try (Connection connection = dataSource.getConnection()) {
      return connection.getMetaData().getDatabaseProductName();
    } catch (SQLException e) {
      throw new DataSourceHelperException(BAD_CONNECTION, e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public int getMaxSqlNameLength(String dataSourceUuid) throws DataSourceHelperException {
    // The smaller of the table and column limits is taken because one value serves both kinds of
    // name. JDBC reports 0 when a limit is unknown, and that 0 is passed on to the vendor helper
    // as is.
    DataSource dataSource = fetchDataSource(dataSourceUuid);
    try (Connection connection = dataSource.getConnection()) {
      DatabaseMetaData metaData = connection.getMetaData();
      int maxNameLength = Math.min(metaData.getMaxTableNameLength(), metaData.getMaxColumnNameLength());
      DataSourceVendorHelper dataSourceVendorHelper = getDataSourceVendorHelper(dataSourceUuid);
      return dataSourceVendorHelper.getMaxUsableSqlNameLength(maxNameLength);
    } catch (SQLException e) {
      throw new DataSourceHelperException(BAD_CONNECTION, e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public DatabaseType getDatabaseType(final String datasourceUuid)
          throws DataSourceHelperException {
    DataSource dataSource = fetchDataSource(datasourceUuid);
    try (Connection connection = dataSource.getConnection()) {
      // The type here comes from product and driver names, while getDataSourceVendorHelper
      // resolves it through DatabaseTypeUtils.
      return DatabaseType.getDatabaseType(
          connection.getMetaData().getDatabaseProductName(),
          connection.getMetaData().getDriverName());
    } catch (SQLException e) {
      throw new DataSourceHelperException(BAD_CONNECTION, e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SqlExecutorImpl getSqlExecutor(final String datasourceUuid) throws DataSourceHelperException {
    DataSource dataSource = fetchDataSource(datasourceUuid);
    try {
      // The connection is not closed here; it stays open and is owned by the returned executor.
      return new SqlExecutorImpl(dataSource.getConnection(), this);
    } catch (SQLException e) {
      throw new DataSourceHelperException(BAD_CONNECTION, e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SqlParserDialect getSqlParser(final DatabaseType databaseType) {
    // First match in list order wins; otherwise the default parser, which may be null.
    for (SqlParserDialect sqlParserDialect : sqlParsers) {
      if (sqlParserDialect.getSupportedTypes().contains(databaseType)) {
        return sqlParserDialect;
      }
    }

    return defaultSqlParser;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean tableExists(String datasourceUuid, String tableName) throws DataSourceHelperException {
    DataSource dataSource = fetchDataSource(datasourceUuid);
    try (Connection connection = dataSource.getConnection()) {
      final DatabaseMetaData databaseMetaData = connection.getMetaData();
      // A driver that returns no metadata is treated as "table absent".
      if (databaseMetaData != null) {
        try (ResultSet rs = databaseMetaData.getTables(connection.getCatalog(), connection.getSchema(),
                tableNamePattern(databaseMetaData, tableName), new String[]{"TABLE"})) {
          while(rs.next()) {
            // Rows are rechecked for type and exact, case-sensitive name, so a row for a name
            // differing only in case does not count.
            if("TABLE".equals(rs.getString("TABLE_TYPE")) && tableName.equals(rs.getString("TABLE_NAME"))) {
              return true;
            }
          }
        }
      }
      return false;
    } catch (SQLException e) {
      throw new DataSourceHelperException(FAILED_TO_CHECK_TABLE_EXISTS, e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Properties getDatabaseConfigurationProperties(final String datasourceUuid) throws DataSourceHelperException {
    DataSourceVendorHelper dataSourceVendorHelper = getDataSourceVendorHelper(datasourceUuid);

    // Properties depend on the name limit, which costs one more connection.
    return dataSourceVendorHelper.getProperties(getMaxSqlNameLength(datasourceUuid));
  }

  /**
   * Fetches the {@link DataSource} associated to the given datasource uuid, if it exists.
   * @param dataSourceUuid The {@link DataSource} uuid to fetch.
   * @throws DataSourceHelperException if the datasource does not exist.
   */
  public DataSource fetchDataSource(String dataSourceUuid) throws DataSourceHelperException {
    // An unknown uuid raises BAD_CONNECTION with no cause attached.
    return dataSourceProvider.get(dataSourceUuid).orElseThrow(
        () -> new DataSourceHelperException(BAD_CONNECTION));
  }

  /**
   * Fetch the vendor helper for the given datasource.
   * @param datasourceUuid to fetch vendor helper for
   * @return Vendor helper for the given datasource type.
   * @throws DataSourceHelperException if it fails to retrieve the datasource type.
   */
  public DataSourceVendorHelper getDataSourceVendorHelper(String datasourceUuid) throws DataSourceHelperException {
    final DatabaseType databaseType;
    try {
      databaseType = DatabaseTypeUtils.getDatabaseType(datasourceUuid);
    } catch (AppianException e) {
      // The original AppianException is not attached to the new exception.
      throw new DataSourceHelperException(FAILED_TO_RETRIEVE_DATA_SOURCE_TYPE);
    }

    return vendorHelperMap.get(databaseType);
  }

  public List<String> getDropUniqueConstraintsFromColumnsStatements(String dataSourceUuid,
                                                                    String tableName,
                                                                    List<String> columnsToDrop) throws DataSourceHelperException {
    // The vendor returns a query that produces the drop statements, not the statements themselves;
    // a blank query means the vendor has none, giving an empty list.
    String dropUniqueConstraintFromColumnSqlStatement = getDataSourceVendorHelper(dataSourceUuid).getDropUniqueConstraintsFromColumnSqlStatement(tableName, columnsToDrop);

    if (StringUtils.isNotBlank(dropUniqueConstraintFromColumnSqlStatement)) {
      DataSource dataSource = fetchDataSource(dataSourceUuid);
      try (Connection connection = dataSource.getConnection();
           PreparedStatement ps = connection.prepareStatement(dropUniqueConstraintFromColumnSqlStatement);
           ResultSet rs = ps.executeQuery()) {
        List<String> statementList = new ArrayList<>();
        // Each row adds two entries, the ALTER TABLE text and then the tab-indented drop clause,
        // so two rows give four alternating lines.
        while (rs.next()) {
          statementList.add(rs.getString("ALT_TABLE"));
          statementList.add("\t" + rs.getString("DROP_CON"));
        }
        return statementList;
      } catch (SQLException e) {
        throw new DataSourceHelperException(FAILED_TO_GENERATE_DROP_SQL, e);
      }
    }
    return Collections.emptyList();
  }

  public Set<String> getAllConstraints(String dataSourceUuid) throws DataSourceHelperException {
    // A blank vendor statement means no query is run and the result is empty.
    String getAllConstraintsSqlStatement = getDataSourceVendorHelper(dataSourceUuid).getAllConstraintsStatement();

    if (StringUtils.isNotBlank(getAllConstraintsSqlStatement)) {
      DataSource dataSource = fetchDataSource(dataSourceUuid);
      try (Connection connection = dataSource.getConnection();
           PreparedStatement ps = connection.prepareStatement(getAllConstraintsSqlStatement);
           ResultSet rs = ps.executeQuery()) {
        // A set, so a name reported by several rows appears once.
        Set<String> constraintList = new HashSet<>();
        while (rs.next()) {
          constraintList.add(rs.getString("CONSTRAINT_NAME"));
        }
        return constraintList;
      } catch (SQLException e) {
        throw new DataSourceHelperException(FAILED_TO_GENERATE_FK_CONSTRAINT_SQL, e);
      }
    }
    return Collections.emptySet();
  }

}
