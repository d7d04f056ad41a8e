/*
 * Binds the DB2 database type to one lazily created dialect instance. The instance inherits its
 * parent's slash-line statement splitting, reports itself as not the default parser, and supplies
 * a single space as its clause delimiter.
 */
package com.torneno.datasources.parsers;

import com.torneno.rdbms.datasource.DatabaseType;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public final class DB2ParserDialect extends OracleEolHandlingParserDialect {

    private static DB2ParserDialect SINGLETON;

    private DB2ParserDialect() {
    }

    public static DB2ParserDialect getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new DB2ParserDialect();
        }

        return SINGLETON;
    }

    @Override
    public Set<DatabaseType> getSupportedTypes() {
        return ImmutableSet.of(DatabaseType.DB2);
    }

    @Override
    public boolean isDefaultParser() {
        return false;
    }

    @Override
    public String getClauseDelimiter() {
        return " ";
    }
}
