package com.beldetia.dif.query.spi.executor;

/**
 * Interface that defines a provider which returns an instance of {@link QueryExecutor} that is able to execute a specific
 * query.
 */
public interface QueryExecutorProvider {

    /**
     * Returns a {@link QueryExecutor} that is able to run the query the context points to, or <code>null</code> if the
     * specific query type is not supported by this class.
     *
     * @param context The current execution context.
     * @return The query executor for the query the context points to, or null if the query type is not supported.
     */
    public QueryExecutor getExecutor(ExecutorContext context);
}
