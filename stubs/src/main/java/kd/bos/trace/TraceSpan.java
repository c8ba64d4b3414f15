/*
 * Stand-in for the platform's tracing (kd.bos.trace): a span of work a report opens and closes;
 * the stand-in records nothing.
 */
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
