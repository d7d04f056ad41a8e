package com.torneno.rdbms.hb.dialect;

/**
 * Oracle's naming rules: each table has a sequence named after it, with a suffix.
 */
public final class AppianOracleDialect {
    private static final String SEQUENCE_SUFFIX = "_SEQ";

    private AppianOracleDialect() {
    }

    /**
     * The longest table name whose sequence name still fits in the database's longest name.
     */
    public static int getMaxUsableSqlNameLength(int maxSqlNameLength) {
        return maxSqlNameLength - SEQUENCE_SUFFIX.length();
    }

    public static final class TableNameSequenceGenerator {

        private TableNameSequenceGenerator() {
        }

        public static String getTableSequenceName(String tableName) {
            return tableName + SEQUENCE_SUFFIX;
        }
    }
}
