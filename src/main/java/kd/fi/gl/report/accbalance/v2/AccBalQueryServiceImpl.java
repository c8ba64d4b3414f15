/*
 * Builds the account-balance report for a batched report query, one DataSet per AccBalBatchRow.
 * queryByBatch picks one of three paths: a total batch, a single batch row, or any other batch. A
 * total batch builds an empty DataSet that only fixes the columns and unions the grand totals from
 * TotalCollectService. A single batch row is split into one sub-query per first-level account, and
 * these run in parallel. Any other batch goes through doBatchQuery, which either collects balances
 * directly or, with sub-batching on, uses a DetailBalanceMerger to hand out summary and detail
 * rows over several calls. Everything shared between calls is keyed by the batch cache id: the row
 * limit, the row ids, the collected totals, the merger and the out-of-limit flag. Each of these is
 * written back to the cache at the end of a call.
 */
package kd.fi.gl.report.accbalance.v2;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.accbalance.AccBalTallLevelFilter;
import kd.fi.gl.report.accbalance.v2.collect.AccBalCollectService;
import kd.fi.gl.report.accbalance.v2.collect.CollectUtils;
import kd.fi.gl.report.accbalance.v2.collect.OrgTreeInfo;
import kd.fi.gl.report.accbalance.v2.collect.TotalCollectService;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.LocalAmtResultField;
import kd.fi.gl.report.accbalance.v2.model.QtyResultField;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.batchquery.IQueryService;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.v2.core.ResultField;

public class AccBalQueryServiceImpl implements IQueryService<AccBalBatchRow> {

    private static final Log logger = LogFactory.getLog(AccBalQueryServiceImpl.class);
    /**
     * One Algo instance shared by every DataSet this service builds through getAlgo, so the
     * results of toDataSet and the merger's DataSets come from the same Algo and can be unioned.
     */
    private final Algo algo = Algo.create("AccBal#BatchQuery");
    /**
     * Names of the result columns built in getResultFields; they are kept as constants so the same
     * names can be used wherever these columns are read.
     */
    public static final String DETAIL_SUM_ROW = "detailSumRow";
    public static final String ACCT_MID = "acctmid";
    public static final String IS_ALL_ZERO = "isallzero";

    public Algo getAlgo() {
        return algo;
    }

    @Override
    public DataSet queryByBatch(AccBalBatchRow batchRow, ReportQueryParam queryParam, Object selectObj) {
        // The cast requires the report to run in batch mode; the batch cache id becomes queryId,
        // the key for all state that carries over between batch calls.
        ReportBatchQueryInfo batchInfo = (ReportBatchQueryInfo) queryParam.byBatchInfo();
        String queryId = batchInfo.getBatchByDataSetCacheId();

        // Builds or reuses the MulOrgQPRpt for the gl_rpt_accountbalance form through the thread
        // cache, so every branch below reads the same parsed parameters.
        MulOrgQPRpt param = (MulOrgQPRpt) QueryParamFactory.createOrGetWithThreadCache(queryParam, "gl_rpt_accountbalance", false);

        // The tracer is closed when the call ends, whichever way it ends; the catch below logs any
        // Throwable, Errors included, and rethrows it as KDBizException with SYS_ERR, so callers
        // only see that type.
        try (AccBalActionTracer tracer = AccBalActionTracer.get()) {
            // These three helpers are built from queryId, which lets row numbering, the row count
            // against the limit and the collected totals carry on across batch calls; each is
            // written back at the end of the call.
            RowLimitManager rowLimit = new RowLimitManager(queryId);
            RowIdGenerator rowIdGenerator = new RowIdGenerator(queryId);
            TotalCollectService totalCollector = TotalCollectService.create(queryId, new StateChart(param));

            DataSet res;
            // Non-total batches produce rows and add to the totals; only the total batch turns the
            // cached totals into summary rows.
            if (!batchRow.isTotalBatch()) {
                if (batchRow.isSingleBatchRow()) {
                    res = doSingleBatchQuery(queryId, param, rowLimit, rowIdGenerator, totalCollector);
                } else {
                    res = doBatchQuery(batchRow, queryId, param, rowLimit, rowIdGenerator, totalCollector, null);
                }
                // A null result, which only doSingleBatchQuery returns, exits before anything is
                // cached, so this call stores no totals, row ids or row count.
                if (res == null) {
                    return null;
                }
                // 缓存本批次收集的合计数据
                totalCollector.cache();
            } else {
                // 合计行本位币
                long totalLocalCurr = 0;
                // The context is opened here only so that the column layout can be built from an
                // empty iterator; it is closed before the totals are read.
                try (AccBalQueryContext context = AccBalQueryContext.open(param, batchRow, rowLimit, rowIdGenerator, totalCollector)) {
                    List<ResultField<BalanceRow>> resultFields = getResultFields(param, context);
                    //创建结构
                    res = toDataSet(resultFields, Collections.emptyIterator(), context);

                    // With one local currency the total rows carry the query's local currency;
                    // otherwise totalLocalCurr stays 0 and is passed as 0.
                    if (context.getStateChart().isSingleLocalCrr()) {
                        totalLocalCurr = param.getCurLocal();
                    }
                }

                // 汇总行
                DataSet total = totalCollector.getData(param, res.getRowMeta(), totalLocalCurr);
                res = res.union(total);

                //超限标记写入缓存
                if (rowLimit.isOutOfRowLimit()) {
                    setOutOfLimit(queryId);
                }
            }

            // Both caches are written after every non-null result, so the next batch continues the
            // row ids and the row count where this one stopped.
            rowIdGenerator.cacheResult();
            rowLimit.cacheResult();

            // Every path ends in the same tall-level filter; it runs after the caches are written,
            // so rows it removes were already counted and numbered.
            return res.filter(new AccBalTallLevelFilter(param));
        } catch (Throwable e) {
            LogFactory.getLog(AccBalQueryServiceImpl.class).error(e);
            throw new KDBizException(e, GLErrorCode.SYS_ERR);
        }
    }

