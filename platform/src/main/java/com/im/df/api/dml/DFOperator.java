package com.im.df.api.dml;

/**
 * An operator of a query expression; the instances are the constants of {@link Operators}.
 */
public interface DFOperator {

    /**
     * The symbol or words of the operator, for example "=" or "CONTAINS"; comparison operators
     * give their SQL symbol.
     */
    String getDisplayName();

    /**
     * The operator as written between its operands, for example "AND" or "OR".
     */
    String getDisplayNameInExpression();
}
