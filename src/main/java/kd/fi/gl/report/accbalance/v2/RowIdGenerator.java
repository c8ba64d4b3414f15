/*
 * Hands out increasing row ids for one query, resuming from the last value stored in the report
 * cache under the query id plus "#rowId". Ids stay unique across calls only if cacheResult is
 * called after each use, since the counter otherwise restarts from the stored value.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.concurrent.atomic.AtomicInteger;

import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class RowIdGenerator {
    private final String cacheKey;

    private final AtomicInteger rid;

    public RowIdGenerator(String queryId) {
        this.cacheKey = queryId + "#rowId";
        int rowId = 0;
        String rowIdStr = getCache().get(cacheKey);
        if (rowIdStr != null) {
            rowId = Integer.parseInt(rowIdStr);
        }
        this.rid = new AtomicInteger(rowId);
    }

    final DistributeCache getCache() {
        return CacheHelper.getDistributeCache(CacheModule.report);
    }

    public int next() {
        return rid.incrementAndGet();
    }

    public void cacheResult() {
        getCache().put(cacheKey, rid.toString());
    }
}
