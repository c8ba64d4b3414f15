/*
 * Walks a cached summary-balance dataset and hands it back in batches, stopping at each summary
 * row that needs detail rows and returning that row together with a lazy iterator of its details.
 * The cursor curSumRowIndex can survive across requests: cache(cacheId) stores it with the
 * dataset's cache id in the distributed report cache, create(cacheId) rebuilds the merger from
 * there or reuses the one in the thread cache, and close drops both entries. Callers loop on
 * hasNext and nextSumAndDetailRows, and can flush the rest with getAllRemainingRows.
 */
package kd.fi.gl.report.accbalance.v2;

import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.accbalance.AccBalEmptyRowCollUtil;
import kd.fi.gl.report.accbalance.v2.collect.DetailBalCollectService;
import kd.fi.gl.report.accbalance.v2.model.BalGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.util.GLApp;

public class DetailBalanceMerger {

    /**
     * Index of the next unread summary row; it equals the row count once every row is consumed.
     */
    private int curSumRowIndex;
    private final CachedDataSet summaryBal;
    private final Algo algo;

    private final AccBalActionTracer tracer;

    public DetailBalanceMerger(CachedDataSet summaryBal, int curSumRowIndex, Algo algo) {
        this.tracer = AccBalActionTracer.get();
        this.summaryBal = summaryBal;
        this.curSumRowIndex = curSumRowIndex;
        this.algo = algo;
    }

    static DistributeCache getCache() {
        return CacheHelper.getDistributeCache(CacheModule.report);
    }

    public static DetailBalanceMerger create(DataSet summaryBal, Algo algo) {
        CachedDataSet summaryBalCache = summaryBal.cache(CacheHint.getDefault());
        // The same key format is used by create(String), cache and close, so a later lookup finds
        // this instance only if it is given this dataset's cache id.
        String cacheKey = summaryBalCache.getCacheId() + "#BalanceMerger";
        DetailBalanceMerger merger = new DetailBalanceMerger(summaryBalCache, 0, algo);
        ThreadCache.put(cacheKey, merger);
        return merger;
    }

    public static DetailBalanceMerger create(String cacheId, Algo algo) {
        try {
            String cacheKey = cacheId + "#BalanceMerger";
            String mergeInfoStr = getCache().get(cacheKey);
            // Nothing was cached under this id, so the caller gets null rather than an exception.
            if (mergeInfoStr == null) {
                return null;
            }
            MergerInfo mergerInfo = JSONUtils.cast(mergeInfoStr, MergerInfo.class);
            DetailBalanceMerger merger = (DetailBalanceMerger) ThreadCache.get(cacheKey);
            // A merger already in the thread cache is reused, but its cursor is always reset to
            // the stored value.
            if (merger == null) {
                CachedDataSet summaryBal = Algo.getCacheDataSet(mergerInfo.getSummaryBalCacheId());
                merger = new DetailBalanceMerger(summaryBal, mergerInfo.getCurIndex(), algo);
                ThreadCache.put(cacheKey, merger);
            } else {
                merger.curSumRowIndex = mergerInfo.getCurIndex();
            }
            return merger;
        } catch (Exception e) {
            LogFactory.getLog(DetailBalanceMerger.class).error(e);
            throw new KDBizException(ResManager.loadKDString("报表缓存已失效，请重新查询。", "DetailBalanceMerger_001", GLApp.instance.reportModule(), new Object[0]));
        }
    }


    public boolean hasNext() {
        return curSumRowIndex < summaryBal.getRowCount();
    }

