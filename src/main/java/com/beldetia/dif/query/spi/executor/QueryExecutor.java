package com.beldetia.dif.query.spi.executor;

import java.util.List;

/**
 * Interface that specifies the methods that every query executor of IJC has to implement.
 *
 * @param <T> The type of the values of the returned list.
 */
public interface QueryExecutor<T> {

    /**
     * Initializes this {@link QueryExecutor} with the context of the current execution.
     *
     * @param context The current execution context.
     */
    public void initContext(ExecutorContext context);

    /**
     * Returns the current execution context of this {@link QueryExecutor}.
     *
     * @return The current execution context.
     */
    public ExecutorContext getContext();

    /**
     * Executes the query instance this {@link QueryExecutor} is holding.<p>
     * {@link QueryExecutor} should only use the methods of {@link ExecutorContext} to access and manipulate shared data
     * that can possibly change during the execution.
     *
     * @return List of the results of the query.
     */
    public List<? extends T> run();

}
