/*
 * Stand-in for the chemistry toolkit's connection holder, which is not available here: a
 * database connection and the JChem property table that describes the structure tables.
 */
package beldetia.util;

import java.sql.Connection;

public class ConnectionHandler {

    private final Connection connection;
    private final String propertyTable;

    public ConnectionHandler(Connection connection, String propertyTable) {
        this.connection = connection;
        this.propertyTable = propertyTable;
    }

    public Connection getConnection() {
        return connection;
    }

    /** "SCHEMA.TABLE" of the property table. */
    public String getPropertyTable() {
        return propertyTable;
    }
}
