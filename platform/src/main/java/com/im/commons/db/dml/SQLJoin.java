package com.im.commons.db.dml;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * How a table of a table set is reached from the primary table: a chain of equi-join paths.
 */
public final class SQLJoin implements Serializable {

    /** The primary table itself. */
    public static final SQLJoin NO_JOIN = new SQLJoin(Collections.<Path>emptyList());

    /** One join step: column i of table 1 equals column i of table 2. */
    public static final class Path implements Serializable {

        /**
         * Paired by index with table2Columns, so both lists must be the same length. The statement
         * reads column i from each.
         */
        private final List<TableColumn> table1Columns;
        private final List<TableColumn> table2Columns;

        public Path(List<TableColumn> table1Columns, List<TableColumn> table2Columns) {
            // Immutable copies; Guava's copyOf rejects null elements.
            this.table1Columns = ImmutableList.copyOf(table1Columns);
            this.table2Columns = ImmutableList.copyOf(table2Columns);
        }

        public List<TableColumn> getTable1Columns() {
            return table1Columns;
        }

        public List<TableColumn> getTable2Columns() {
            return table2Columns;
        }
    }

    /**
     * Empty for NO_JOIN, which then adds no tables or conditions.
     */
    private final List<Path> paths;

    public SQLJoin(List<Path> paths) {
        this.paths = ImmutableList.copyOf(paths);
    }

    public List<Path> getPaths() {
        return paths;
    }
}
