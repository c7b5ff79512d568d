/*
 * Unchecked exception that wraps a query failure with its message and cause.
 */
package com.beldetia.dif.query.api;

public final class QueryExecutionException extends RuntimeException {

	public QueryExecutionException(String message, Throwable cause) {
		super(message, cause);
	}

}
