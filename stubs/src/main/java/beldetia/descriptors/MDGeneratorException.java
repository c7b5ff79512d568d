/*
 * Stand-in for the chemistry toolkit's descriptor failure, which is not available here.
 */
package beldetia.descriptors;

public class MDGeneratorException extends Exception {

    private static final long serialVersionUID = 1L;

    public MDGeneratorException(String message) {
        super(message);
    }
}
