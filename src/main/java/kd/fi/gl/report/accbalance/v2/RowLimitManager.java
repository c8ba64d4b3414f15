/*
 * Tracks how many more rows a query may still display. The count starts from the configured
 * display limit, or resumes from the value stored under the query id plus "#rowSizeLeft", and
 * callers save it back with cacheResult.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.concurrent.atomic.AtomicInteger;

import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.configuration.ReportConfiguration;

public class RowLimitManager {

    private final String cacheKey;

    private final AtomicInteger remainingRowSize;

    public RowLimitManager(String queryId) {
        this.cacheKey = queryId + "#rowSizeLeft";
        int rowSizeLeft = ReportConfiguration.ACCBAL_DISPLAY_LIMIT.getInt();
        String rowSizeLeftStr = getCache().get(cacheKey);
        if (rowSizeLeftStr != null) {
            rowSizeLeft = Integer.parseInt(rowSizeLeftStr);
        }
        this.remainingRowSize = new AtomicInteger(rowSizeLeft);
    }

    final DistributeCache getCache() {
        return CacheHelper.getDistributeCache(CacheModule.report);
    }

    public boolean isOutOfRowLimit() {
        return remainingRowSize.get() <= 0;
    }

    public void increment() {
        remainingRowSize.incrementAndGet();
    }

    public boolean tryDecrement() {
        // Refuses once the count is zero or below. With a limit of 1, the first call drops the
        // count to 0 and returns true, and the second call returns false.
        return !isOutOfRowLimit() && remainingRowSize.decrementAndGet() >= 0;
    }

    public void cacheResult() {
        getCache().put(cacheKey, remainingRowSize.toString());
    }
}
