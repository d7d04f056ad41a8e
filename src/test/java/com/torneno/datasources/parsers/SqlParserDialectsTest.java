/*
 * Checks how each SQL dialect splits a script into statements, quotes identifiers, and writes bulk
 * insert, constraint, column drop and rename scripts, including the indent set by a level argument
 * and the error codes raised for bad input. Dialects come from getInstance or from the MYSQL and
 * MARIADB constants. The tests share no state. One test passes a dynamic-proxy ResultSet as a
 * metadata row.
 */
package com.torneno.datasources.parsers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.helper.DataSourceErrorCode;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The SQL that each vendor's dialect splits and writes.
 */
class SqlParserDialectsTest {

    @Test
    void splitsScriptsOnEachVendorsDelimiters() throws SQLException {
        // MariaDB drops the trailing semicolon and the -- comment line; after DELIMITER $$ it
        // keeps inner semicolons until $$, keeping the space before it, and DELIMITER ; switches
        // back.
        assertArrayEquals(new String[] {"CREATE TABLE t (a INT)", "CREATE PROCEDURE p() BEGIN SELECT 1; SELECT 2; END "},
                MySQLCompatibleParserDialect.MARIADB.processSqlScript(
                        "CREATE TABLE t (a INT);\n-- note\nDELIMITER $$\nCREATE PROCEDURE p() BEGIN SELECT 1; SELECT 2; END $$\nDELIMITER ;"));
        // A DELIMITER of two backslashes makes MYSQL throw SQLException.
        assertThrows(SQLException.class, () -> MySQLCompatibleParserDialect.MYSQL.processSqlScript("DELIMITER \\\\\nSELECT 1"));
        assertArrayEquals(new String[] {"select 1", "select 2"}, PostgresParserDialect.getInstance().processSqlScript("select 1;\nselect 2;"));
        // Oracle splits on a line holding only "/", so the block keeps its inner and final
        // semicolons.
        assertArrayEquals(new String[] {"BEGIN x := 1; END;"},
                OracleParserDialect.getInstance().processSqlScript("BEGIN x := 1; END;\n/\n"));
        // SQL Server splits on GO lines and leaves semicolons inside a batch.
        assertArrayEquals(new String[] {"select 1; select 2", "select 3"},
                SqlServerParserDialect.getInstance().processSqlScript("select 1; select 2\nGO\nselect 3\nGO"));
        // DB2 splits on semicolons, and the last statement needs none.
        assertArrayEquals(new String[] {"select 1", "select 2"}, DB2ParserDialect.getInstance().processSqlScript("select 1;\nselect 2"));
    }

    @Test
    void escapesIdentifiersForEachVendor() {
        // A quote character inside the identifier is doubled: my`col gives `my``col`.
        assertEquals("`my``col`", MySQLCompatibleParserDialect.MYSQL.escapeIdentifier("my`col"));
        assertEquals("`col`", MySQLCompatibleParserDialect.MARIADB.escapeIdentifier("col"));
        assertEquals("\"my\"\"col\"", PostgresParserDialect.getInstance().escapeIdentifier("my\"col"));
        assertEquals("\"col\"", OracleParserDialect.getInstance().escapeIdentifier("col"));
        // SQL Server doubles only the closing bracket: a[b] gives [a[b]]].
        assertEquals("[a[b]]]", SqlServerParserDialect.getInstance().escapeIdentifier("a[b]"));
    }

    @Test
    void writesBulkInsertScripts() throws DataSourceHelperException {
        // Values are given already as SQL literals, quotes included, and are written as is.
        List<List<String>> rows = List.of(List.of("1", "'a'"), List.of("2", "'b'"));
        List<String> columns = List.of("num", "txt");
        // Level 1 indents each statement by four spaces; statements are joined by ";\n" with no
        // final semicolon; MariaDB leaves column names bare, whereas PostgreSQL quotes them.
        assertEquals("    insert into t(num, txt) values(1, 'a');\n    insert into t(num, txt) values(2, 'b')",
                MySQLCompatibleParserDialect.MARIADB.getBulkColumnInsertScript(rows, 1, columns, "t"));
        assertEquals("insert into t(\"num\", \"txt\") values(1, 'a');\ninsert into t(\"num\", \"txt\") values(2, 'b')",
                PostgresParserDialect.getInstance().getBulkColumnInsertScript(rows, 0, columns, "t"));
        // Oracle adds an ID column, filled from the table name plus _SEQ.NEXTVAL, before the given
        // columns.
        assertEquals("insert into t(ID, num, txt) values(t_SEQ.NEXTVAL, 1, 'a')",
                OracleParserDialect.getInstance().getBulkColumnInsertScript(rows.subList(0, 1), 0, columns, "t"));
        // No rows give an empty string.
        assertEquals("", GenericSqlParserDialect.getInstance().getBulkColumnInsertScript(List.of(), 0, columns, "t"));
        // An empty row set against two column names fails with FAILED_TO_GENERATE_INSERT_SQL.
        assertEquals(DataSourceErrorCode.FAILED_TO_GENERATE_INSERT_SQL, assertThrows(DataSourceHelperException.class,
                () -> PostgresParserDialect.getInstance().getBulkColumnInsertScript(List.of(List.of()), 0, columns, "t")).getErrorCode());
    }