    /**
     * Stores the string "true" in the distributed report cache under queryId plus "#outoflimit".
     */
    private void setOutOfLimit(String queryId) {
        CacheHelper.getDistributeCache(CacheModule.report).put(queryId + "#outoflimit", "true");
    }

    /**
     * Splits the query into one batch per first-level account and runs each through doBatchQuery
     * on a ThreadService task under the caller's RequestContext. It waits for the tasks in split
     * order and joins their rows into one DataSet. It returns null when no batch produced a row
     * meta.
     */
    private DataSet doSingleBatchQuery(String queryId,
                                       MulOrgQPRpt param,
                                       RowLimitManager rowLimit,
                                       RowIdGenerator rowIdGenerator,
                                       TotalCollectService totalCollector) {

        List<AccBalBatchRow> batchRows = getSplitBatchs(param);

        List<Future<List<AbstractRow>>> batchResults = new ArrayList<>(batchRows.size());

        // The union of entity orgs and selected orgs is built once, so all tasks share a single
        // OrgTreeInfo instead of building one each; it is null when the org tree is not shown.
        Set<Long> allOrgs = new HashSet<>(param.getAllEntityOrgs());
        allOrgs.addAll(param.getOrgs());

        OrgTreeInfo orgTreeInfo = param.isShowOrgTree() ? new OrgTreeInfo(param.getOrgViewId(), allOrgs) : null;

        // The RequestContext is taken on the calling thread and passed to each task, because the
        // worker threads run under this context.
        final RequestContext context = RequestContext.getOrCreate();
        // A one-element array lets the lambdas store a value; every task overwrites it, so
        // whichever meta is stored last is used and all batches must produce the same columns.
        final RowMeta[] rowMeta = {null};

        batchRows.forEach(batchRow -> {
            Future<List<AbstractRow>> oneBatchDs = ThreadService.submit(() -> {
                        DataSet queryDs = doBatchQuery(batchRow, queryId, param, rowLimit, rowIdGenerator, totalCollector, orgTreeInfo);

                        // This write happens in a worker thread; Future.get below makes it visible
                        // to the calling thread before rowMeta[0] is read.
                        rowMeta[0] = queryDs.getRowMeta();

                        // Each row is persisted and collected into a list inside the worker, so
                        // the worker reads its DataSet to the end before returning.
                        return Lists.newArrayList(
                                Iterators.transform(queryDs, row -> ((AbstractRow) row).persist()));
                    },
                    TaskType.GL_ACCOUNT_BALANCE_QUERY_DATA,
                    context);
            // Futures are kept in submission order, which matches the sorted order of the
            // first-level accounts.
            batchResults.add(oneBatchDs);
        });

        DataSet res = null;
        try {
            List<AbstractRow> resRows = new ArrayList<>(1024);
            // get blocks in split order, so the output follows the account number order no matter
            // which task finishes first.
            for (Future<List<AbstractRow>> batchResult : batchResults) {
                resRows.addAll(batchResult.get());
            }

            // This happens when no batches were split, for example when the account tree has no
            // first-level entries, so no task ever set a meta.
            if (rowMeta[0] == null) {
                // empty
                return null;
            }

            // The collected rows are turned back into one DataSet from their values, using the
            // meta stored by the tasks.
            res = Algo.create("doSingleBatchQuery")
                    .createDataSet(
                            Iterators.transform(resRows.iterator(), AbstractRow::values),
                            rowMeta[0]);
        } catch (Exception e) {
            // An ExecutionException from a task, or an interruption, is wrapped here; queryByBatch
            // then turns it into KDBizException.
            throw new IllegalStateException(e);
        }
        return res;
    }

