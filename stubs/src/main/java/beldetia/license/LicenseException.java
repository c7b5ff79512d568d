/*
 * Stand-in for the chemistry toolkit's licence failure, which is not available here.
 */
package beldetia.license;

public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
