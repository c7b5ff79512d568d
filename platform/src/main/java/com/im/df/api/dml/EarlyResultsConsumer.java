package com.im.df.api.dml;

/**
 * Receives the ids of a query one by one while the query still runs.
 */
public interface EarlyResultsConsumer {

    /**
     * Called once per id as it is found, before the query has finished.
     */
    void addNewResult(Comparable<?> id);
}