    /**
     * 构造单表多批次的批次参数
     * <p>
     * 按一级科目拆分批次, 每批包含其下级科目的mid
     */
    private List<AccBalBatchRow> getSplitBatchs(MulOrgQPRpt param) {
        // The account filter comes from the report's filter info and limits which accounts the
        // level tree contains.
        QFilter extFilter = RptUtil.filterAccbalAccount(param.getFilterInfo());

        AcctLevelTree acctLevelTree = AcctLevelTree.create(param, extFilter);
        // Sorting by the first-level number string makes the batch order the same on every run;
        // the comparison is textual, so "10" sorts before "9".
        List<Map.Entry<String, Set<Long>>> firstLevelNum2ChildrenMid = new ArrayList<>(acctLevelTree.getFirstLevelNum2ChildrenMid().entrySet());
        firstLevelNum2ChildrenMid.sort(Map.Entry.comparingByKey());

        List<AccBalBatchRow> batchRows = new ArrayList<>();
        // With a partition size of 1 each first-level account becomes its own batch; the inner
        // loop already accepts several entries, so a larger size would group accounts into one
        // batch.
        Lists.partition(firstLevelNum2ChildrenMid, 1).forEach(x -> {
            AccBalBatchRow batchRow = new AccBalBatchRow();
            List<String> nums = new ArrayList<>(5);
            List<Long> mids = new ArrayList<>(5);

            x.forEach(num2Mids -> {
                nums.add(num2Mids.getKey());
                mids.addAll(num2Mids.getValue());
            });

            batchRow.setAcctNums(nums);
            // A first-level account with no child mids is marked as a no-data batch instead of
            // getting an empty mid list, so it is filled with placeholder rows and not queried.
            if (mids.size() != 0) {
                batchRow.setAcctMids(mids);
            } else {
                batchRow.setNoDataBatch(true);
            }

            batchRows.add(batchRow);
        });

        AccBalActionTracer.get().logSplitSingleBatch(batchRows);
        return batchRows;
    }

    /**
     * Runs one batch inside its own AccBalQueryContext, which is closed on return. It has three
     * cases: sub-batched queries, a batch past the row limit that gets an empty result, and direct
     * collection whose rows are all added to the totals.
     */
    DataSet doBatchQuery(AccBalBatchRow batchRow,
                         String queryId,
                         MulOrgQPRpt qpRpt,
                         RowLimitManager rowLimit,
                         RowIdGenerator rowIdGenerator,
                         TotalCollectService totalCollector,
                         OrgTreeInfo orgTreeInfo
    ) {
        try (AccBalQueryContext context = AccBalQueryContext.open(qpRpt, batchRow, rowLimit, rowIdGenerator, totalCollector)) {
            // orgTreeInfo is null unless the caller is doSingleBatchQuery with the org tree shown.
            context.setOrgTreeInfo(orgTreeInfo);
            context.setQueryId(queryId);

            List<ResultField<BalanceRow>> resultFields = getResultFields(qpRpt, context);
            DataSet res;

            final StateChart stateChart = context.getStateChart();

            // Sub-batching is checked before the row limit because doMultiOrgAndAssistQuery checks
            // the limit itself and must still manage the cached merger.
            if (batchRow.isEnableSubBatch()) {
                res = doMultiOrgAndAssistQuery(batchRow, resultFields, queryId, context);
            } else if (context.getRowLimit().isOutOfRowLimit()) {
                // Past the row limit the batch still returns the full column structure with no
                // rows, so later unions line up.
                res = toDataSet(resultFields, new ArrayList<>(), context);
            } else {
                AccBalCollectService collectService = AccBalCollectService.getInstance();

                List<BalanceRow> balanceRows;
                if (batchRow.isNoDataBatch()) {
                    balanceRows = collectService.fillNotExistedAcctRow(new ArrayList<>(), context);
                } else {
                    // The AlgoContext only scopes the Algo work done during collection and is
                    // closed right after it.
                    try (AlgoContext algoContext = Algo.newContext()) {
                        // Summary data is collected with assist detail only when the state chart
                        // shows assists.
                        balanceRows = collectService.collectSummaryData(context, stateChart.isShowAssist());
                    }
                }

                // Every row of this batch goes into the totals here; the sub-batch path adds only
                // selected detail-sum rows.
                context.getTotalCollectService().sumAll(balanceRows);

                res = toDataSet(resultFields, balanceRows, context);
            }

            return res;
        }
    }

