/*
 * Base for DFTerm visitors in which every visit method throws UnsupportedOperationException until
 * a subclass overrides it. A visitor therefore handles only the term kinds it overrides and fails
 * at once on any other kind. visitOperands lets a subclass recurse by sending each operand back
 * through accept to the same visitor.
 */
package com.beldetia.dif.query.translator.utils;

import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.DFTermVisitor;

public abstract class AbstractDFTermVisitor implements DFTermVisitor {

    protected AbstractDFTermVisitor() {
    }

    /**
     * Operands are visited in getOperands order, and each one dispatches to whichever visit method
     * matches its term kind.
     */
    protected final void visitOperands(DFTermExpression expr) {
        for (DFTerm t : expr.getOperands()) {
            t.accept(this);
        }
    }

    @Override
    public void visitField(DFTermField fieldTerm) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void visitExpression(DFTermExpression expr) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void visitLogicalExpression(DFTermExpression expr) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void visitValue(DFTermValue dfTermValue) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void visitCount(DFTermCount dfTermCount) {
        throw new UnsupportedOperationException("Not supported.");
    }
}
