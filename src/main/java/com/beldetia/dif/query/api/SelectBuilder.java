package com.beldetia.dif.query.api;

import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;

import java.util.Set;

/**
 * Implementers are able to create an SQL select from a search expression.
 * Thread safe and reusable unless commented.
 */
public interface SelectBuilder {

	/**
	 * Builds a select query from the given DFTermExpression.
	 * @param stmt the prepared statement which contains the FROM and WHERE part
	 * @param expr term expression to build the statement from
	 * @param sort sort order
	 */
	void build(SQLSelectStatement stmt, DFTermExpression expr, SortDirective sort);

	/**
	* Returns a set of term expressions which are include in the last
	* invocation of {@link #build(SQLSelectStatement, DFTermExpression, SortDirective)}.
	* @return
	*/
	public Set<DFTermExpression> getAlreadyProcessedNonSqlRefs();
}
