/*
 * Holds one AND-ed group of term expressions, kept in two lists by whether each was classed as SQL
 * or not. Builders add to the lists in place, while the getters return immutable copies. clone
 * gives a new pair of lists, so DNF expansion can extend a copy without changing the source.
 */
package com.beldetia.dif.query.translator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.df.api.dml.DFTermExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * A.K.A. minterm.
 */
public final class Conjunction implements Cloneable {
	private final List<DFTermExpression> nonSqlOperations;
	private final List<DFTermExpression> sqlOperations;

	Conjunction() {
		this(Lists.<DFTermExpression>newArrayList(), Lists.<DFTermExpression>newArrayList());
	}

	/**
	 * The given lists are kept, not copied, so they must be mutable for addNonSql, addSQL and
	 * combine to work; the no-argument constructor and clone both pass new ArrayLists.
	 */
	Conjunction(List<DFTermExpression> nonSqlOperations, List<DFTermExpression> sqlOperations) {
		this.nonSqlOperations = nonSqlOperations;
		this.sqlOperations = sqlOperations;
	}

	void addNonSql(DFTermExpression expr) {
		nonSqlOperations.add(expr);
	}

	void addSQL(DFTermExpression expr) {
		sqlOperations.add(expr);
	}

	public List<DFTermExpression> getNonSqlOperations() {
		return ImmutableList.copyOf(nonSqlOperations);
	}

	public List<DFTermExpression> getSqlOperations() {
		return ImmutableList.copyOf(sqlOperations);
	}

	void combine(Conjunction c) {
		// Appends the other conjunction's operations after this one's and keeps duplicates;
		// because it reads copies, combining a conjunction with itself is fine.
		nonSqlOperations.addAll(c.getNonSqlOperations());
		sqlOperations.addAll(c.getSqlOperations());
	}

	@Override
	public Conjunction clone() {
		// Only the lists are new; the expressions in them are shared with the original.
		return new Conjunction(new ArrayList<>(nonSqlOperations), new ArrayList<>(sqlOperations));
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("size", nonSqlOperations.size() + sqlOperations.size())
				.add("nonSqlOps", nonSqlOperations)
				.add("sqlOps", sqlOperations)
				.toString();
	}
}
