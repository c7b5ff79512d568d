/*
 * Stand-in for the JChem cartridge (Oracle server side), which is not available here: its task
 * management. Sessions are told apart per connection; as no cartridge runs on this database, no
 * cartridge task is ever running, so the task list is empty and no task can be killed.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class TaskUtil {

    private static final Map<Connection, String> SESSIONS = new WeakHashMap<>();

    private TaskUtil() {
    }

    /** The cartridge session id of the connection; the same for each call on one connection. */
    public static synchronized String getJccSessionId(Connection connection)
            throws SQLException, TaskManagementException {
        if (connection.isClosed()) {
            throw new TaskManagementException("Connection is closed");
        }
        return SESSIONS.computeIfAbsent(connection, c -> UUID.randomUUID().toString());
    }

    /** The cartridge tasks running on the database. */
    public static List<TaskInfo> getTaskInfoList(Connection connection) throws SQLException {
        return Collections.emptyList();
    }

    /** Kills a running cartridge task. */
    public static boolean killTask(Connection connection, Long id) throws SQLException, TaskManagementException {
        throw new TaskManagementException("No cartridge task " + id + " is running");
    }

    /** A task could not be managed. */
    public static class TaskManagementException extends Exception {

        private static final long serialVersionUID = 1L;

        public TaskManagementException(String message) {
            super(message);
        }
    }
}
