// Stand-in for the host platform's business exception, written from this project's calls: the
// message is what the user sees.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
