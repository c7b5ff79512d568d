/*
 * Stand-in for the chemistry toolkit's structure search failure, which is not available here.
 */
package beldetia.jchem.db;

public class DatabaseSearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseSearchException(String message) {
        super(message);
    }

    public DatabaseSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
