/*
 * Unwraps JDBC objects to the driver's own instances: Spring connection proxies are peeled first,
 * then any object with a public getInnermostDelegate is asked for its delegate by reflection, and
 * the input is returned when that yields nothing usable.
 */
package com.im.commons.db.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.jdbc.datasource.ConnectionProxy;

/**
 * Finds the driver's own connection or statement behind pool and proxy wrappers: Spring
 * connection proxies, and pool wrappers offering getInnermostDelegate (Commons DBCP).
 */
public class CommonsDbcpNativeJdbcExtractor {

    public Connection getNativeConnection(Connection connection) throws SQLException {
        Connection c = connection;
        // Loops because one proxy may wrap another.
        while (c instanceof ConnectionProxy proxy) {
            c = proxy.getTargetConnection();
        }
        Object inner = innermostDelegate(c);
        // Keeps the proxy target when the delegate is null or not a Connection.
        return inner instanceof Connection nc ? nc : c;
    }

    public PreparedStatement getNativePreparedStatement(PreparedStatement ps) throws SQLException {
        Object inner = innermostDelegate(ps);
        return inner instanceof PreparedStatement nps ? nps : ps;
    }

    private static Object innermostDelegate(Object wrapper) throws SQLException {
        try {
            return wrapper.getClass().getMethod("getInnermostDelegate").invoke(wrapper);
        } catch (NoSuchMethodException e) {
            // Null marks an object that is no pool wrapper, so callers keep their input.
            return null;
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot unwrap " + wrapper, e);
        }
    }
}
