package com.im.commons.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Fetches a small first batch so the first rows come quickly, then doubles the fetch size with
 * each batch up to the size the result set had (10000 when it had none).
 */
public class AdaptiveFetchSizeComputation extends FetchSizeComputation {

    private static final int FIRST_BATCH = 50;
    private static final int DEFAULT_MAX = 10000;

    private final ResultSet resultSet;
    private final int maxFetchSize;
    private int fetchSize = FIRST_BATCH;
    private int leftInBatch = FIRST_BATCH;

    public AdaptiveFetchSizeComputation(ResultSet resultSet) throws SQLException {
        this.resultSet = resultSet;
        int given = resultSet.getFetchSize();
        // A given size below 50 is raised to 50, so doubling never shrinks the size. With no given
        // size, the maximum is 10000.
        this.maxFetchSize = given > 0 ? Math.max(given, FIRST_BATCH) : DEFAULT_MAX;
        resultSet.setFetchSize(fetchSize);
    }

    @Override
    public boolean next() throws SQLException {
        if (leftInBatch == 0) {
            // With a maximum of 10000, sizes run 50, 100, ..., 6400, then 10000.
            fetchSize = Math.min(fetchSize * 2, maxFetchSize);
            resultSet.setFetchSize(fetchSize);
            leftInBatch = fetchSize;
        }
        // The 51st call sets 100 before reading, so the next fetch already uses the new size.
        leftInBatch--;
        return resultSet.next();
    }
}
