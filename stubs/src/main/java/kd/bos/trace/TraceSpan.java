/*
 * Stand-in for the platform's tracing (kd.bos.trace): a span of a traced operation. The stand-in
 * host ships no traces, so closing a span ends nothing.
 */
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
