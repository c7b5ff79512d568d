package com.beldetia.dif.query.spi;

import com.im.df.api.dml.DFTermExpression;

/**
 * Appenders can implement this to support adding custom order by statements.
 * The main purpose is to support orderdering, which relies on different database tables,
 * eg for sorting for biosar data.
 */
public interface CustomOrderByAppender {

	/**
	 * Appends the first order by clause.
	 * @param statement statement to append to
	 * @param sortField sort field expression
	 * @return true if sort expression is successfully appended
	 */
	boolean appendFirstStatement(SQLSelectStatement statement, DFTermExpression sortField);
}
