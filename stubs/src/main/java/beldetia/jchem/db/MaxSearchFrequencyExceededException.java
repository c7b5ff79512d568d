/*
 * Stand-in for the chemistry toolkit's failure when a licence allows no more searches, which is
 * not available here. The stand-in has no licence counting, so nothing raises it.
 */
package beldetia.jchem.db;

public class MaxSearchFrequencyExceededException extends DatabaseSearchException {

    private static final long serialVersionUID = 1L;

    public MaxSearchFrequencyExceededException(String message) {
        super(message);
    }
}