    /**
     * Converts an iterator of rows, as used for the empty total structure and the merger's detail
     * rows; these rows skip the shouldShowQty pass. The measure unit data is loaded only if it is
     * not loaded yet, so later calls reuse what the context already holds.
     */
    DataSet toDataSet(List<ResultField<BalanceRow>> resultFields, Iterator<BalanceRow> resultRows, AccBalQueryContext context) {
        if (context.getStateChart().isShowQty() && context.getMeasureUnitIdToName() == null) {
            postProcessQtyPrecision(Collections.emptyList(), context.getStateChart(), context);
        }
        // Each row gets its account direction from the context before its fields are read, because
        // the balAdjust lambdas in getResultFields depend on getAccountDc.
        return ResultField.toDataSet(resultFields, resultRows, row -> row.setAccountDc(context.getAcctDcByMid(row.getAccountMid())), getAlgo());
    }

    /**
     * Converts a full list: when quantities are shown, shouldShowQty must be settled before the
     * precision step, and both run before any row becomes a DataSet.
     */
    DataSet toDataSet(List<ResultField<BalanceRow>> resultFields, List<BalanceRow> resultRows, AccBalQueryContext context) {
        if (context.getStateChart().isShowQty()) {
            // shouldShowQty 后处理
            postProcessShouldShowQty(resultRows, context.getStateChart(), context);

            // qty 计量单位精度
            postProcessQtyPrecision(resultRows, context.getStateChart(), context);
        }

        return toDataSet(resultFields, resultRows.iterator(), context);
    }

    /**
     * Decides, for each summary row, whether its quantity columns are shown: a row keeps its
     * quantity only if its whole subtree uses at most one measure unit, and every row shows it
     * when there is one unit in total.
     */
    private void postProcessShouldShowQty(List<BalanceRow> rows, StateChart stateChart, AccBalQueryContext context) {
        // 勾选了多计量单位汇总, 实际上都要展示数量
        if (stateChart.isMulUnitSumEnabled()) {
            return;
        }

        // 如果全局计量单位集合大小为 1, 说明全局唯一, 不可能存在多个计量单位
        final Set<Long> globalMeasureUnits = context.getTotalCollectService().getMeasureUnits();
        long singleMeasureUnitId = 0;
        synchronized (globalMeasureUnits) {
            if (globalMeasureUnits.size() == 1) {
                singleMeasureUnitId = globalMeasureUnits.iterator().next();
            }
        }

        // A value of 0 means the global set is empty or holds several units; with exactly one unit
        // every row that is not DEFAULT or TOTAL shows its quantity, and no subtree check is
        // needed.
        if (singleMeasureUnitId > 0) {
            for (BalanceRow row : rows) {
                if (row.getRowType() != RowType.DEFAULT
                        && row.getRowType() != RowType.TOTAL
                        && !row.isShouldShowQty()) {
                    row.setShouldShowQty(true);
                }
            }
            return;
        }

        // 按 pid 建立父子关系索引
        Map<Integer, List<BalanceRow>> pid2Children = new HashMap<>(rows.size());
        for (BalanceRow row : rows) {
            pid2Children.computeIfAbsent(row.getPid(), k -> new ArrayList<>()).add(row);
        }

        // 对于显示了数量的汇总行，检查子树计量单位
        for (BalanceRow row : rows) {
            // DEFAULT and TOTAL rows keep their flag, and rows already hidden stay hidden; only
            // summary rows currently showing quantity are checked.
            if (row.getRowType() == RowType.DEFAULT
                    || row.getRowType() == RowType.TOTAL) {
                continue;
            }

            if (!row.isShouldShowQty()) {
                continue;
            }

            // 收集子树的计量单位
            Set<Long> measureUnits = new HashSet<>();
            collectMeasureUnits(row.getRowId(), pid2Children, measureUnits);

            // 子树中有多个计量单位，则不展示数量
            row.setShouldShowQty(measureUnits.size() <= 1);
        }
    }

