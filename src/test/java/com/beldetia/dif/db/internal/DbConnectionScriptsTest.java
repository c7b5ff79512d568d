/*
 * Registers a static Java method as the Derby procedure LOG_CONN, which writes one row per call
 * into CONN_LOG. The schema's connection activation and deactivation scripts, stored as extra
 * attributes, call it. Each test changes the schema or takes a connection, then reads the log
 * through drain. drain also empties the log, so each assertion sees only the rows written since
 * the previous drain. The cases are: the user name bound to the script's parameter, scripts kept
 * over a reopen, two users on one database, a script without a parameter, a closed schema, and a
 * script that fails.
 */
package com.beldetia.dif.db.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.util.DIFUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import testsupport.TestSchema;

/** Connection activation and deactivation scripts run with the user's name. */
public class DbConnectionScriptsTest {

    /**
     * Extra-attribute key for the SQL run when a connection is activated; a ? in it receives the
     * schema user's name.
     */
    private static final String ON = "XATTR_SCHEMA_CONNECTION_ACTIVATION_SCRIPT";
    /**
     * Extra-attribute key for the SQL run when a connection is deactivated, with the same ?
     * binding as the activation script.
     */
    private static final String OFF = "XATTR_SCHEMA_CONNECTION_DEACTIVATION_SCRIPT";

    /** The Derby procedure LOG_CONN(event, user) the scripts call: one row in CONN_LOG a call. */
    public static void logConnection(String event, String user) throws SQLException {
        // Derby's jdbc:default:connection is the connection of the SQL statement that called the
        // procedure, so the insert runs inside the caller's session.
        try (Connection c = DriverManager.getConnection("jdbc:default:connection");
                PreparedStatement ps = c.prepareStatement("INSERT INTO CONN_LOG VALUES (?, ?)")) {
            ps.setString(1, event);
            ps.setString(2, user);
            ps.executeUpdate();
        }
    }

    private static TestSchema withProcedure(String database) {
        TestSchema ts = new TestSchema(database, "alice");
        ts.jdbc.execute("CREATE TABLE CONN_LOG (EVENT VARCHAR(8), USER_NAME VARCHAR(128))");
        // EXTERNAL NAME binds the procedure to logConnection on this class. MODIFIES SQL DATA is
        // declared because the method inserts a row.
        ts.jdbc.execute("CREATE PROCEDURE LOG_CONN(IN EVENT VARCHAR(8), IN USER_NAME VARCHAR(128)) PARAMETER STYLE JAVA"
                + " MODIFIES SQL DATA LANGUAGE JAVA EXTERNAL NAME '" + DbConnectionScriptsTest.class.getName() + ".logConnection'");
        return ts;
    }

    private static void put(DBSchemaImpl schema, String key, String value, DFEnvironmentRW env) {
        ((XAttributeCapabilityImpl) DIFUtilities.findCapability(schema, XAttributeCapability.class)).putXAttribute(key, value, env);
    }

    /** The log's rows as "event user", emptied after reading. */
    private static List<String> drain(TestSchema ts) {
        // ORDER BY 1 sorts on the joined text, so the list order does not depend on call order;
        // for example "off alice" sorts before "on alice".
        List<String> rows = ts.jdbc.queryForList("SELECT EVENT || ' ' || USER_NAME FROM CONN_LOG ORDER BY 1", String.class);
        ts.jdbc.update("DELETE FROM CONN_LOG");
        return rows;
    }

    @Test
    void scriptsRunWithTheUsersNameAndSurviveAReopen() {
        TestSchema ts = withProcedure("connScripts");
        put(ts.schema, ON, "CALL LOG_CONN('on', ?)", ts.env);
        put(ts.schema, OFF, "CALL LOG_CONN('off', ?)", ts.env);
        // Discards rows logged by connections used while the two scripts were being stored.
        drain(ts);

        ts.schema.setDescription("changed", ts.env);
        List<String> rows = drain(ts);
        // The result is checked with contains, so a single change passes if both events appear for
        // alice, whatever other rows are present.
        assertTrue(rows.contains("on alice") && rows.contains("off alice"), rows.toString());

        ts.reopen();
        // Discards rows logged while the schema was reopened, so the next check sees only the
        // second change.
        drain(ts);
        ts.schema.setDescription("changed again", ts.env);
        rows = drain(ts);
        assertTrue(rows.contains("on alice") && rows.contains("off alice"), rows.toString());
        ts.schema.close();
    }

    @Test
    void scriptRules() throws SQLException {
        TestSchema ts = withProcedure("connScriptRules");
        // Each user's schema on the database runs the scripts with its own user's name.
        put(ts.schema, ON, "CALL LOG_CONN('on', ?)", ts.env);
        // A second schema object for user bob on the same database, which shares the CONN_LOG
        // table.
        DBSchemaImpl bob = ts.openAs("bob");
        drain(ts);
        // Taking and closing a connection from each data source runs that schema's activation
        // script. Sorting puts "on alice" before "on bob".
        bob.getDatabasePlatform().getDataSource().getConnection().close();
        ts.schema.getDatabasePlatform().getDataSource().getConnection().close();
        assertEquals(List.of("on alice", "on bob"), drain(ts));

        // A script without a parameter runs as it is.
        put(ts.schema, ON, "CALL LOG_CONN('fixed', 'nobody')", ts.env);
        // Discards the row logged by the connection used to store the new script.
        drain(ts);
        ts.schema.getDatabasePlatform().getDataSource().getConnection().close();
        assertEquals(List.of("fixed nobody"), drain(ts));

        // A closed schema's scripts no longer run on its data source.
        bob.close();
        ts.schema.close();
        // After both schemas are closed, a connection from the data source logs nothing.
        ts.schema.getDatabasePlatform().getDataSource().getConnection().close();
        assertEquals(List.of(), drain(ts));

        // A failing script keeps the connection from being handed out, so the change is refused.
        TestSchema failing = withProcedure("connScriptFails");
        put(failing.schema, ON, "CALL NO_SUCH_PROC(?)", failing.env);
        // The activation script calls a procedure that does not exist. The exception's cause
        // carries the database message, which names that procedure.
        RuntimeException e = assertThrows(RuntimeException.class, () -> failing.schema.setDescription("x", failing.env));
        assertTrue(e.getCause().getMessage().contains("NO_SUCH_PROC"), e.getCause().getMessage());
        // The description is still null, so the refused change was not stored.
        assertEquals(null, failing.schema.getDescription());
        failing.schema.close();
    }
}
