package com.beldetia.dif.query.api;

import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * The query execution service
 */
public interface QueryService {

	/**
	 * Executes a query to select different values from the database given by search object.
	 *
	 * @param query
	 * @param feedback
	 * @return arbitrary single column result, not necessarily {@link Comparable} or a list or array.
	 * @throws QueryExecutionException when no more possible to fall back
	 */
	List<?> find(QueryDefinition query, int fetchSize, int queryTimeout, EarlyResultsConsumer consumer,
			DFFeedback feedback) throws DataAccessException, QueryExecutionException;

}
