/*
 * Stand-in for the platform's exceptions (kd.bos.exception): the platform's own error codes.
 */
package kd.bos.exception;

public class BosErrorCode {

    /** A system error; the message names its cause. */
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "System error: %s");

    private BosErrorCode() {
    }
}
