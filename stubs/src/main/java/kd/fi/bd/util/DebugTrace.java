/*
 * Stand-in for the finance base-data module (kd.fi.bd): the switch for verbose report tracing,
 * on when the system property fi.debugtrace is true.
 */
package kd.fi.bd.util;

public class DebugTrace {

    private DebugTrace() {
    }

    public static boolean enable() {
        return Boolean.getBoolean("fi.debugtrace");
    }
}
