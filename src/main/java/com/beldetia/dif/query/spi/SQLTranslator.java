package com.beldetia.dif.query.spi;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.im.df.api.dml.DFTermExpression;

/**
 * Checks if the original expression can be translated to an SQL query.
 * Both pure SQL fragments and field conditions are evaluated.
 */
public interface SQLTranslator {

	/**
	 * UNKNOWN means the translator cannot classify the expression.
	 */
	public static enum ExpressionType {
		SQL,
		NON_SQL,
		UNKNOWN
	}

	public ExpressionType accept(DFTermExpression expression);

	public NonSqlQueryDefinition createQuery(DFTermExpression expression);
}
