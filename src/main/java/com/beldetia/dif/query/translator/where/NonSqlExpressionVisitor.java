/*
 * Contract WhereAppender uses for expressions that SQLTranslatorProxy.isSql rejects; it appends
 * their condition and reports which expressions it handled.
 */
package com.beldetia.dif.query.translator.where;

import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.im.df.api.dml.DFTermExpression;

import java.util.Set;

interface NonSqlExpressionVisitor {

    void visitNonSqlExpression(SQLSelectStatement select, DFTermExpression expr);

    Set<DFTermExpression> getAlreadyProcessedNonSqlRefs();
}
