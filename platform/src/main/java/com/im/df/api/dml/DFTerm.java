package com.im.df.api.dml;

/**
 * One node of a query expression: a field, a value, a count of related rows or an expression.
 */
public interface DFTerm {

    /**
     * Calls the visitor method that matches the kind of this term.
     */
    void accept(DFTermVisitor visitor);
}
