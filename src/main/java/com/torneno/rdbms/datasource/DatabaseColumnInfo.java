/*
 * Immutable description of one table column, filled through the nested builder. Each builder
 * setter stores one value and returns the builder for chaining, and build copies the builder's
 * current values into a new instance. Values never set stay null for the strings and zero for size
 * and scale.
 */
package com.torneno.rdbms.datasource;

/**
 * A column of a database table.
 */
public class DatabaseColumnInfo {
    private final String columnName;
    private final String columnTypeName;
    private final int columnSize;
    private final int columnScale;
    private final String foreignKeyConstraint;

    /**
     * The values are copied when build is called, so changing the builder afterwards leaves
     * instances already built unchanged.
     */
    private DatabaseColumnInfo(DatabaseColumnInfoBuilder builder) {
        this.columnName = builder.columnName;
        this.columnTypeName = builder.columnTypeName;
        this.columnSize = builder.columnSize;
        this.columnScale = builder.columnScale;
        this.foreignKeyConstraint = builder.foreignKeyConstraint;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnTypeName() {
        return columnTypeName;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public int getColumnScale() {
        return columnScale;
    }

    public String getForeignKeyConstraint() {
        return foreignKeyConstraint;
    }

    /**
     * Mutable and reusable: each call to build gives a new instance holding the values current at
     * that call.
     */
    public static class DatabaseColumnInfoBuilder {
        private String columnName;
        private String columnTypeName;
        private int columnSize;
        private int columnScale;
        private String foreignKeyConstraint;

        public DatabaseColumnInfoBuilder setColumnName(String columnName) {
            this.columnName = columnName;
            return this;
        }

        public DatabaseColumnInfoBuilder setColumnTypeName(String columnTypeName) {
            this.columnTypeName = columnTypeName;
            return this;
        }

        public DatabaseColumnInfoBuilder setColumnSize(int columnSize) {
            this.columnSize = columnSize;
            return this;
        }

        public DatabaseColumnInfoBuilder setColumnScale(int columnScale) {
            this.columnScale = columnScale;
            return this;
        }

        public DatabaseColumnInfoBuilder setForeignKeyConstraint(String foreignKeyConstraint) {
            this.foreignKeyConstraint = foreignKeyConstraint;
            return this;
        }

        public DatabaseColumnInfo build() {
            return new DatabaseColumnInfo(this);
        }
    }
}
