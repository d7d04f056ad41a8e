/*
 * Checks the SQL and settings that the MariaDB, PostgreSQL, Oracle, SQL Server and MySQL helpers
 * return: a select that reads no rows, Hibernate properties and name and scale limits, and SQL for
 * listing constraints or dropping unique ones. Each test makes new helpers, shares no state and
 * compares exact strings, so any change of spacing or case in a helper's SQL breaks it.
 */
package com.torneno.datasources.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.rdbms.datasource.helper.DataSourceVendorHelper;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The SQL and settings that each vendor's helper gives.
 */
class DataSourceVendorHelpersTest {
    /**
     * Key read back from the returned Properties: MySQL and SQL Server must give RECREATE_QUIETLY,
     * while PostgreSQL must give no entry at all.
     */
    private static final String UNIQUE_STRATEGY = "hibernate.schema_update.unique_constraint_strategy";

    @Test
    void selectsNoRowOfTable() {
        // The table name is passed already quoted and is inserted as is, so the single quote
        // inside the backticks stays unescaped.
        assertEquals("select * from `o't` limit 0;", new MariaDbDataSourceVendorHelper().getSelectTableStatement("`o't`"));
        assertEquals("select * from \"t\" limit 0;", new PostgreSqlDataSourceVendorHelper().getSelectTableStatement("\"t\""));
        // Oracle limits rows with rownum and, unlike the other three, has no trailing semicolon.
        assertEquals("select * from \"T\" WHERE rownum <= 0", new OracleDataSourceVendorHelper().getSelectTableStatement("\"T\""));
        // SQL Server needs an order by before offset and fetch, so order by (select null) meets
        // that without sorting by any column.
        assertEquals("select * from [t] order by (select null) offset 0 rows fetch first 1 rows only;",
                new SqlServerDataSourceVendorHelper().getSelectTableStatement("[t]"));
    }

    @Test
    void givesHibernateProperties() {
        Properties mySql = new MySqlDataSourceVendorHelper().getProperties(64);
        // The name-length argument is stored as its decimal string.
        assertEquals("64", mySql.getProperty(DataSourceVendorHelper.MAX_SQL_NAME_LENGTH_PROPERTY));
        assertEquals("RECREATE_QUIETLY", mySql.getProperty(UNIQUE_STRATEGY));
        assertEquals("RECREATE_QUIETLY", new SqlServerDataSourceVendorHelper().getProperties(128).getProperty(UNIQUE_STRATEGY));
        assertNull(new PostgreSqlDataSourceVendorHelper().getProperties(63).getProperty(UNIQUE_STRATEGY));
        // Oracle's usable name length is four below the given maximum: 30 gives 26.
        assertEquals(26, new OracleDataSourceVendorHelper().getMaxUsableSqlNameLength(30));
        // For MySQL a scale of 0 maps to 6, while a scale of 3 passes through unchanged.
        assertEquals(6, new MySqlDataSourceVendorHelper().getDateTimeScale(0));
        assertEquals(3, new MySqlDataSourceVendorHelper().getDateTimeScale(3));
    }

    @Test
    void writesConstraintStatements() {
        // Oracle lists names from user_constraints under the alias CONSTRAINT_NAME, while
        // PostgreSQL and MariaDB return null for their statements here.
        assertEquals("SELECT constraint_name as CONSTRAINT_NAME from user_constraints",
                new OracleDataSourceVendorHelper().getAllConstraintsStatement());
        assertNull(new PostgreSqlDataSourceVendorHelper().getAllConstraintsStatement());
        assertNull(new MariaDbDataSourceVendorHelper().getDropUniqueConstraintsFromColumnSqlStatement("t", List.of("a")));
        // SQL Server builds one alter table and drop constraint text pair per unique constraint on
        // the given columns; in the literals, single quotes are doubled ('o''t', 'b''c') and
        // columns are joined with ", ".
        assertEquals("select ('alter table [' + ccu.table_name + ']') as ALT_TABLE, ('drop constraint [' + ccu.constraint_name + '];') as DROP_CON \n"
                        + "from information_schema.constraint_column_usage as ccu\n"
                        + "inner join information_schema.table_constraints as tc\n"
                        + "on tc.constraint_name  = ccu.constraint_name\n"
                        + "where ccu.table_name = 'o''t' and ccu.column_name in ('a', 'b''c') and tc.CONSTRAINT_TYPE = 'UNIQUE'\n",
                new SqlServerDataSourceVendorHelper().getDropUniqueConstraintsFromColumnSqlStatement("o't", List.of("a", "b'c")));
    }
}
