/*
 * Oracle dialect that inherits statement splitting, which switches to a slash-on-its-own-line
 * delimiter, and builds DDL and insert fragments as strings. The bulk helpers take lists of names,
 * rows or rename maps and return an empty string for null or empty input. They indent clauses by
 * four spaces per level and place separators only between items, never after the last. Column
 * renames delegate each entry to buildRenameColumnString, which advances the loop's shared
 * iterator itself, so each loop pass consumes exactly one entry.
 */
package com.torneno.datasources.parsers;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceErrorCode;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;
import com.torneno.rdbms.hb.dialect.AppianOracleDialect;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dialect for Oracle Databases
 */
public final class OracleParserDialect extends OracleEolHandlingParserDialect {

    private static OracleParserDialect SINGLETON;

    private static final String LIST_OF_IDS_START_CHAR = "(";
    private static final String LIST_OF_IDS_END_CHAR = ")";

    /**
     * Appended after the table's sequence name so that each inserted row takes its ID from that
     * sequence.
     */
    static final String SEQUENCE_NEXTVAL = ".NEXTVAL";

    private static final String TO = "to ";

    private static final String DROP = "drop ";

    private static final String RENAME_COLUMN = "rename column ";

    private static final String BASIC_INFO_COMMENT_B_ORACLE = "sysrule.rtd_ff_codelessDataModeling.generateDdlReaction.basicInfoCommentBOracle";

    private OracleParserDialect() {
    }