    /**
     * Walks the subtree depth first through pid2Children and adds each positive unit to
     * measureUnits, which the caller owns and reads afterwards; the walk relies on the pid links
     * forming a tree.
     */
    private void collectMeasureUnits(int rowId, Map<Integer, List<BalanceRow>> pid2Children,
                                     Set<Long> measureUnits) {
        List<BalanceRow> children = pid2Children.get(rowId);
        if (children == null || children.isEmpty()) {
            return;
        }
        for (BalanceRow child : children) {
            // 计量单位为 0 的行不参与计量单位比较
            long mu = child.getMeasureUnit();
            if (mu > 0) {
                measureUnits.add(mu);
            }
            // 继续递归收集子节点的计量单位
            collectMeasureUnits(child.getRowId(), pid2Children, measureUnits);
        }
    }

    /**
     * 如果只存在唯一的计量单位，设置其精度；展示数量时加载计量单位名称
     *
     * @param rows       结果行
     * @param stateChart 状态图
     * @param context    参数
     */
    private void postProcessQtyPrecision(List<BalanceRow> rows, StateChart stateChart, AccBalQueryContext context) {
        // Reads the shared unit set under its lock and copies it, so the lock is not held while
        // measure units are loaded.
        final Set<Long> measureUnits = context.getTotalCollectService().getMeasureUnits();
        int muSize;
        long singleMuId;
        List<Long> muIdList;

        synchronized (measureUnits) {
            muSize = measureUnits.size();
            // For example, a set {12} gives muSize 1 and singleMuId 12, while {12, 15} gives 0.
            singleMuId = muSize == 1
                    ? measureUnits.iterator().next()
                    : 0;
            muIdList = new ArrayList<>(measureUnits);
        }

        // The single unit id is always stored, even when it is 0, because the measureunit column
        // uses it as the fallback for rows with no unit.
        context.setSingleMeasureUnitId(singleMuId);

        // 批量加载计量单位数据
        boolean needPrecision = singleMuId > 0L;
        boolean needNames = stateChart.isShowQty();

        Map<Long, String> muIdToName = null;
        if ((needPrecision || needNames) && !muIdList.isEmpty()) {
            try {
                // All units are loaded in one cached call keyed by id; get(singleMuId) boxes the
                // id to Long, which matches the Long keys cast back below.
                Map<Object, DynamicObject> muMap = BusinessDataServiceHelper.loadFromCache(
                        muIdList.toArray(new Object[0]), "bd_measureunits");

                // Precision is stored only for a single unit; with several units the context keeps
                // whatever precision it already had.
                if (needPrecision) {
                    DynamicObject singleMuObj = muMap.get(singleMuId);
                    if (singleMuObj != null) {
                        context.setSingleMeasureUnitPrecision(singleMuObj.getInt("precision"));
                    }
                }

                if (needNames) {
                    muIdToName = new HashMap<>(muMap.size());
                    for (Map.Entry<Object, DynamicObject> entry : muMap.entrySet()) {
                        DynamicObject muObj = entry.getValue();
                        if (muObj != null) {
                            // A unit that loaded as null gets no name, so getMeasureUnitName
                            // receives no entry for it.
                            muIdToName.put((Long) entry.getKey(),
                                    muObj.getString("name"));
                        }
                    }
                    context.setMeasureUnitIdToName(muIdToName);
                }
            } catch (Exception e) {
                // 容错：计量单位加载失败不影响报表主流程
                logger.warn("AccBal#measureunit(v2): batch load measureunits failed, ids={}: {}",
                        muIdList, e.getMessage());
            }
        }

        // qty 精度调试日志
        logger.info("AccBal#qtyPrecision: measureUnits.size={}, singleMuId={}, precision={}, ids={}, muNames={}",
                muSize, singleMuId, context.getSingleMeasureUnitPrecision(), measureUnits,
                muIdToName != null ? muIdToName.size() : 0);
    }

