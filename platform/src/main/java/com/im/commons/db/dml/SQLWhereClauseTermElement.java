/*
 * Declares a comparison of two columns and the operators such a comparison may use.
 */
package com.im.commons.db.dml;

/**
 * A comparison of two columns.
 */
public interface SQLWhereClauseTermElement extends SQLWhereClauseElement {

    /** Comparison operators. */
    enum SQL_OPERATORS {
        EQUALS("=");

        /**
         * Text written between the two column references.
         */
        private final String symbol;

        SQL_OPERATORS(String symbol) {
            this.symbol = symbol;
        }

        public String getSymbol() {
            return symbol;
        }
    }
}
