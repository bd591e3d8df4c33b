// Stand-in for the host platform's exception, written from this project's calls.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, Object errorCode, Object... args) {
        super(args.length > 0 ? String.valueOf(args[0]) : String.valueOf(errorCode), cause);
    }
}