    public static OracleParserDialect getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new OracleParserDialect();
        }

        return SINGLETON;
    }

    @Override
    public Set<DatabaseType> getSupportedTypes() {
        return ImmutableSet.of(DatabaseType.ORACLE);
    }

    @Override
    public boolean isDefaultParser() {
        return false;
    }

    /**
     * Produces a single parenthesised drop clause by reusing getBulkSqlScript. Example: [A, B] at
     * level 1 gives four spaces, drop, then the escaped A and B inside parentheses separated by a
     * comma and a space.
     */
    public String getBulkColumnDropScript(List<String> columnsToDrop, int indentationLevel) {
        return this.getBulkSqlScript(DROP, indentationLevel, columnsToDrop);
    }

    @Override
    public String getBulkColumnInsertScript(
            List<List<String>> rowValues,
            int indentationLevel,
            List<String> columnNames,
            String tableName)
            throws DataSourceHelperException {
        // An empty row list or an empty column list yields no script at all. An empty row inside a
        // non-empty list is instead an error, thrown below.
        if (rowValues == null || rowValues.isEmpty() || columnNames == null || columnNames.isEmpty()) {
            return "";
        }

        final StringBuilder script = new StringBuilder();
        Iterator<List<String>> identifierItr = rowValues.iterator();
        while (identifierItr.hasNext()) {
            List<String> identifier = identifierItr.next();

            if (identifier == null || identifier.isEmpty()) {
                throw new DataSourceHelperException(DataSourceErrorCode.FAILED_TO_GENERATE_INSERT_SQL, "Null or empty values provided to sql script generation");
            }

            // Each row becomes insert into T(ID, c1, c2) values(<sequence of T>.NEXTVAL, v1, v2).
            // ID is always the first column. Table name, column names and values are joined in as
            // given, without escaping, so each value must already be SQL literal text.
            script.append(Strings.repeat("    ", indentationLevel))
                    .append("insert into ")
                    .append(tableName)
                    .append(LIST_OF_IDS_START_CHAR)
                    .append("ID")
                    .append(", ")
                    .append(String.join(", ", columnNames))
                    .append(LIST_OF_IDS_END_CHAR)
                    .append(" ")
                    .append("values")
                    .append(LIST_OF_IDS_START_CHAR)
                    .append(AppianOracleDialect.TableNameSequenceGenerator.getTableSequenceName(tableName))
                    .append(SEQUENCE_NEXTVAL)
                    .append(", ")
                    .append(String.join(", ", identifier))
                    .append(LIST_OF_IDS_END_CHAR);

            if (identifierItr.hasNext()) {
                // Rows are joined by a semicolon and a newline, with no terminator after the last
                // row.
                script.append(";").append('\n');
            }
        }

        return script.toString();
    }

    public String getBulkColumnRenameScript(List<Map<String, String>> columnsToRename, int indentationLevel, String tableName) throws DataSourceHelperException {
        if (columnsToRename == null || columnsToRename.isEmpty()) {
            return "";
        }

        // The alter table line always has four spaces regardless of indentationLevel, and it is
        // repeated for every rename, giving one statement per column.
        final String ALTER_TABLE_STRING = "    alter table " + escapeIdentifier(tableName) + "\n";
        final StringBuilder script = new StringBuilder();

        Iterator<Map<String, String>> identifierItr = columnsToRename.iterator();
        while (identifierItr.hasNext()) {
            script.append(ALTER_TABLE_STRING);
            // buildRenameColumnString calls next() itself, so this loop must not advance the
            // iterator; the hasNext check after it then tests whether another entry remains.
            buildRenameColumnString(indentationLevel, script, identifierItr);
            if (identifierItr.hasNext()) {
                script.append(getStatementDelimiter()).append("\n");
            }

        }

        return script.toString();
    }

    private void buildRenameColumnString(int indentationLevel, StringBuilder script, Iterator<Map<String, String>> identifierItr)
            throws DataSourceHelperException {
        // Each map needs non-empty oldColumnName, newColumnName and databaseDatatype values, or
        // the whole script fails. A missing key reads as null and is rejected the same way.
        // databaseDatatype is only checked, not written.
        final Map<String, String> identifier = identifierItr.next();
        final String oldColName = identifier.get("oldColumnName");
        final String newColName = identifier.get("newColumnName");
        final String databaseDatatype = identifier.get("databaseDatatype");

        if (Strings.isNullOrEmpty(oldColName) || Strings.isNullOrEmpty(newColName) || Strings.isNullOrEmpty(databaseDatatype)) {
            throw new DataSourceHelperException(DataSourceErrorCode.FAILED_TO_GENERATE_RENAME_SQL, "Null or empty values provided to sql script generation");
        }

        // Example: old A and new B at level 2 give eight spaces, rename column, escaped A, a
        // space, to, escaped B.
        script.append(Strings.repeat("    ", indentationLevel))
                .append(RENAME_COLUMN)
                .append(escapeIdentifier(oldColName))
                .append(" ")
                .append(TO)
                .append(escapeIdentifier(newColName))
        ;
    }

    /**
     * Builds one clause with all identifiers escaped inside parentheses. The keyword is followed
     * directly by the opening parenthesis, so it must carry its own trailing space, as DROP does.
     */
    public String getBulkSqlScript(String keyword, int indentationLevel, List<String> identifiers) {
        if (identifiers == null || identifiers.isEmpty()) {
            return "";
        }
        StringBuilder script = new StringBuilder();

        script.append(Strings.repeat("    ", indentationLevel)).append(keyword).append(LIST_OF_IDS_START_CHAR);

        Iterator<String> identifierItr = identifiers.iterator();
        while (identifierItr.hasNext()) {
            String identifier = identifierItr.next();

            script.append(escapeIdentifier(identifier));

            if (identifierItr.hasNext()) {
                script.append(",").append(" ");
            }
        }

        script.append(LIST_OF_IDS_END_CHAR);

        return script.toString();
    }


    public String getBulkConstraintDropScript(List<String> constraintNamesToDrop, int indentationLevel) {
        if (constraintNamesToDrop == null || constraintNamesToDrop.isEmpty()) {
            return "";
        }

        StringBuilder script = new StringBuilder();

        Iterator<String> identifierItr = constraintNamesToDrop.iterator();
        while (identifierItr.hasNext()) {
            // Unlike the parenthesised drop, each constraint gets its own indented drop constraint
            // line. Lines are joined by a newline only, with no comma or terminator.
            script.append(Strings.repeat("    ", indentationLevel))
                    .append("drop constraint ");

            String identifier = identifierItr.next();

            script.append(escapeIdentifier(identifier));

            if (identifierItr.hasNext()) {
                script.append("\n");
            }
        }

        return script.toString();
    }


    /**
     * Builds one foreign-key constraint of an add list: the first constraint opens add ( and the
     * last closes the parenthesis. A lone constraint therefore needs both flags true, giving add
     * (constraint C ... references T (ID)). The Boolean flags are unboxed, so they must not be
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
            script.append("add ")
                    .append("(");
        }

        // The constraint name is written as given, while the column and table names are escaped;
        // the second and third lines repeat the same indentation.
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

        if (isLastConstraint) {
            script.append(")");
        }

        return script.toString();
    }

    public String getDdlDocumentGenerationResultNewLine() {
        return "\n";
    }

    public String getResourceForInfoComment() {
        return BASIC_INFO_COMMENT_B_ORACLE;
    }
}
