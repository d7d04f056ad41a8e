/*
 * Fallback dialect that reports an empty set of database types and flags itself as the default
 * parser. It splits scripts by handing the whole text to Liquibase, which strips comments and
 * separates statements.
 */
package com.torneno.datasources.parsers;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.parser.SqlParserDialect;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import liquibase.util.StringUtil;

public final class GenericSqlParserDialect implements SqlParserDialect {

    private static GenericSqlParserDialect SINGLETON;

    private GenericSqlParserDialect() {
    }

    public static GenericSqlParserDialect getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new GenericSqlParserDialect();
        }

        return SINGLETON;
    }

    @Override
    public Set<DatabaseType> getSupportedTypes() {
        // This ParserDialect is the default. Thus, no DatabaseTypes map to this dialect, by design.
        return ImmutableSet.of();
    }

    @Override
    public boolean isDefaultParser() {
        return true;
    }

    @Override
    public String[] processSqlScript(String multiLineSQL) {
        // A null end delimiter leaves Liquibase's built-in statement separators in force.
        return StringUtil.processMultiLineSQL(multiLineSQL, true, true, null);
    }

}
