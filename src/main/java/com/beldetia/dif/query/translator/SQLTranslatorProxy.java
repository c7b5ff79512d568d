/*
 * Routes a term expression to the SQLTranslator services registered in the global Lookup, asking
 * them in lookup order. isSql takes the first decisive answer and defaults to SQL; createQuery
 * asks the first NON_SQL acceptor to build the definition.
 */
package com.beldetia.dif.query.translator;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.spi.SQLTranslator;
import com.google.common.base.Preconditions;
import com.im.df.api.dml.DFTermExpression;

import java.util.Collection;

import org.openide.util.Lookup;

public final class SQLTranslatorProxy {

    private SQLTranslatorProxy() {
    }

    /**
     * Other answers from accept fall through to the next translator; with no decisive translator,
     * the result is true.
     */
    public static boolean isSql(DFTermExpression expr) {
        for (SQLTranslator t : getDelegates()) {
            switch (t.accept(expr)) {
                case SQL:
                    return true;
                case NON_SQL:
                    return false;
            }
        }
        return true;
    }

    private static Collection<? extends SQLTranslator> getDelegates() {
        return Lookup.getDefault().lookupAll(SQLTranslator.class);
    }

    /**
     * Throws IllegalStateException when no translator accepts expr as NON_SQL, and
     * NullPointerException from checkNotNull when the accepting translator returns null.
     */
    public static NonSqlQueryDefinition createQuery(DFTermExpression expr) {
        for (SQLTranslator t : getDelegates()) {
            if (t.accept(expr) == SQLTranslator.ExpressionType.NON_SQL) {
                NonSqlQueryDefinition query = t.createQuery(expr);
                Preconditions.checkNotNull(query, "Translator %s didn't create query", t);
                return query;
            }
        }
        throw new IllegalStateException("No translator accepted the expression as NON_SQL");
    }
}
