/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the engine's runtime failure.
 */
package kd.bos.algo;

public class AlgoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