    //开启了多组织或者辅助核算查询时, 按子批次合并汇总与明细, merger在子批次间缓存
    DataSet doMultiOrgAndAssistQuery(final AccBalBatchRow batchRow,
                                     List<ResultField<BalanceRow>> resultFields,
                                     final String queryId,
                                     final AccBalQueryContext context
    ) {
        // Past the row limit the batch returns an empty structure before touching the merger, so
        // the cached merger is neither advanced nor written back.
        if (context.getRowLimit().isOutOfRowLimit()) {
            return toDataSet(resultFields, new LinkedList<>(), context);
        }

        final TotalCollectService totalCollectService = context.getTotalCollectService();
        DetailBalanceMerger merger = null;
        DataSet res = null;
        // The summary sub-batch starts a new round: it clears the merger and PL balance cache for
        // queryId, then collects summary rows without assist detail.
        if (batchRow.isSummaryBatch()) {
            //汇总批次重新收集数据, 先清除缓存的merger
            DetailBalanceMerger.close(queryId);
            PLBalanceCacheHelper.clear(queryId);
            //收集汇总数据
            AccBalCollectService collectService = AccBalCollectService.getInstance();
            if (batchRow.isNoDataBatch()) {
                List<BalanceRow> balRows = collectService.fillNotExistedAcctRow(new ArrayList<>(), context);
                res = toDataSet(resultFields, balRows, context);
            } else {
                List<BalanceRow> balRows = collectService.collectSummaryData(context, false);
                //把不展示辅助核算的明细汇总行累加到总合计
                balRows.stream()
                        .filter(r -> r.isDetailSumRow() && !context.needShowAssist(context.getLongNumByMid(r.getAccountMid())))
                        .forEach(totalCollectService::sum);

                DataSet summaryBal = toDataSet(resultFields, balRows, context);
                // If the summary alone goes past the row limit it is returned as is, and no merger
                // is created or cached.
                if (context.getRowLimit().isOutOfRowLimit()) {
                    return summaryBal;
                }
                // The summary rows are handed to the merger for later sub-batches; this sub-batch
                // returns an empty DataSet with the merger's columns.
                merger = DetailBalanceMerger.create(summaryBal, getAlgo());
                res = getAlgo().createDataSetBuilder(merger.getRowMeta()).build();
            }
        } else {//其它子批次先从merger拉取汇总, 再和明细做union
            // Later sub-batches reload the merger cached under queryId; if none is cached, res
            // stays null and an empty structure is returned at the end.
            merger = DetailBalanceMerger.create(queryId, getAlgo());
            if (merger != null) {
                // Each call gives the summary rows due next as a DataSet, plus an iterator of
                // detail rows; the summary rows go first in the union.
                final Tuple<DataSet, Iterator<BalanceRow>> sumAndDetailRows = merger.nextSumAndDetailRows(context);
                if (sumAndDetailRows != null) {
                    Iterator<BalanceRow> detailRows = sumAndDetailRows.item2;

                    //明细行先转为DataSet再union
                    DataSet detailBal = toDataSet(resultFields, detailRows, context);

                    res = sumAndDetailRows.item1.union(detailBal);

                    //最后一个子批次追加剩余的行
                    if (batchRow.isLastSubBatch() && merger.hasNext()) {
                        res = res.union(merger.getAllRemainingRows());
                    }
                } else {
                    // When the merger has no next group this sub-batch returns an empty DataSet
                    // with the merger's columns.
                    res = getAlgo().createDataSetBuilder(merger.getRowMeta()).build();
                }

                // Once this sub-batch crosses the row limit, all remaining summary rows are
                // appended at once; later sub-batches then return empty results at the limit check
                // above.
                if (context.getRowLimit().isOutOfRowLimit()) {
                    res = res.union(merger.getAllRemainingRows());
                }
            }
        }
        // The merger is written back after each sub-batch so the next call continues from where
        // this one stopped.
        if (merger != null) {
            merger.cache(queryId);
        }

        // res is still null when the merger was missing, so an empty structure with the query's
        // columns is returned instead.
        if (res == null) {
            res = toDataSet(resultFields, new LinkedList<>(), context);
        }
        return res;
    }

