/*
 * Stand-in for the platform's data set engine (kd.bos.algo): rows kept under a cache id for later
 * calls of the same process (Algo.getCacheDataSet), read by position.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.ArrayDataSet;
import kd.bos.algo.dataset.PersistedArrayRow;

public class CachedDataSet {

    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The rows from position start (inclusive) to end (exclusive). */
    public Iterator<Row> iterator(int start, int end) {
        List<Row> slice = new ArrayList<>(Math.max(0, end - start));
        for (Object[] values : rows.subList(start, Math.min(end, rows.size()))) {
            slice.add(new PersistedArrayRow(rowMeta, values, true));
        }
        return slice.iterator();
    }

    /**
     * A data set of all cached rows, made by the given Algo. The cached rows stay until
     * Algo.removeCacheDataSet, whatever the flag says.
     */
    public DataSet toDataSet(Algo algo, boolean autoClose) {
        return algo.createDataSet(rows.iterator(), rowMeta);
    }

    /** Collects rows, each converted to the field types; build() caches them. */
    public static class Builder {

        private final RowMeta rowMeta;
        private final List<Object[]> rows = new ArrayList<>();

        Builder(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        public Builder append(Object[] values) {
            rows.add(ArrayDataSet.toRow(rowMeta, values));
            return this;
        }

        public Builder append(Row row) {
            return append(RowUtil.toArray(row));
        }

        public CachedDataSet build() {
            return Algo.putCache(rowMeta, rows);
        }
    }
}
