/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the entry point that makes data sets
 * from rows, and keeps cached data sets by id for the rest of the process.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.ArrayDataSet;

public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    /** The key names the work for the platform's tracing; every Algo works the same here. */
    public static Algo create(String key) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new ArrayDataSet.Builder(rowMeta);
    }

    /** Rows come as Object[] or as Row; both are copied into the new data set. */
    public DataSet createDataSet(Iterator<?> rows, RowMeta rowMeta) {
        DataSetBuilder builder = createDataSetBuilder(rowMeta);
        while (rows.hasNext()) {
            Object row = rows.next();
            if (row instanceof Row) {
                builder.append((Row) row);
            } else {
                builder.append((Object[]) row);
            }
        }
        return builder.build();
    }

    public DataSet createDataSet(Collection<?> rows, RowMeta rowMeta) {
        return createDataSet(rows.iterator(), rowMeta);
    }

    public CachedDataSet.Builder createCachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
        return new CachedDataSet.Builder(rowMeta);
    }

    /** The cached data set of that id; an unknown or removed id fails. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached == null) {
            throw new AlgoException("Cached data set not found: " + cacheId);
        }
        return cached;
    }

    public static void removeCacheDataSet(String cacheId) {
        if (cacheId != null) {
            CACHE.remove(cacheId);
        }
    }

    static CachedDataSet putCache(RowMeta rowMeta, List<Object[]> rows) {
        CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), rowMeta, new ArrayList<>(rows));
        CACHE.put(cached.getCacheId(), cached);
        return cached;
    }
}
