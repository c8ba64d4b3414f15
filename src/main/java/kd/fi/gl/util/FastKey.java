package kd.fi.gl.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A composite key of several values, compared value by value, with its hash worked out once; for
 * the keys of large in-memory groupings. INIT_COUNT counts the keys made, for the logs.
 */
public class FastKey implements Serializable {

    private static final long serialVersionUID = 1L;

    public static int INIT_COUNT = 0;

    private final Object[] values;
    private final int hash;

    public FastKey(Object... values) {
        INIT_COUNT++;
        this.values = values;
        this.hash = Arrays.deepHashCode(values);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof FastKey && hash == ((FastKey) o).hash
                && Arrays.deepEquals(values, ((FastKey) o).values);
    }

    @Override
    public String toString() {
        return Arrays.deepToString(values);
    }
}
