package com.im.commons.db.util;

import java.sql.SQLException;

/**
 * Advances a result set, choosing the fetch size as the rows are read.
 */
public abstract class FetchSizeComputation {

    /** Moves to the next row; false after the last one. */
    public abstract boolean next() throws SQLException;
}