    /**
     * Builds the output columns in the order they are added. The groups present depend on the
     * query: org tree, org, original currency, quantity and reporting currency. Flags come from a
     * StateChart built from qpRpt, except singleLocalCrr, which comes from the context's state
     * chart.
     */
    private static List<ResultField<BalanceRow>> getResultFields(MulOrgQPRpt qpRpt, AccBalQueryContext context) {
        boolean isForeignCur = qpRpt.getCurType() == CurType.FOREIGN;
        boolean singleLocalCrr = context.getStateChart().isSingleLocalCrr();
        long curLocal = qpRpt.getCurLocal();
        long currency = qpRpt.getCurrency();
        boolean showByDc = qpRpt.isShowDataByDC();
        long pOrg = qpRpt.getPorg();
        StateChart stateChart = new StateChart(qpRpt);

        List<ResultField<BalanceRow>> res = new LinkedList<>();
        res.add(new ResultField<>("rowtype", DataType.StringType, r -> r.getRowType().name()));
        // With a single local currency every row reports the query's local currency instead of its
        // own.
        res.add(new ResultField<>("currencylocalid", DataType.LongType, row -> singleLocalCrr ? curLocal : row.getLocalCurr()));
        if (stateChart.isShowOrgTree()) {
            res.add(new ResultField<>("rowid", DataType.IntegerType, BalanceRow::getRowId));
            res.add(new ResultField<>("pid", DataType.IntegerType, BalanceRow::getPid));
            res.add(new ResultField<>("isgroupnode", DataType.BooleanType, BalanceRow::isSumRow));
            res.add(new ResultField<>("orglevel", DataType.IntegerType, BalanceRow::getOrgLevel));
            res.add(new ResultField<>("islink", DataType.BooleanType, BalanceRow::isLink));
        }
        res.add(new ResultField<>(DETAIL_SUM_ROW, DataType.BooleanType, BalanceRow::isDetailSumRow));
        if (stateChart.isShowOrg()) {
            res.add(new ResultField<>("org", DataType.LongType, BalanceRow::getOrgId));
        }
        // For example, with orgs shown a row with org 0 reports pOrg and a row with org 8 reports
        // 8; with orgs hidden every row reports pOrg.
        res.add(new ResultField<>("flexorgid", DataType.LongType, r -> stateChart.isShowOrg() ? (r.getOrgId() == 0 ? pOrg : r.getOrgId()) : pOrg));
        // The account and accountnumber columns both hold the account id found from the row's mid.
        res.add(new ResultField<>("account", DataType.LongType, r -> context.getAcctIdByMid(r.getAccountMid())));
        res.add(new ResultField<>("accountnumber", DataType.LongType, r -> context.getAcctIdByMid(r.getAccountMid())));
        res.add(new ResultField<>("number", DataType.StringType, r -> context.getAcctNumByMid(r.getAccountMid())));
        res.add(new ResultField<>(ACCT_MID, DataType.LongType, BalanceRow::getAccountMid));
        // Assist group ids of zero or below are written as 0.
        res.add(new ResultField<>("assgrp", DataType.LongType, r -> r.getAssgrpId() <= 0 ? 0 : r.getAssgrpId()));
        // isallzero is true only for a detail-sum row that has no amount under the context's check
        // getters; every other row gets false.
        res.add(new ResultField<>(IS_ALL_ZERO, DataType.BooleanType, r -> r.isDetailSumRow() && !CollectUtils.hasAmt(r, context.getCheckAmtGetters())));

        List<String> comAssist = qpRpt.getCommonAssistKeys();
        // One column per common assist key, named key plus "id"; for keys [a, b] and a row with
        // ids [5], aid is 5 and bid is 0.
        for (int i = 0; i < comAssist.size(); i++) {
            final int finalI = i;
            res.add(new ResultField<>(comAssist.get(i) + "id", DataType.LongType, r -> {
                long[] comAssistValues = r.getComAssistIds();
                return finalI < comAssistValues.length ? comAssistValues[finalI] : 0L;
            }));
        }
        //本位币
        res.add(new LocalAmtResultField(singleLocalCrr, "yearbdebitlocal", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getYearBeginLocal(), row.getAccountDc(), showByDc, true)));
        res.add(new LocalAmtResultField(singleLocalCrr, "yearbcreditlocal", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getYearBeginLocal(), row.getAccountDc(), showByDc, false)));
        res.add(new LocalAmtResultField(singleLocalCrr, "begindebitlocal", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getBeginLocal(), row.getAccountDc(), showByDc, true)));
        res.add(new LocalAmtResultField(singleLocalCrr, "begincreditlocal", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getBeginLocal(), row.getAccountDc(), showByDc, false)));
        res.add(new LocalAmtResultField(singleLocalCrr, "debitlocal", DataType.BigDecimalType, BalanceRow::getDebitLocal));
        res.add(new LocalAmtResultField(singleLocalCrr, "creditlocal", DataType.BigDecimalType, BalanceRow::getCreditLocal));
        res.add(new LocalAmtResultField(singleLocalCrr, "enddebitlocal", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getEndLocal(), row.getAccountDc(), showByDc, true)));
        res.add(new LocalAmtResultField(singleLocalCrr, "endcreditlocal", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getEndLocal(), row.getAccountDc(), showByDc, false)));
        res.add(new LocalAmtResultField(singleLocalCrr, "yeardebitlocal", DataType.BigDecimalType, BalanceRow::getYearDebitLocal));
        res.add(new LocalAmtResultField(singleLocalCrr, "yearcreditlocal", DataType.BigDecimalType, BalanceRow::getYearCreditLocal));

        // For the foreign currency type every row reports the chosen currency; otherwise the row's
        // own currency id is used.
        res.add(new ResultField<>("currency", DataType.LongType, r -> isForeignCur ? currency : r.getCurrencyId()));
        //原币
        if (stateChart.isQueryCurrency()) {
            res.add(new ResultField<>("yearbdebitfor", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getYearBeginFor(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("yearbcreditfor", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getYearBeginFor(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("begindebitfor", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getBeginFor(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("begincreditfor", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getBeginFor(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("debitfor", DataType.BigDecimalType, BalanceRow::getDebitFor));
            res.add(new ResultField<>("creditfor", DataType.BigDecimalType, BalanceRow::getCreditFor));
            res.add(new ResultField<>("enddebitfor", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getEndFor(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("endcreditfor", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getEndFor(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("yeardebitfor", DataType.BigDecimalType, BalanceRow::getYearDebitFor));
            res.add(new ResultField<>("yearcreditfor", DataType.BigDecimalType, BalanceRow::getYearCreditFor));
        }
        //数量
        if (stateChart.isShowQty()) {
            // 优先使用行上的计量单位 ID；若行上为 0，退回全局唯一计量单位
            res.add(new ResultField<>("measureunit", DataType.LongType, r -> {
                // Rows with no unit fall back to the single unit that postProcessQtyPrecision
                // stored, which is 0 when there are several units.
                long mu = r.getMeasureUnit();
                return mu > 0 ? mu : context.getSingleMeasureUnitId();
            }));
            res.add(new ResultField<>(
                    "measureunitname",
                    DataType.StringType, r -> {
                        // 仅 DETAIL_SUMMARY / DEFAULT 行展示计量单位名称
                        if (r.getRowType() == RowType.DETAIL_SUMMARY
                                || r.getRowType() == RowType.DEFAULT) {
                            // Only DETAIL_SUMMARY and DEFAULT rows get a unit name; all other rows
                            // get an empty string.
                            return context.getMeasureUnitName(r.getMeasureUnit());
                        }
                        return "";
                    }
            ));

            res.add(new QtyResultField("yearbdebitqty", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getYearBeginQty(), row.getAccountDc(), showByDc, true)));
            res.add(new QtyResultField("yearbcreditqty", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getYearBeginQty(), row.getAccountDc(), showByDc, false)));
            res.add(new QtyResultField("begindebitqty", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getBeginQty(), row.getAccountDc(), showByDc, true)));
            res.add(new QtyResultField("begincreditqty", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getBeginQty(), row.getAccountDc(), showByDc, false)));
            res.add(new QtyResultField("debitqty", DataType.BigDecimalType, BalanceRow::getDebitQty));
            res.add(new QtyResultField("creditqty", DataType.BigDecimalType, BalanceRow::getCreditQty));
            res.add(new QtyResultField("enddebitqty", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getEndQty(), row.getAccountDc(), showByDc, true)));
            res.add(new QtyResultField("endcreditqty", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getEndQty(), row.getAccountDc(), showByDc, false)));
            res.add(new QtyResultField("yeardebitqty", DataType.BigDecimalType, BalanceRow::getYearDebitQty));
            res.add(new QtyResultField("yearcreditqty", DataType.BigDecimalType, BalanceRow::getYearCreditQty));
        }
        //report
        if (qpRpt.isShowRpt()) {
            // The reporting currency id is the same query-level value on every row.
            res.add(new ResultField<>("currencyrptid", DataType.LongType, r -> qpRpt.getCurRpt()));
            res.add(new ResultField<>("yearbdebitrpt", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getYearBeginRpt(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("yearbcreditrpt", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getYearBeginRpt(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("begindebitrpt", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getBeginRpt(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("begincreditrpt", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getBeginRpt(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("debitrpt", DataType.BigDecimalType, BalanceRow::getDebitRpt));
            res.add(new ResultField<>("creditrpt", DataType.BigDecimalType, BalanceRow::getCreditRpt));
            res.add(new ResultField<>("enddebitrpt", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getEndRpt(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("endcreditrpt", DataType.BigDecimalType, row -> CollectUtils.balAdjust(row.getEndRpt(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("yeardebitrpt", DataType.BigDecimalType, BalanceRow::getYearDebitRpt));
            res.add(new ResultField<>("yearcreditrpt", DataType.BigDecimalType, BalanceRow::getYearCreditRpt));
        }
        return res;
    }
}
