/*
 * Stand-in for the platform's exceptions (kd.bos.exception): a business error shown to the user,
 * with its message or an error code.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    private static final ErrorCode BIZ_ERROR = new ErrorCode("bos.bizError", "%s");

    public KDBizException(String message) {
        super(BIZ_ERROR, message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
