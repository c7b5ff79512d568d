package com.beldetia.dif.query.spi.executor;

import com.beldetia.dif.query.api.QueryParameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Interface that defines a processor that binds parameters to a newly created {@link PreparedStatement} and also provides
 * a mechanism to clean up the resources that had to be created to bind the parameters.
 *
 * @param <T> The type of the object holding the resources to clean up.
 */
public interface QueryParameterProcessor<T> {

    /**
     * Binds the set parameters to the given {@link PreparedStatement}.
     *
     * @param stmt The new, unset prepared statement.
     * @param parameters The list of the query parameters to set.
     * @return The object that contains the data that should be cleared up after the statement is finished.
     * @throws SQLException If binding a parameter fails.
     */
    public T bindParameters(PreparedStatement stmt, List<QueryParameter> parameters) throws SQLException;

    /**
     * Disposes of the provided resource after the execution of the prepared statement is finished or no longer needed.
     *
     * @param objectToDispose A resource that needs to be cleaned up after the given statement is set.
     * @throws SQLException If cleaning up fails.
     */
    public void dispose(T objectToDispose) throws SQLException;
}
