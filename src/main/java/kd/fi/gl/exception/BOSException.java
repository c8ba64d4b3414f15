package kd.fi.gl.exception;

/**
 * An unchecked wrapper of a failure the general ledger cannot recover from (an interrupted wait, a
 * checked exception of a library), keeping the cause.
 */
public class BOSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BOSException(Throwable cause) {
        super(cause);
    }
}
