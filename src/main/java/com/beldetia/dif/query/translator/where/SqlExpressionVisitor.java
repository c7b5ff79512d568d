/*
 * Contract WhereAppender uses to append the condition for an expression that
 * SQLTranslatorProxy.isSql accepts.
 */
package com.beldetia.dif.query.translator.where;

import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.im.df.api.dml.DFTermExpression;

interface SqlExpressionVisitor {
    void visitSqlExpression(SQLSelectStatement select, DFTermExpression expr);
}
