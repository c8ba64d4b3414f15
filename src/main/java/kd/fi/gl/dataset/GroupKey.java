package kd.fi.gl.dataset;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The key of one group of summed rows: the values of its group fields, equal when all values are
 * equal.
 */
public class GroupKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] ids;

    public GroupKey(Object[] ids) {
        this.ids = ids;
    }

    public Object[] getIds() {
        return ids;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GroupKey && Arrays.equals(ids, ((GroupKey) obj).ids);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ids);
    }

    @Override
    public String toString() {
        return Arrays.toString(ids);
    }
}
