package com.torneno.rdbms.datasource.parser;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceErrorCode;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Set;

/**
 * How one database vendor splits SQL scripts into statements and writes SQL.
 */
public interface SqlParserDialect {

    Set<DatabaseType> getSupportedTypes();

    boolean isDefaultParser();

    /**
     * The statements of a script, without its comments and delimiters.
     */
    String[] processSqlScript(String multiLineSQL) throws SQLException;

    default String identifierEscapeCharacter() {
        return "\"";
    }

    /**
     * The identifier quoted with the escape character, which is doubled inside it.
     */
    default String escapeIdentifier(String identifier) {
        String quote = identifierEscapeCharacter();
        // For example, a"b becomes "a""b", so a quote inside the name cannot end the identifier.
        return quote + identifier.replace(quote, quote + quote) + quote;
    }

    default String getStatementDelimiter() {
        return ";";
    }

    default String getClauseDelimiter() {
        return ",";
    }

    /**
     * One insert statement a row.
     * @throws DataSourceHelperException FAILED_TO_GENERATE_INSERT_SQL on an empty row
     */
    default String getBulkColumnInsertScript(List<List<String>> rowValues, int indentationLevel, List<String> columnNames,
                                             String tableName) throws DataSourceHelperException {
        // Missing rows or columns give an empty script. Only an empty row inside a non-empty list
        // is an error.
        if (rowValues == null || rowValues.isEmpty() || columnNames == null || columnNames.isEmpty()) {
            return "";
        }
        StringBuilder script = new StringBuilder();
        for (List<String> row : rowValues) {
            if (row == null || row.isEmpty()) {
                throw new DataSourceHelperException(DataSourceErrorCode.FAILED_TO_GENERATE_INSERT_SQL,
                        "Null or empty values provided to sql script generation");
            }
            // Delimiters go between statements, never after the last. Two rows at level 1 give "
            // insert into t(a, b) values(1, 2);\n    insert ...".
            if (script.length() > 0) {
                script.append(getStatementDelimiter()).append('\n');
            }
            // Values and names are joined exactly as given, so callers must pass them as ready SQL
            // text.
            script.append("    ".repeat(indentationLevel))
                    .append("insert into ").append(tableName)
                    .append("(").append(String.join(", ", columnNames)).append(") ")
                    .append("values(").append(String.join(", ", row)).append(")");
        }
        return script.toString();
    }

    /**
     * One {@code drop constraint} clause a constraint.
     */
    default String getBulkConstraintDropScript(List<String> constraintNamesToDrop, int indentationLevel) {
        if (constraintNamesToDrop == null || constraintNamesToDrop.isEmpty()) {
            return "";
        }
        StringBuilder script = new StringBuilder();
        for (String constraintName : constraintNamesToDrop) {
            if (script.length() > 0) {
                // The delimiter is trimmed so that each clause ends in "," and a line break.
                // Constraint names are escaped here, unlike the names in the insert script.
                script.append(getClauseDelimiter().trim()).append('\n');
            }
            script.append("    ".repeat(indentationLevel)).append("drop constraint ").append(escapeIdentifier(constraintName));
        }
        return script.toString();
    }

    /**
     * The column's type, from a row of {@code DatabaseMetaData.getColumns}, with its size for character types.
     */
    default String getColumnDatabaseType(ResultSet columnsRow, DatabaseType databaseType) throws SQLException {
        String typeName = columnsRow.getString("TYPE_NAME");
        // Compared as numbers: a vendor's own type code (Oracle's TIMESTAMP WITH TIME ZONE, say) has no JDBCType.
        if (Set.of(Types.CHAR, Types.VARCHAR, Types.NCHAR, Types.NVARCHAR).contains(columnsRow.getInt("DATA_TYPE"))) {
            // For example, a VARCHAR column of size 40 gives "VARCHAR(40)".
            return typeName + "(" + columnsRow.getInt("COLUMN_SIZE") + ")";
        }
        return typeName;
    }
}
