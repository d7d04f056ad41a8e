package com.torneno.datasources.parsers;

import com.torneno.rdbms.datasource.parser.SqlParserDialect;

import java.util.regex.Pattern;

import liquibase.util.StringUtil;

/**
 * Base class for dialects where a line holding only "/" ends statements.
 */
public abstract class OracleEolHandlingParserDialect implements SqlParserDialect {

    private static final String END_LINE_DELIMITER = "/";
    /**
     * MULTILINE makes ^ and $ match at line boundaries, so the slash must stand alone. "/ " with
     * trailing space does not match.
     */
    private static final Pattern DELIMITER_PATTERN = Pattern.compile("^" + END_LINE_DELIMITER + "$", Pattern.MULTILINE);

    @Override
    public String[] processSqlScript(String multiLineSQL) {
        if (DELIMITER_PATTERN
                .matcher(multiLineSQL)
                .find()) {
            // A slash on a line of its own terminates statements, so it is used as the delimiter.
            return StringUtil.processMultiLineSQL(multiLineSQL, true, true, END_LINE_DELIMITER);
        } else {
            // With no such line, falls back to default statement splitting.
            return StringUtil.processMultiLineSQL(multiLineSQL, true, true, null);
        }
    }
}
