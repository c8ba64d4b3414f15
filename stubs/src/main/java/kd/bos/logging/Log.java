/*
 * Stand-in for the platform's logging (kd.bos.logging): a logger that writes to standard error.
 * Messages use {} placeholders, filled from the arguments in order; a trailing Throwable is printed.
 */
package kd.bos.logging;

public interface Log {

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    default void error(Throwable e) {
        error(String.valueOf(e.getMessage()), e);
    }
}
