/*
 * Stand-in for the platform's data set engine (kd.bos.algo): scopes a piece of data set work.
 * The in-memory engine holds no resources per scope, so closing it has nothing to release.
 */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
