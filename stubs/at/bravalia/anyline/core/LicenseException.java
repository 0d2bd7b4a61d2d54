// Stand-in for the recognition core's wrapped licence error: not the real exception class.
package at.bravalia.anyline.core;

public class LicenseException extends RuntimeException {

    public LicenseException(int code, String text) {
        super(text);
    }

    public String reason() {
        return getMessage();
    }
}
