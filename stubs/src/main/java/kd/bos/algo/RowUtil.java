/*
 * Stand-in for the platform's data set engine (kd.bos.algo): helpers that detach a row from its
 * data set.
 */
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;

public class RowUtil {

    private RowUtil() {
    }

    /** A standalone copy of the row. */
    public static Row persist(Row row) {
        return row instanceof AbstractRow ? ((AbstractRow) row).persist()
                : new PersistedArrayRow(row.getRowMeta(), toArray(row), false);
    }

    /** A new array with the row's values in field order. */
    public static Object[] toArray(Row row) {
        if (row instanceof AbstractRow) {
            return ((AbstractRow) row).values().clone();
        }
        Object[] values = new Object[row.getRowMeta().getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        return values;
    }
}
