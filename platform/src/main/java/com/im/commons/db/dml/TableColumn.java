package com.im.commons.db.dml;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Locale;

/**
 * A column of a table in a statement, with its JDBC type ({@link java.sql.Types}). Columns
 * compare by table and name (ignoring case), not by type.
 */
public final class TableColumn implements Serializable {

    private final TableDefinition table;
    private final String column;
    private final int jdbcType;

    public TableColumn(TableDefinition table, String column, int jdbcType) {
        this.table = Preconditions.checkNotNull(table, "table");
        this.column = Preconditions.checkNotNull(column, "column");
        // The type is not part of equality; it only decides how literals for this column are
        // written.
        this.jdbcType = jdbcType;
    }

    public TableDefinition getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    @Override
    public boolean equals(Object obj) {
        // Same table, and a column name that differs at most in case; the JDBC type is ignored.
        return obj instanceof TableColumn c && table.equals(c.table) && column.equalsIgnoreCase(c.column);
    }

    @Override
    public int hashCode() {
        // Upper-cased with Locale.ROOT, so names differing only in case hash alike, as equals
        // requires.
        return 31 * table.hashCode() + column.toUpperCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return table + "." + column;
    }
}
