/*
 * Wraps a data source so each connection it hands out is prepared by an activator looked up per
 * call, and wrapped in a proxy whose close undoes the preparation before releasing the connection.
 * Both getConnection variants go through activate; when no registered provider gives an activator,
 * the raw connection is returned unchanged.
 */
package com.im.commons.db;

import com.beldetia.spi.ijc.db.ConnectionActivator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.openide.util.Lookup;
import org.springframework.jdbc.datasource.ConnectionProxy;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Hands out the connections of a data source prepared for the current user: the activator that a
 * registered {@link ConnectionActivator.Provider} gives for this data source activates each
 * connection when it is handed out and deactivates it when it is closed.
 */
final class ActivatingDataSource extends DelegatingDataSource {

    ActivatingDataSource(DataSource target) {
        super(target);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return activate(super.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return activate(super.getConnection(username, password));
    }

    private Connection activate(Connection target) throws SQLException {
        ConnectionActivator activator = null;
        // The first provider returning a non-null activator wins; later providers are still
        // iterated but not asked.
        for (ConnectionActivator.Provider provider : Lookup.getDefault().lookupAll(ConnectionActivator.Provider.class)) {
            if (activator == null) {
                activator = provider.create(this);
            }
        }
        if (activator == null) {
            return target;
        }
        try {
            activator.activate(target);
        } catch (SQLException | RuntimeException e) {
            // A connection that cannot be activated is not handed out.
            target.close();
            throw e;
        }
        final ConnectionActivator deactivator = activator;
        // The proxy implements ConnectionProxy so Spring code can reach the raw connection through
        // getTargetConnection.
        return (Connection) Proxy.newProxyInstance(ConnectionProxy.class.getClassLoader(),
                new Class<?>[]{ConnectionProxy.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getTargetConnection":
                            return target;
                        case "equals":
                            // Identity semantics: two proxies over the same connection are never
                            // equal.
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "close":
                            // A second close, or a close after the connection was closed directly,
                            // does nothing, so deactivate runs at most once.
                            if (target.isClosed()) {
                                return null;
                            }
                            try {
                                deactivator.deactivate(target);
                            } finally {
                                target.close();
                            }
                            return null;
                        default:
                            try {
                                return method.invoke(target, args);
                            } catch (InvocationTargetException e) {
                                // Unwraps the reflection wrapper so callers see the original
                                // SQLException or runtime exception.
                                throw e.getTargetException();
                            }
                    }
                });
    }
}
