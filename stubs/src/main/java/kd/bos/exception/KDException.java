/*
 * Stand-in for the platform's exceptions (kd.bos.exception): an exception raised with an error
 * code; its message is the code's message filled with the arguments, or the cause's message where the code
 * takes the cause.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args.length == 0 && cause != null ? new Object[]{cause.getMessage()} : args), cause);
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode.getMessage();
        if (message == null) {
            return errorCode.getCode();
        }
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
