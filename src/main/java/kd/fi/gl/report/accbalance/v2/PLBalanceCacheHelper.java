/*
 * Stores profit-and-loss balance rows for one query in an Algo cached dataset, and records that
 * dataset's cache id in the report distributed cache under the query id plus "#plBalCache". cache
 * writes each row as a Base64-serialized string into a single-column dataset. getPlBalFromCache
 * reads the rows back, filtered by summary group, and clear drops both the key and the dataset.
 * cache must run for a query id before getPlBalFromCache, otherwise the read throws a business
 * exception asking the user to query again.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.report.accbalance.v2.model.BalGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.util.GLApp;

public class PLBalanceCacheHelper {


    static DistributeCache getCache() {
        return CacheHelper.getDistributeCache(CacheModule.report);
    }

    public static void cache(String queryId, Map<BalGroup, BalanceRow> plBalMap) {
        RowMeta meta = new RowMeta(new Field[]{new Field("data", DataType.StringType)});
        CachedDataSet.Builder builder = Algo.create("PLBalanceCacheHelper").createCachedDataSetBuilder(meta, CacheHint.getDefault());
        plBalMap.forEach((grp, row) -> {
            // The map keys are not stored, so their group parts are copied onto each row before
            // serializing; the reader rebuilds the key from the row alone.
            row.setBalSumGroup(grp.getBalSumGroup());
            row.setBalDetailGroup(grp.getBalDetailGroup());
            builder.append(new PersistedArrayRow(meta, new Object[]{SerializationUtils.serializeToBase64(row)}, false));
        });
        String plBalCacheId = builder.build().getCacheId();
        getCache().put(queryId + "#plBalCache", plBalCacheId);
    }

    public static Map<BalGroup, BalanceRow> getPlBalFromCache(AccBalQueryContext context, BalSumGroup sumGroup) {
        String plBalCacheId = getCache().get(context.getQueryId() + "#plBalCache");
        if (plBalCacheId != null) {
            try {
                Map<BalGroup, BalanceRow> res = new HashMap<>(128);
                CachedDataSet plBalCache = Algo.getCacheDataSet(plBalCacheId);
                plBalCache.iterator(0, plBalCache.getRowCount())
                        .forEachRemaining(r -> {
                            BalanceRow row = (BalanceRow) SerializationUtils.deSerializeFromBase64(r.getString("data"));
                            // Only rows whose summary group equals the requested one are kept, so
                            // one cached dataset serves every summary group of the query.
                            if (row.getBalSumGroup().equals(sumGroup)) {
                                res.put(BalGroup.createGrp(context, row), row);
                            }
                        });
                return res;
            } catch (AlgoException e) {
                LogFactory.getLog(PLBalanceCacheHelper.class).error(e);
                LogFactory.getLog(PLBalanceCacheHelper.class).warn("cache id expired.");
            }
        }
        throw new KDBizException(ResManager.loadKDString("报表缓存已失效，请重新查询。",
                "PLBalanceCacheHelper_001", GLApp.instance.reportModule()));
    }

    public static void clear(String queryId) {
        String plBalCacheId = getCache().get(queryId + "#plBalCache");
        if (plBalCacheId != null) {
            getCache().remove(queryId + "#plBalCache");
            Algo.removeCacheDataSet(plBalCacheId);
        }
    }
}
