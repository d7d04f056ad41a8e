/*
 * Splits MySQL and MariaDB scripts whose statement terminator may be changed by DELIMITER lines,
 * and for MySQL also builds multi-line drop-foreign-key scripts. processSqlScript strips comments,
 * then for each DELIMITER line hands the text before it to normalizeOrParseSql with the terminator
 * then in force, and switches to the terminator that line names. The two constants share all
 * splitting logic and differ only in the database types they report and in the MySQL constraint
 * builder.
 */
package com.torneno.datasources.parsers;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.parser.SqlParserDialect;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import liquibase.util.StringUtil;

/**
 * Parser for MySQL and MariaDB
 */
public enum MySQLCompatibleParserDialect implements SqlParserDialect {

    MYSQL {
        // Emits one indented drop foreign key clause per escaped name, joining consecutive clauses
        // with the trimmed clause delimiter and a newline, with nothing after the last. Null or
        // empty input gives an empty string. Example: [a, b] at level 1 gives two lines, each
        // starting with four spaces.
        public String getBulkConstraintDropScript(List<String> constraintNamesToDrop, int indentationLevel) {
            if (constraintNamesToDrop == null || constraintNamesToDrop.isEmpty()) {
                return "";
            }

            StringBuilder script = new StringBuilder();

            Iterator<String> identifierItr = constraintNamesToDrop.iterator();
            while (identifierItr.hasNext()) {
                String identifier = identifierItr.next();

                script.append(Strings.repeat("    ", indentationLevel))
                        .append(DROP_FOREIGN_KEY)
                        .append(escapeIdentifier(identifier));

                if (identifierItr.hasNext()) {
                    script.append(getClauseDelimiter().trim()).append('\n');
                }
            }

            return script.toString();
        }

        @Override
        public Set<DatabaseType> getSupportedTypes() {
            return ImmutableSet.of(DatabaseType.MYSQL, DatabaseType.AURORA_MYSQL);
        }
    },
    MARIADB {
        @Override
        public Set<DatabaseType> getSupportedTypes() {
            return ImmutableSet.of(DatabaseType.MARIADB);
        }
    };

    private static final String DELIMITER = "DELIMITER";

    /**
     * Matches the keyword in any letter case, then one whitespace character and the rest of that
     * line. Since '.' stops at a line break, only the new terminator is captured.
     */
    private static final Pattern DELIMITER_PATTERN = Pattern.compile("DELIMITER\\s.+", Pattern.CASE_INSENSITIVE);

    /**
     * Keyword length plus the one whitespace character, so a substring from this index skips the
     * DELIMITER prefix of a matched line.
     */
    private static final int MYSQL_DELIMITER_LENGTH = DELIMITER.length() + 1;

    /**
     * MySQL uses the backtick `` ` `` for escaping identifiers, such as schemas, tables, columns, etc.
     */
    private static final String MYSQL_ESCAPE_CHAR = "`";

    public String identifierEscapeCharacter() {
        return MYSQL_ESCAPE_CHAR;
    }

    private static final String DROP_FOREIGN_KEY = "drop foreign key ";
    private static final String DROP_INDEX = "drop index ";

    @Override
    public String[] processSqlScript(String multiLineSQL) throws SQLException {

        String processedSQL = StringUtil.stripComments(multiLineSQL);
        Matcher m = DELIMITER_PATTERN.matcher(processedSQL);
        LinkedList<String> sqlList = new LinkedList<>();
        int lastMatch = 0;
        String realDelimiter = ";";

        while (m.find()) {
            // The block before this DELIMITER line is split with the terminator that was in force
            // for it, so this call must run before the terminator is replaced below.
            normalizeOrParseSql(processedSQL.substring(lastMatch, m.start()).trim(), sqlList, realDelimiter);
            // After processing previous delimiter block of SQL, we set the new delimiter
            String sqlDelimiter = m.group().trim();
            realDelimiter = getDelimiterRegex(sqlDelimiter);
            lastMatch = m.end();
        }

        String sqlText = processedSQL.substring(lastMatch).trim();
        // Text after the last DELIMITER line, or the whole script when there is none, is split
        // only if it is not blank.
        if (!sqlText.isEmpty()) {
            normalizeOrParseSql(sqlText, sqlList, realDelimiter);
        }

        return sqlList.toArray(new String[sqlList.size()]);
    }

    private String getDelimiterRegex(final String script) throws SQLException {
        // Example: a match of DELIMITER $$ leaves $$, which is returned regex-quoted so that its
        // symbols split literally.
        final String delimiterSign = script.substring(MYSQL_DELIMITER_LENGTH).trim();
        if (delimiterSign.indexOf('\\') > -1) {
            throw new SQLException("The delimiter cannot be set to a string containing the backslash: " + delimiterSign);
        }
        return Pattern.quote(delimiterSign);
    }

    void normalizeOrParseSql(String sqlText, LinkedList<String> sqlList, String realDelimiter) {
        if (!Strings.isNullOrEmpty(sqlText)) {
            List<String> statements;
            /**
             * Semi-colons are the de-facto separator for MySQL scripts, thus we assume these exist when the default Statement delimiter is set.
             * {@link liquibase.util.StringUtil#processMultiLineSQL}
             */
            if (realDelimiter.equals(";")) {
                // Liquibase splits the default semicolon case; its comment stripping is off
                // because processSqlScript already removed comments.
                statements = Arrays.asList(StringUtil.processMultiLineSQL(sqlText, false, true, null));
            } else {
                // A custom terminator splits on its quoted regex and drops blank pieces, such as
                // whitespace left after the last terminator; the pieces that are kept are not
                // trimmed.
                statements = Stream.of(sqlText.split(realDelimiter))
                        .filter(stmt -> StringUtil.trimToNull(stmt) != null)
                        .collect(Collectors.toList());
            }
            sqlList.addAll(statements);
        }
    }

    MySQLCompatibleParserDialect() {
    }

    @Override
    public boolean isDefaultParser() {
        return false;
    }
}
