package com.beldetia.dif.query.api;

import com.google.common.base.Optional;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;

import java.util.List;

/**
 * Holds the SQL sub-query used to narrow the IDs; the abstract filterIds and findIds decide how it
 * is applied.
 */
public abstract class CalculatedFieldQueryDefinition extends NonSqlQueryDefinition {

	/**
	 * Stays null until setFilterQuery is called, so getFilterQuery may return null.
	 */
	private SQLParamQueryDefinition filterQuery;

	@Override
	public SQLParamQueryDefinition getFilterQuery() {
		return filterQuery;
	}

	@Override
	public void setFilterQuery(SQLParamQueryDefinition filterQuery) {
		this.filterQuery = filterQuery;
	}

	/**
	 * Filters the given list of IDs and returns that subset which matches the filters.
	 * @param userFilteredIds
	 * @param feedback
	 * @param earlyResultsConsumer
	 * @return
	 */
	public abstract List<? extends Comparable<?>> filterIds(List<? extends Comparable<?>> userFilteredIds,
			DFFeedback feedback, Optional<com.im.df.api.dml.EarlyResultsConsumer> earlyResultsConsumer);

	/**
	 * Runs the search and finds results.
	 * @param feedback
	 * @param earlyResultsConsumer
	 * @return
	 */
	public abstract List<? extends Comparable<?>> findIds(DFFeedback feedback,
			Optional<com.im.df.api.dml.EarlyResultsConsumer> earlyResultsConsumer);
}
