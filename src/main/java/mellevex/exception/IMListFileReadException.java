package mellevex.exception;

/** Thrown when a list file can't be read and the session asked for it (session variable IMListFileReadException). */
public class IMListFileReadException extends RuntimeException {
    public IMListFileReadException(String message) {
        super(message);
    }
}
