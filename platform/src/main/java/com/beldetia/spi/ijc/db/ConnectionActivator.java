package com.beldetia.spi.ijc.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Prepares a pooled connection for the current user when it is handed out, and undoes that when
 * it is given back.
 */
public interface ConnectionActivator {

    /**
     * Runs on every connection before it is handed out; if it throws, the connection is closed and
     * not handed out.
     */
    void activate(Connection connection) throws SQLException;

    /**
     * Runs when the handed-out connection is closed; the connection is closed even if this throws.
     */
    void deactivate(Connection connection) throws SQLException;

    /** Registered in the default lookup; gives the activator of a data source, or null. */
    abstract class Provider {

        public abstract ConnectionActivator create(DataSource dataSource);
    }
}
