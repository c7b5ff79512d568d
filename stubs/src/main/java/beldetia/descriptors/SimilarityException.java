/*
 * Stand-in for the chemistry toolkit's similarity failure, which is not available here.
 */
package beldetia.descriptors;

public class SimilarityException extends Exception {

    private static final long serialVersionUID = 1L;

    public SimilarityException(String message) {
        super(message);
    }
}
