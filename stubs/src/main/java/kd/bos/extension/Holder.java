/*
 * Stand-in for the platform's extension helpers (kd.bos.extension): a holder of one value that a
 * lambda can set.
 */
package kd.bos.extension;

public class Holder<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
