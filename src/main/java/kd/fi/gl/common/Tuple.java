package kd.fi.gl.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of values; equal when both items are equal, so it can serve as a map key.
 */
public class Tuple<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final A item1;
    public final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) o;
        return Objects.equals(item1, other.item1) && Objects.equals(item2, other.item2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
