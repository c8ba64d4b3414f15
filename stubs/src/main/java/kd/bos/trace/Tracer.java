/*
 * Stand-in for the platform's tracing (kd.bos.trace): opens a span per traced operation. The
 * stand-in host ships no traces, so a span only lets the code run.
 */
package kd.bos.trace;

public class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return () -> { };
    }
}
