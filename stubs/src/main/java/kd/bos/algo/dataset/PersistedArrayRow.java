/*
 * Stand-in for the platform's data set engine (kd.bos.algo): a row holding its own value array.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class PersistedArrayRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    protected final Object[] values;

    /** With copy the array is cloned, otherwise the row works on the given array. */
    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        super(rowMeta);
        this.values = copy ? values.clone() : values;
    }

    @Override
    public Object[] values() {
        return values;
    }
}
