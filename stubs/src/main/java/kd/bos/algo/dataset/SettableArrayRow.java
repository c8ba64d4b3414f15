/*
 * Stand-in for the platform's data set engine (kd.bos.algo): a row whose values can be set.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class SettableArrayRow extends PersistedArrayRow {

    private static final long serialVersionUID = 1L;

    /** A row of nulls. */
    public SettableArrayRow(RowMeta rowMeta) {
        super(rowMeta, new Object[rowMeta.getFieldCount()], false);
    }

    /** With copy the array is cloned, otherwise setValue writes into the given array. */
    public SettableArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        super(rowMeta, values, copy);
    }

    public void setValue(int index, Object value) {
        values[index] = value;
    }
}
