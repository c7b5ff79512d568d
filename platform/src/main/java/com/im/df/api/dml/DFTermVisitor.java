package com.im.df.api.dml;

/**
 * Visitor over the terms of a query expression.
 */
public interface DFTermVisitor {

    /**
     * DFTermExpression.accept does not visit its operands, so a visitor walks them itself.
     */
    void visitField(DFTermField fieldTerm);

    /** Called for a plain (non-logical) expression such as "field = value". */
    void visitExpression(DFTermExpression expr);

    /** Called for an AND or OR expression. */
    void visitLogicalExpression(DFTermExpression expr);

    void visitValue(DFTermValue dfTermValue);

    void visitCount(DFTermCount dfTermCount);
}
