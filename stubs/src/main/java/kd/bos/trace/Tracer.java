/*
 * Stand-in for the platform's tracing (kd.bos.trace): opens spans; the stand-in's spans record
 * nothing.
 */
package kd.bos.trace;

public class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
