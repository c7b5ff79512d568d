package com.im.commons.db.util;

import beldetia.util.ConnectionHandler;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Connection handlers of the chemistry toolkit on a connection of the data source, the one of the
 * running transaction when there is one.
 */
public final class ConnectionHandlerSupport {

    private ConnectionHandlerSupport() {
    }

    /** @param propertyTable "SCHEMA.TABLE" of the JChem property table */
    public static ConnectionHandler prepareConnectionHandler(DataSource dataSource, String propertyTable) {
        // DataSourceUtils returns the connection bound to the current Spring transaction when
        // there is one.
        return new ConnectionHandler(DataSourceUtils.getConnection(dataSource), propertyTable);
    }

    public static void releaseConnectionHandler(ConnectionHandler handler, DataSource dataSource) {
        // Must be the same data source. A transaction-bound connection then stays open for its
        // transaction; others are closed.
        DataSourceUtils.releaseConnection(handler.getConnection(), dataSource);
    }
}
