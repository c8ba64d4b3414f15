package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;

/**
 * The general ledger's error codes.
 */
public class GLErrorCode {

    /** A failure inside the ledger's own code; the message names its cause. */
    public static final ErrorCode SYS_ERR = new ErrorCode("gl.sysError", "System error: %s");

    private GLErrorCode() {
    }
}
