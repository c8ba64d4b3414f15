/*
 * Stand-in for the platform's data set engine (kd.bos.algo): a row backed by an array of values
 * in the order of its RowMeta.
 */
package kd.bos.algo.dataset;

import java.io.Serializable;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row, Serializable {

    private static final long serialVersionUID = 1L;

    protected final RowMeta rowMeta;

    protected AbstractRow(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /** The row's own value array (not a copy). */
    public abstract Object[] values();

    @Override
    public Object get(int index) {
        return values()[index];
    }

    @Override
    public Object get(String field) {
        return values()[rowMeta.getFieldIndex(field)];
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** A standalone copy of this row that later changes to the source don't reach. */
    public AbstractRow persist() {
        return new PersistedArrayRow(rowMeta, values(), true);
    }
}
