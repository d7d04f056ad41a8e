/*
 * SQL Server dialect that splits scripts on GO batch lines when any are present, wraps identifiers
 * in brackets, and builds rename, keyword-list and foreign-key fragments. Column renames are
 * emitted as sp_rename calls rather than alter table statements. The constraint builder opens with
 * add but never wraps constraints in parentheses. Each bulk helper returns an empty string for
 * null or empty input and puts separators only between items.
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
import java.util.regex.Pattern;

import liquibase.util.StringUtil;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * A dialect for SQL Server Databases
 */
public final class SqlServerParserDialect implements SqlParserDialect {

    private static final String END_LINE_DELIMITER = "GO";
    /**
     * Matches GO only when it is the whole line, in any letter case, so a GO inside a statement or
     * followed by spaces does not switch the splitter.
     */
    private static final Pattern DELIMITER_PATTERN = Pattern.compile("^" + END_LINE_DELIMITER + "$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    private static final String SQLSERVER_LITERAL_START_CHAR = "[";
    private static final String SQLSERVER_LITERAL_END_CHAR = "]";
    /**
     * A lone closing bracket is a literal in Java regex, so this pattern matches each ] without
     * further escaping.
     */
    private static final Pattern ESCAPE_END_PATTERN = Pattern.compile(SQLSERVER_LITERAL_END_CHAR);

    private static final String SP_RENAME = "sp_rename ";
    private static final String COLUMN = "column";

    private static SqlServerParserDialect SINGLETON;

    private SqlServerParserDialect() {
    }

    public static SqlServerParserDialect getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new SqlServerParserDialect();
        }

        return SINGLETON;
    }

    @Override
    public Set<DatabaseType> getSupportedTypes() {
        return ImmutableSet.of(DatabaseType.SQLSERVER);
    }

    @Override
    public boolean isDefaultParser() {
        return false;
    }

    @Override
    public String escapeIdentifier(String identifier) {
        // Inside brackets only the closing bracket is doubled; an opening bracket stands for itself.
        final String escapedForEndChar = ESCAPE_END_PATTERN.matcher(identifier)
                .replaceAll(SQLSERVER_LITERAL_END_CHAR + SQLSERVER_LITERAL_END_CHAR);
        // Example: ab]c becomes [ab]]c].
        return SQLSERVER_LITERAL_START_CHAR + escapedForEndChar + SQLSERVER_LITERAL_END_CHAR;
    }

    @Override
    public String[] processSqlScript(String multiLineSQL) {
        if (DELIMITER_PATTERN
                .matcher(multiLineSQL)
                .find()) {
            // A GO on a line of its own separates batches, so it is used as the delimiter.
            return StringUtil.processMultiLineSQL(multiLineSQL, true, true, SqlServerParserDialect.END_LINE_DELIMITER);
        } else {
            // Without a GO line, Liquibase's default separators apply.
            return StringUtil.processMultiLineSQL(multiLineSQL, true, true, null);
        }
    }

    /**
     * Each entry becomes an sp_rename call. Its first argument is the escaped table and old column
     * joined by a dot inside single quotes, followed by the escaped new name and the bracketed
     * word column.
     */
    public String getBulkColumnRenameScript(List<Map<String, String>> columnsToRename, int indentationLevel, String tableName) throws DataSourceHelperException {
        if (columnsToRename == null || columnsToRename.isEmpty()) {
            return "";
        }

        StringBuilder script = new StringBuilder();

        Iterator<Map<String, String>> identifierItr = columnsToRename.iterator();
        while (identifierItr.hasNext()) {
            final Map<String, String> identifier = identifierItr.next();
            final String oldColName = identifier.get("oldColumnName");
            final String newColName = identifier.get("newColumnName");
            final String databaseDatatype = identifier.get("databaseDatatype");

            if (Strings.isNullOrEmpty(oldColName) || Strings.isNullOrEmpty(newColName) || Strings.isNullOrEmpty(databaseDatatype)) {
                throw new DataSourceHelperException(DataSourceErrorCode.FAILED_TO_GENERATE_RENAME_SQL, "Null or empty values provided to sql script generation");
            }

            // Indentation is one level shallower than requested and floored at zero: level 0 or 1
            // gives no indent, and level 3 gives eight spaces.
            script.append(Strings.repeat("    ", Math.max(indentationLevel - 1, 0)))
                    .append(SP_RENAME)
                    .append(String.format("'%s'", StringEscapeUtils.escapeSql(escapeIdentifier(tableName) + "." + escapeIdentifier(oldColName))))
                    .append(getClauseDelimiter())
                    .append(" ")
                    .append(escapeIdentifier(newColName))
                    .append(getClauseDelimiter())
                    .append(" ")
                    .append(escapeIdentifier(COLUMN))
            ;

            if (identifierItr.hasNext()) {
                // Calls are joined by the statement delimiter and a newline, with none after the
                // last.
                script.append(getStatementDelimiter()).append('\n');
            }
        }

        return script.toString();
    }

    /**
     * Unlike the Oracle builder, the keyword is followed directly by the escaped names, with no
     * parentheses. The keyword therefore needs its own trailing space: drop column followed by [a,
     * b] gives drop column [a], [b].
     */
    public String getBulkSqlScript(String keyword, int indentationLevel, List<String> identifiers) {
        if (identifiers == null || identifiers.isEmpty()) {
            return "";
        }
        final StringBuilder script = new StringBuilder();

        script.append(Strings.repeat("    ", indentationLevel)).append(keyword);

        Iterator<String> identifierItr = identifiers.iterator();
        while (identifierItr.hasNext()) {
            String identifier = identifierItr.next();

            script.append(escapeIdentifier(identifier));

            if (identifierItr.hasNext()) {
                script.append(",").append(" ");
            }
        }

        return script.toString();
    }

    /**
     * Only the first constraint starts with add, and no parentheses open or close around the list,
     * unlike the Oracle builder. The Boolean flags are unboxed, so isFirstConstraint must not be
     * null.
     */
    public String getAddConstraintString(String indentation, String constraint, String baseColName, String targetTableName, String targetColName, Boolean isFirstConstraint, Boolean isLastConstraint) {
        /**
         * The below generates the code for SQL as broken down:
         *      constraint Contact_Discount
         *          foreign key (Discount_FK)
         *          references Discount (ID)
         */
        final StringBuilder script = new StringBuilder();
        script.append(indentation);
        if (isFirstConstraint) {
            script.append("add ");
        }

        script.append("constraint ")
                .append(constraint)
                .append('\n')
                .append(indentation)
                .append("foreign key ")
                .append("(")
                .append(escapeIdentifier(baseColName))
                .append(")")
                .append('\n')
                .append(indentation)
                .append("references ")
                .append(escapeIdentifier(targetTableName))
                .append(" ")
                .append("(")
                .append(escapeIdentifier(targetColName))
                .append(")");

        return script.toString();
    }
}