    // 从当前位置拉取余额汇总行,遇到有明细行的汇总行即返回该批汇总行及其明细行
    public Tuple<DataSet, Iterator<BalanceRow>> nextSumAndDetailRows(AccBalQueryContext context) {
        RowMeta rowMeta = summaryBal.getRowMeta();
        DataSetBuilder resBuilder = algo.createDataSetBuilder(rowMeta);
        // Resumes reading from the cursor to the end of the summary rows.
        Iterator<Row> summaryBalItr =  summaryBal.iterator(curSumRowIndex, summaryBal.getRowCount());
        if (!summaryBalItr.hasNext()) {
            return null;
        }
        while(summaryBalItr.hasNext()) {
            // The cursor moves before the row is handled, so a row that is returned or skipped
            // counts as consumed.
            curSumRowIndex++;
            Row nextSummaryRow = summaryBalItr.next();
            BalSumGroup nextGrp = createGrp(context, rowMeta, nextSummaryRow);
            tracer.fetchDetailGrpRow(nextGrp);
            // Rows not flagged as detail summaries pass straight into the batch.
            if (!nextSummaryRow.getBoolean("detailSumRow")) {
                resBuilder.append(nextSummaryRow);
                continue;
            }
            // Whether details are shown depends on the account long number looked up from the
            // row's master id.
            boolean showAssist = context.needShowAssist(context.getLongNumByMid(nextSummaryRow.getLong("acctmid")));
            if (!showAssist) {
                resBuilder.append(nextSummaryRow);
                continue;
            }
            Map<BalGroup, BalanceRow> plBalMap = PLBalanceCacheHelper.getPlBalFromCache(context, nextGrp);
            Iterator<BalanceRow> detailBalItr = DetailBalCollectService.getData(nextGrp,
                    plBalMap, context);
            // Guava's transform is lazy, so each detail row is added to the running totals only
            // when the filter step or the caller pulls it.
            Iterator<BalanceRow> iterator = Iterators.transform(detailBalItr, row -> {
                context.getTotalCollectService().sum(row);
                return row;
            });
            detailBalItr = AccBalEmptyRowCollUtil.tryFilterSingleEmptyDetailGrpRow(
                    nextGrp, iterator, context);
            // The batch ends with the first summary row that has detail rows, and the caller must
            // drain its iterator before asking for the next batch.
            if (detailBalItr.hasNext()) {
                resBuilder.append(nextSummaryRow);
                return new Tuple<>(resBuilder.build(), detailBalItr);
            } else if (nextSummaryRow.getBoolean("isallzero")){ //没有明细行且余额全为0
                // The row is left out of the output, and the row limit counter is incremented.
                context.getRowLimit().increment();//跳过当前行
                continue;
            }
            // A summary row with no details that is not all zero is still kept.
            resBuilder.append(nextSummaryRow);
        }
        // Every row was read without meeting a row that has detail rows, so the batch comes with
        // an empty detail iterator.
        return new Tuple<>(resBuilder.build(), Collections.emptyIterator());
    }

    //不再拉取明细行,直接返回剩余的余额汇总行
    public DataSet getAllRemainingRows() {
        RowMeta rowMeta = summaryBal.getRowMeta();
        DataSetBuilder resBuilder = algo.createDataSetBuilder(rowMeta);
        summaryBal.iterator(curSumRowIndex, summaryBal.getRowCount()).forEachRemaining(resBuilder::append);
        // Moves the cursor to the end, so hasNext turns false.
        curSumRowIndex = summaryBal.getRowCount();
        return resBuilder.build();
    }

    public RowMeta getRowMeta() {
        return summaryBal.getRowMeta();
    }

    private static BalSumGroup createGrp(AccBalQueryContext context, RowMeta rowMeta, Row balRow) {
        // A field missing from the row meta counts as 0 in the group key.
        int index = rowMeta.getFieldIndex("org", false);
        long org = index >= 0 ? balRow.getLong(index) : 0L;
        index = rowMeta.getFieldIndex("acctmid", false);
        long acct = index >= 0 ? balRow.getLong(index) : 0L;
        index = rowMeta.getFieldIndex("currency", false);
        long currency = index >= 0 ? balRow.getLong(index) : 0L;
        return BalSumGroup.createGrp(context, org, acct, currency);
    }

    public static void close(String cacheId) {
        String cacheKey = cacheId + "#BalanceMerger";
        // Clears both the thread-local instance and the stored cursor for this id.
        ThreadCache.remove(cacheKey);
        getCache().remove(cacheKey);
    }

    public void cache(String cacheId) {
        String cacheKey = cacheId + "#BalanceMerger";
        MergerInfo mergerInfo = new MergerInfo();
        mergerInfo.setCurIndex(curSumRowIndex);
        mergerInfo.setSummaryBalCacheId(summaryBal.getCacheId());
        try {
            getCache().put(cacheKey, JSONUtils.toString(mergerInfo));
        } catch (IOException e) {
            // The serialization IOException is rethrown unchecked, so callers do not handle it.
            throw new IllegalStateException(e);
        }
    }


    /**
     * The JSON form saved in the distributed cache: the summary dataset's cache id and the cursor
     * position.
     */
    static class MergerInfo {
        private String summaryBalCacheId;
        private int curIndex;


        public String getSummaryBalCacheId() {
            return summaryBalCacheId;
        }

        public void setSummaryBalCacheId(String summaryBalCacheId) {
            this.summaryBalCacheId = summaryBalCacheId;
        }

        public int getCurIndex() {
            return curIndex;
        }

        public void setCurIndex(int curIndex) {
            this.curIndex = curIndex;
        }
    }
}