    @Test
    void writesConstraintScripts() {
        List<String> names = List.of("fk_a", "fk_b");
        // MySQL writes drop foreign key and MariaDB writes drop constraint, both joined by commas;
        // Oracle joins by newline alone.
        assertEquals("    drop foreign key `fk_a`,\n    drop foreign key `fk_b`",
                MySQLCompatibleParserDialect.MYSQL.getBulkConstraintDropScript(names, 1));
        assertEquals("drop constraint `fk_a`,\ndrop constraint `fk_b`", MySQLCompatibleParserDialect.MARIADB.getBulkConstraintDropScript(names, 0));
        assertEquals("drop constraint \"fk_a\"\ndrop constraint \"fk_b\"", OracleParserDialect.getInstance().getBulkConstraintDropScript(names, 0));
        // Arguments are indent, constraint name, column, referenced table, referenced column and
        // two flags; the Oracle call passes true first and gets an add ( ... ) wrapper, while the
        // SQL Server call passes false and gets none; neither quotes the constraint name.
        assertEquals("  add (constraint fk\n  foreign key (\"B\")\n  references \"T\" (\"ID\"))",
                OracleParserDialect.getInstance().getAddConstraintString("  ", "fk", "B", "T", "ID", true, true));
        assertEquals("  constraint fk\n  foreign key ([B])\n  references [T] ([ID])",
                SqlServerParserDialect.getInstance().getAddConstraintString("  ", "fk", "B", "T", "ID", false, true));
        // Oracle drops several columns in one drop ( ... ) clause.
        assertEquals("drop (\"a\", \"b\")", OracleParserDialect.getInstance().getBulkColumnDropScript(List.of("a", "b"), 0));
        assertEquals(" ", DB2ParserDialect.getInstance().getClauseDelimiter());
    }

    @Test
    void namesColumnTypeOfVendorTypeCode() throws SQLException {
        Map<String, Object> row = Map.of("TYPE_NAME", "TIMESTAMP WITH TIME ZONE", "DATA_TYPE", -101, "COLUMN_SIZE", 13);
        // The proxy answers each ResultSet call with the row value keyed by its first argument, so
        // lookups by column label for any getter return the map's value.
        ResultSet columnsRow = (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> row.get(args[0]));
        // DATA_TYPE -101 is not a java.sql.Types constant, and the expected result is the
        // TYPE_NAME text.
        assertEquals("TIMESTAMP WITH TIME ZONE", OracleParserDialect.getInstance().getColumnDatabaseType(columnsRow, DatabaseType.ORACLE));
    }

    @Test
    void writesRenameScripts() throws DataSourceHelperException {
        List<Map<String, String>> renames = List.of(Map.of("oldColumnName", "a", "newColumnName", "b", "databaseDatatype", "int"));
        // At level 0 PostgreSQL still starts with four spaces, and the rename line gets no indent.
        assertEquals("    alter table \"t\"\nrename column \"a\" to \"b\"",
                PostgresParserDialect.getInstance().getBulkColumnRenameScript(renames, 0, "t"));
        // For SQL Server, level 2 gives four spaces, level 3 gives eight and level 0 gives none.
        assertEquals("    sp_rename '[t].[a]', [b], [column]", SqlServerParserDialect.getInstance().getBulkColumnRenameScript(renames, 2, "t"));
        assertEquals("        sp_rename '[t].[a]', [b], [column]", SqlServerParserDialect.getInstance().getBulkColumnRenameScript(renames, 3, "t"));
        // A single quote in the table name is doubled inside the sp_rename string literal.
        assertEquals("sp_rename '[o''t].[a]', [b], [column]", SqlServerParserDialect.getInstance().getBulkColumnRenameScript(renames, 0, "o't"));
        // A map with only oldColumnName fails with FAILED_TO_GENERATE_RENAME_SQL.
        assertEquals(DataSourceErrorCode.FAILED_TO_GENERATE_RENAME_SQL, assertThrows(DataSourceHelperException.class,
                () -> OracleParserDialect.getInstance().getBulkColumnRenameScript(List.of(Map.of("oldColumnName", "a")), 0, "t")).getErrorCode());
    }
}
