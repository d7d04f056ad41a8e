/*
 * PostgreSQL dialect that splits scripts with Liquibase's standard splitter and generates insert
 * and column-rename SQL. Inserts reuse the interface's default builder after escaping the column
 * names. Renames emit one alter table statement per column, each filled in by
 * buildRenameColumnString, which pulls the next entry from the iterator that the loop shares with
 * it.
 */
package com.torneno.datasources.parsers;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceErrorCode;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;
import com.torneno.rdbms.datasource.parser.SqlParserDialect;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.util.StringUtil;

/**
 * A dialect for PostgreSQL Databases
 */
public final class PostgresParserDialect implements SqlParserDialect {

    private static PostgresParserDialect SINGLETON;

    private static final String TO = "to ";

    private static final String RENAME_COLUMN = "rename column ";

    private PostgresParserDialect() {}

    public static PostgresParserDialect getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new PostgresParserDialect();
        }
        return SINGLETON;
    }

    @Override
    public Set<DatabaseType> getSupportedTypes() {
        return ImmutableSet.of(DatabaseType.POSTGRESQL);
    }

    @Override
    public boolean isDefaultParser() {
        return false;
    }

    @Override
    public String[] processSqlScript(String multiLineSQL) {
        return StringUtil.processMultiLineSQL(multiLineSQL, true, true, null);
    }

    /**
     * Escapes the column names before building the insert script.
     */
    @Override
    public String getBulkColumnInsertScript(List<List<String>> rowValues, int indentationLevel, List<String> columnNames, String tableName)
            throws DataSourceHelperException {
        // columnNames is streamed before delegating, so it must not be null here; only the column
        // names are escaped, while the table name and row values pass through unchanged.
        final List<String> escapedColumnNames = columnNames.stream().map(this::escapeIdentifier).collect(Collectors.toList());
        return SqlParserDialect.super.getBulkColumnInsertScript(rowValues, indentationLevel, escapedColumnNames, tableName);
    }

    public String getBulkColumnRenameScript(List<Map<String, String>> columnsToRename, int indentationLevel, String tableName) throws DataSourceHelperException {
        if (columnsToRename == null || columnsToRename.isEmpty()) {
            return "";
        }

        // The alter table line always has four spaces; indentationLevel applies only to the rename
        // clause below it.
        final String ALTER_TABLE_STRING = "    alter table " + escapeIdentifier(tableName) + "\n";
        final StringBuilder script = new StringBuilder();

        Iterator<Map<String, String>> identifierItr = columnsToRename.iterator();
        while (identifierItr.hasNext()) {
            script.append(ALTER_TABLE_STRING);
            // The helper advances the iterator, so each pass consumes one map. The following
            // hasNext decides whether a statement delimiter and newline are added, which leaves
            // none after the final rename.
            buildRenameColumnString(indentationLevel, script, identifierItr);
            if (identifierItr.hasNext()) {
                script.append(getStatementDelimiter()).append("\n");
            }
        }

        return script.toString();
    }

    private void buildRenameColumnString(int indentationLevel, StringBuilder script, Iterator<Map<String, String>> identifierItr)
            throws DataSourceHelperException {
        // An entry that is null or blank in any of the three keys aborts generation with
        // FAILED_TO_GENERATE_RENAME_SQL; databaseDatatype is checked but not written.
        final Map<String, String> identifier = identifierItr.next();
        final String oldColName = identifier.get("oldColumnName");
        final String newColName = identifier.get("newColumnName");
        final String databaseDatatype = identifier.get("databaseDatatype");

        if (Strings.isNullOrEmpty(oldColName) || Strings.isNullOrEmpty(newColName) || Strings.isNullOrEmpty(databaseDatatype)) {
            throw new DataSourceHelperException(DataSourceErrorCode.FAILED_TO_GENERATE_RENAME_SQL, "Null or empty values provided to sql script generation");
        }

        // Example: oldColumnName a and newColumnName b at level 1 give four spaces, rename column,
        // escaped a, a space, to, escaped b.
        script.append(Strings.repeat("    ", indentationLevel))
                .append(RENAME_COLUMN)
                .append(escapeIdentifier(oldColName))
                .append(" ")
                .append(TO)
                .append(escapeIdentifier(newColName))
        ;
    }

}
