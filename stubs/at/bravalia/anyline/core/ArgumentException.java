// Stand-in for the recognition core's wrapped argument error: not the real exception class.
package at.bravalia.anyline.core;

public class ArgumentException extends Exception {

    public ArgumentException(String message) {
        super(message);
    }
}
