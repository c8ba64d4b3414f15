/*
 * Accumulates the grand-total row of the account balance report across batches of balance rows,
 * then turns it into a one-row DataSet. A 41-slot BigDecimal array holds ten columns each for
 * local, foreign and reporting currency and for quantity, plus a presence flag. create() rebuilds
 * the array for the current thread from the distributed cache, sum(), sumAll() and
 * collectEmptyRow() add into it, cache() writes the array and the collected measure-unit IDs back,
 * and getData() emits the row and deletes every cached copy. Call cache() after adding so later
 * create() calls for the same queryId see the totals, and call getData() only once at the end,
 * because it clears the state it reads.
 */
package kd.fi.gl.report.accbalance.v2.collect;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalActionTracer;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

/**
 * Instances come from create(). The constructor keeps the totals array it is given as is and does
 * not reshape it.
 */
public class TotalCollectService {

    private static final Log logger = LogFactory.getLog(TotalCollectService.class);

    /**
     * Running totals indexed by the int fields below, so the length must be at least count + 1
     * (41). An array read back from the cache is used unchanged, so its layout must match these
     * indexes.
     */
    private final BigDecimal[] totalData;

    /**
     * Distributed-cache key built as queryId + "#TotalSummary". The measure-unit list is stored
     * under the same key plus "_MU", and the instance is held in ThreadCache under this key too.
     */
    private final String cacheKey;

    /**
     * Supplies the switches that decide which column groups are summed and written, and the
     * account-level filter used in sum(BalanceRow).
     */
    private final StateChart stateChart;

    /**
     * AccBal 合计行是否展示合计计量单位功能
     */
    private final boolean showTotalUnit;

    /**
     * 收集所有明细行中出现过的非零 measureUnit ID（synchronizedSet 线程安全）
     */
    private final Set<Long> measureUnits = Collections.synchronizedSet(new HashSet<>());

    /**
     * 返回已收集的 measureUnit ID
     */
    public Set<Long> getMeasureUnits() {
        // Returns the live synchronized set rather than a copy, so outside code that iterates it
        // must lock on the set, as cache() and getData() do.
        return measureUnits;
    }

    /**
     * Each call fetches the report-module distributed cache again through CacheHelper; no field
     * holds it.
     */
    static DistributeCache getCache() {
        return CacheHelper.getDistributeCache(CacheModule.report);
    }

    /**
     * showTotalUnit only changes quantity output in getData(), and only when more than one measure
     * unit was collected.
     */
    public TotalCollectService(BigDecimal[] totalData, StateChart stateChart, String cacheKey, boolean showTotalUnit) {
        this.totalData = totalData;
        this.cacheKey = cacheKey;
        this.stateChart = stateChart;
        this.showTotalUnit = showTotalUnit;
    }

    /* BEGIN var index */
    private int i = 0;
    /**
     * Instance initializers run in declaration order, so each i++ hands out the next slot: local
     * columns take 0–9, foreign 10–19, reporting 20–29, quantity 30–39, and count gets 40.
     * Inserting a field here shifts every later index and the array size used in create().
     */
    private final int yearBeginDebitLocal = i++;
    private final int yearBeginCreditLocal = i++;
    private final int beginDebitLocal = i++;
    private final int beginCreditLocal = i++;
    private final int debitLocal = i++;
    private final int creditLocal = i++;
    private final int yearDebitLocal = i++;
    private final int yearCreditLocal = i++;
    private final int endDebitLocal = i++;
    private final int endCreditLocal = i++;
    private final int yearBeginDebitFor = i++;
    private final int yearBeginCreditFor = i++;
    private final int beginDebitFor = i++;
    private final int beginCreditFor = i++;
    private final int debitFor = i++;
    private final int creditFor = i++;
    private final int yearDebitFor = i++;
    private final int yearCreditFor = i++;
    private final int endDebitFor = i++;
    private final int endCreditFor = i++;
    private final int yearBeginDebitRpt = i++;
    private final int yearBeginCreditRpt = i++;
    private final int beginDebitRpt = i++;
    private final int beginCreditRpt = i++;
    private final int debitRpt = i++;
    private final int creditRpt = i++;
    private final int yearDebitRpt = i++;
    private final int yearCreditRpt = i++;
    private final int endDebitRpt = i++;
    private final int endCreditRpt = i++;
    private final int yearBeginDebitQty = i++;
    private final int yearBeginCreditQty = i++;
    private final int beginDebitQty = i++;
    private final int beginCreditQty = i++;
    private final int debitQty = i++;
    private final int creditQty = i++;
    private final int yearDebitQty = i++;
    private final int yearCreditQty = i++;
    private final int endDebitQty = i++;
    private final int endCreditQty = i++;
    /**
     * Presence-flag slot. ZERO means nothing was collected; ONE means at least one row was summed
     * or an empty row was recorded. getData() returns no row while it is zero.
     */
    private final int count = i++;
    /* END var index */

    // 从缓存加载 totalData（或初始化零值），从 ThreadCache 返回或创建新实例
    public static TotalCollectService create(String queryId, StateChart stateChart) {
        String cacheKey = queryId + "#TotalSummary";
        // The lambda builds a new instance only when ThreadCache has none for this key, so
        // repeated create() calls in one thread work on the same array until getData() removes it.
        return (TotalCollectService) ThreadCache.get(cacheKey, () -> {
            // A missing or empty cached string leaves the zero-filled array in place, so the first
            // batch starts from zero.
            String summaryRowStr = getCache().get(cacheKey);
            //totalData 共 41 项（40 个金额/数量列 + 计数标记），创建总计行数组
            BigDecimal[] totalData = new BigDecimal[41];
            // The zero fill is needed because sum() calls add() on every slot it touches, and a
            // null slot would throw.
            Arrays.fill(totalData, BigDecimal.ZERO);
            if (StringUtils.isNotEmpty(summaryRowStr)) {
                // The deserialized array replaces the zero array entirely, including the count
                // flag saved by an earlier cache() call.
                totalData = (BigDecimal[]) SerializationUtils.deSerializeFromBase64(summaryRowStr);
            }
            // 读取合计多计量单位设置
            boolean showTotalUnit = stateChart.isMulUnitSumEnabled();
            // showTotalUnit is read once here from the state chart and stays fixed for the life of
            // this instance.
            TotalCollectService svc = new TotalCollectService(totalData, stateChart, cacheKey, showTotalUnit);
            // 恢复跨线程共享的 measureUnits
            String muIdsStr = getCache().get(cacheKey + "_MU");
            if (StringUtils.isNotEmpty(muIdsStr)) {
                // Example: "7,,9,x" yields IDs 7 and 9. The empty piece is skipped, and "x" is
                // logged and dropped, so one bad entry never stops the rest from loading.
                for (String id : muIdsStr.split(",")) {
                    if (!id.isEmpty()) {
                        try {
                            svc.measureUnits.add(Long.parseLong(id));
                        } catch (NumberFormatException e) {
                            logger.warn("TotalCollectService: skip invalid measureUnit id: {}", id);
                        }
                    }
                }
            }
            return svc;
        }, true);
    }

    /**
     * Synchronized on this instance, so two threads using the same object cannot interleave whole
     * batches. The single-row sum() carries no such lock.
     */
    public synchronized void sumAll(List<BalanceRow> balRows) {
        // Only detail rows are passed on, and other rows add neither totals nor measure units.
        // sum() adds the same unit again, which the set absorbs.
        balRows.stream().filter(BalanceRow::isDetailRow).forEach(row -> {
            // 收集明细行 measureUnit ID
            long mu = row.getMeasureUnit();
            // An ID of zero or below means no unit and is ignored.
            if (mu > 0) {
                measureUnits.add(mu);
            }
            //取明细行数据
            sum(row);
        });
    }

    /**
     * A measure unit is recorded for every row passed in, even when the level check below keeps
     * the row out of the totals.
     */
    public void sum(BalanceRow balRow) {
        // 收集明细行 measureUnit ID（synchronizedSet 保证线程安全）
        long mu = balRow.getMeasureUnit();
        if (mu > 0) {
            measureUnits.add(mu);
        }
        // TreeNodeUtil derives the level from the account long number, using '_' as the separator.
        int longNumLevel = TreeNodeUtil.getLongNumLevel(balRow.getAcctLongNum(), '_');
        // A row is added when leaf-only display is on or its level is at least the begin level.
        // For example, with begin level 2, a level-1 row is skipped and level-2 and level-3 rows
        // are summed.
        if (stateChart.isShowLeafAccount() || longNumLevel >= stateChart.getAccountBeginLevel()) {
            sum(totalData, balRow);
        }

    }

    /**
     * Sets only the presence flag, so getData() still emits a total row, all zeros unless
     * something was summed, when no row qualified.
     */
    public void collectEmptyRow() {
        totalData[count] = BigDecimal.ONE;
    }

    /**
     * The parameter shadows the field but receives the same array. Each enabled group adds ten
     * columns. Begin, year-begin and end balances pass through CollectUtils.balAdjust twice, with
     * true for the debit slot and false for the credit slot, using the account direction and the
     * show-by-direction switch. Period and year-to-date debit and credit amounts are added
     * unchanged.
     */
    private void sum(BigDecimal[] totalData, BalanceRow row) {
        // The flag is set before any group check, so a summed row marks the total as present even
        // if every group is switched off.
        totalData[count] = BigDecimal.ONE;
        boolean showByDc = stateChart.isShowByDc();
        // Groups are independent: a switched-off group's slots keep their previous values, which
        // are zero in a fresh array.
        if (stateChart.isSingleLocalCrr()) {
            totalData[yearBeginDebitLocal] = totalData[yearBeginDebitLocal]
                    .add(CollectUtils.balAdjust(row.getYearBeginLocal(), row.getAccountDc(), showByDc, true));
            totalData[yearBeginCreditLocal] = totalData[yearBeginCreditLocal]
                    .add(CollectUtils.balAdjust(row.getYearBeginLocal(), row.getAccountDc(), showByDc, false));
            totalData[beginDebitLocal] = totalData[beginDebitLocal]
                    .add(CollectUtils.balAdjust(row.getBeginLocal(), row.getAccountDc(), showByDc, true));
            totalData[beginCreditLocal] = totalData[beginCreditLocal]
                    .add(CollectUtils.balAdjust(row.getBeginLocal(), row.getAccountDc(), showByDc, false));
            totalData[debitLocal] = totalData[debitLocal].add(row.getDebitLocal());
            totalData[creditLocal] = totalData[creditLocal].add(row.getCreditLocal());
            totalData[yearDebitLocal] = totalData[yearDebitLocal].add(row.getYearDebitLocal());
            totalData[yearCreditLocal] = totalData[yearCreditLocal].add(row.getYearCreditLocal());
            totalData[endDebitLocal] = totalData[endDebitLocal]
                    .add(CollectUtils.balAdjust(row.getEndLocal(), row.getAccountDc(), showByDc, true));
            totalData[endCreditLocal] = totalData[endCreditLocal]
                    .add(CollectUtils.balAdjust(row.getEndLocal(), row.getAccountDc(), showByDc, false));
        }
        // Foreign-currency slots 10–19 follow the same pattern as the local group.
        if (stateChart.isForeignCurr()) {
            totalData[yearBeginDebitFor] = totalData[yearBeginDebitFor]
                    .add(CollectUtils.balAdjust(row.getYearBeginFor(), row.getAccountDc(), showByDc, true));
            totalData[yearBeginCreditFor] = totalData[yearBeginCreditFor]
                    .add(CollectUtils.balAdjust(row.getYearBeginFor(), row.getAccountDc(), showByDc, false));
            totalData[beginDebitFor] = totalData[beginDebitFor]
                    .add(CollectUtils.balAdjust(row.getBeginFor(), row.getAccountDc(), showByDc, true));
            totalData[beginCreditFor] = totalData[beginCreditFor]
                    .add(CollectUtils.balAdjust(row.getBeginFor(), row.getAccountDc(), showByDc, false));
            totalData[debitFor] = totalData[debitFor].add(row.getDebitFor());
            totalData[creditFor] = totalData[creditFor].add(row.getCreditFor());
            totalData[yearDebitFor] = totalData[yearDebitFor].add(row.getYearDebitFor());
            totalData[yearCreditFor] = totalData[yearCreditFor].add(row.getYearCreditFor());
            totalData[endDebitFor] = totalData[endDebitFor]
                    .add(CollectUtils.balAdjust(row.getEndFor(), row.getAccountDc(), showByDc, true));
            totalData[endCreditFor] = totalData[endCreditFor]
                    .add(CollectUtils.balAdjust(row.getEndFor(), row.getAccountDc(), showByDc, false));
        }
        // Reporting-currency slots 20–29 follow the same pattern as the local group.
        if (stateChart.isShowRptCurr()) {
            totalData[yearBeginDebitRpt] = totalData[yearBeginDebitRpt]
                    .add(CollectUtils.balAdjust(row.getYearBeginRpt(), row.getAccountDc(), showByDc, true));
            totalData[yearBeginCreditRpt] = totalData[yearBeginCreditRpt]
                    .add(CollectUtils.balAdjust(row.getYearBeginRpt(), row.getAccountDc(), showByDc, false));
            totalData[beginDebitRpt] = totalData[beginDebitRpt]
                    .add(CollectUtils.balAdjust(row.getBeginRpt(), row.getAccountDc(), showByDc, true));
            totalData[beginCreditRpt] = totalData[beginCreditRpt]
                    .add(CollectUtils.balAdjust(row.getBeginRpt(), row.getAccountDc(), showByDc, false));
            totalData[debitRpt] = totalData[debitRpt].add(row.getDebitRpt());
            totalData[creditRpt] = totalData[creditRpt].add(row.getCreditRpt());
            totalData[yearDebitRpt] = totalData[yearDebitRpt].add(row.getYearDebitRpt());
            totalData[yearCreditRpt] = totalData[yearCreditRpt].add(row.getYearCreditRpt());
            totalData[endDebitRpt] = totalData[endDebitRpt]
                    .add(CollectUtils.balAdjust(row.getEndRpt(), row.getAccountDc(), showByDc, true));
            totalData[endCreditRpt] = totalData[endCreditRpt]
                    .add(CollectUtils.balAdjust(row.getEndRpt(), row.getAccountDc(), showByDc, false));
        }
        // Quantities are summed here regardless of unit; getData() decides from the collected
        // units whether the sum is shown.
        if (stateChart.isShowQty()) {
            totalData[yearBeginDebitQty] = totalData[yearBeginDebitQty]
                    .add(CollectUtils.balAdjust(row.getYearBeginQty(), row.getAccountDc(), showByDc, true));
            totalData[yearBeginCreditQty] = totalData[yearBeginCreditQty]
                    .add(CollectUtils.balAdjust(row.getYearBeginQty(), row.getAccountDc(), showByDc, false));
            totalData[beginDebitQty] = totalData[beginDebitQty]
                    .add(CollectUtils.balAdjust(row.getBeginQty(), row.getAccountDc(), showByDc, true));
            totalData[beginCreditQty] = totalData[beginCreditQty]
                    .add(CollectUtils.balAdjust(row.getBeginQty(), row.getAccountDc(), showByDc, false));
            totalData[debitQty] = totalData[debitQty].add(row.getDebitQty());
            totalData[creditQty] = totalData[creditQty].add(row.getCreditQty());
            totalData[yearDebitQty] = totalData[yearDebitQty].add(row.getYearDebitQty());
            totalData[yearCreditQty] = totalData[yearCreditQty].add(row.getYearCreditQty());
            totalData[endDebitQty] = totalData[endDebitQty]
                    .add(CollectUtils.balAdjust(row.getEndQty(), row.getAccountDc(), showByDc, true));
            totalData[endCreditQty] = totalData[endCreditQty]
                    .add(CollectUtils.balAdjust(row.getEndQty(), row.getAccountDc(), showByDc, false));
        }
    }

    /**
     * Run this after each batch of additions so that a later create() for the same queryId, in
     * another thread, sees the new totals. The tracer logs the array before it is serialized.
     */
    public void cache() {
        AccBalActionTracer.get().logTotalData(totalData);
        // The whole array, count flag included, is stored as one Base64 string under cacheKey.
        getCache().put(cacheKey, SerializationUtils.serializeToBase64(totalData));
        // 持久化 measureUnits 到分布式缓存，同步块内读取避免迭代时修改
        synchronized (measureUnits) {
            // With no units collected, the _MU entry is not written, so any list already stored
            // under it stays as it was.
            if (!measureUnits.isEmpty()) {
                // Example: units {7, 9} are stored as "7,9", in set iteration order, which is the
                // comma format create() splits.
                String muIdsStr = measureUnits.stream().map(String::valueOf).collect(Collectors.joining(","));
                getCache().put(cacheKey + "_MU", muIdsStr);
            }
        }
    }

    /**
     * Clears the ThreadCache entry and both distributed-cache entries before building, so the
     * totals can be read only once. A later create() with the same queryId starts from zero.
     */
    public DataSet getData(MulOrgQPRpt param, RowMeta rowMeta, long totalLocalCurr) {
        AccBalActionTracer.get().logTotalData(totalData);
        ThreadCache.remove(cacheKey);
        getCache().remove(cacheKey);
        getCache().remove(cacheKey + "_MU");
        DataSetBuilder builder = Algo.create("TotalCollectService").createDataSetBuilder(rowMeta);
        // A zero flag means nothing was summed and no empty row was recorded, so an empty DataSet
        // with the same row meta is returned.
        if (totalData[count].signum() == 0) {
            return builder.build();
        }
        SettableArrayRow data = new SettableArrayRow(rowMeta);

        // The local currency ID comes from the caller and is always set; the currency field is
        // filled only for foreign-currency queries.
        data.setValue(rowMeta.getFieldIndex("currencylocalid"), totalLocalCurr);
        if (param.getCurType() == CurType.FOREIGN) {
            data.setValue(rowMeta.getFieldIndex("currency"), param.getCurrency());
        }
        // 标记为合计行
        data.setValue(rowMeta.getFieldIndex("rowtype"), RowType.TOTAL.name());
        if (param.isShowOrgTree()) {
            // 多组织查询合计行
            data.setValue(rowMeta.getFieldIndex("isgroupnode"), false);
            // 定位到最下面
            data.setValue(rowMeta.getFieldIndex("rowid"), Integer.MAX_VALUE);
            // 合计行作为组织树根节点
            data.setValue(rowMeta.getFieldIndex("pid"), 0);
        }
        // Local columns are written without checking isSingleLocalCrr, so they carry whatever the
        // array holds, zero when nothing was added to them.
        data.setValue(rowMeta.getFieldIndex("yearbdebitlocal"), totalData[yearBeginDebitLocal]);
        data.setValue(rowMeta.getFieldIndex("yearbcreditlocal"), totalData[yearBeginCreditLocal]);
        data.setValue(rowMeta.getFieldIndex("begindebitlocal"), totalData[beginDebitLocal]);
        data.setValue(rowMeta.getFieldIndex("begincreditlocal"), totalData[beginCreditLocal]);
        data.setValue(rowMeta.getFieldIndex("debitlocal"), totalData[debitLocal]);
        data.setValue(rowMeta.getFieldIndex("creditlocal"), totalData[creditLocal]);
        data.setValue(rowMeta.getFieldIndex("yeardebitlocal"), totalData[yearDebitLocal]);
        data.setValue(rowMeta.getFieldIndex("yearcreditlocal"), totalData[yearCreditLocal]);
        data.setValue(rowMeta.getFieldIndex("enddebitlocal"), totalData[endDebitLocal]);
        data.setValue(rowMeta.getFieldIndex("endcreditlocal"), totalData[endCreditLocal]);
        if (stateChart.isForeignCurr()) {
            data.setValue(rowMeta.getFieldIndex("yearbdebitfor"), totalData[yearBeginDebitFor]);
            data.setValue(rowMeta.getFieldIndex("yearbcreditfor"), totalData[yearBeginCreditFor]);
            data.setValue(rowMeta.getFieldIndex("begindebitfor"), totalData[beginDebitFor]);
            data.setValue(rowMeta.getFieldIndex("begincreditfor"), totalData[beginCreditFor]);
            data.setValue(rowMeta.getFieldIndex("debitfor"), totalData[debitFor]);
            data.setValue(rowMeta.getFieldIndex("creditfor"), totalData[creditFor]);
            data.setValue(rowMeta.getFieldIndex("yeardebitfor"), totalData[yearDebitFor]);
            data.setValue(rowMeta.getFieldIndex("yearcreditfor"), totalData[yearCreditFor]);
            data.setValue(rowMeta.getFieldIndex("enddebitfor"), totalData[endDebitFor]);
            data.setValue(rowMeta.getFieldIndex("endcreditfor"), totalData[endCreditFor]);
        }
        // The reporting currency ID comes from the query parameter, not from the summed rows.
        if (stateChart.isShowRptCurr()) {
            data.setValue(rowMeta.getFieldIndex("currencyrptid"), param.getCurRpt());
            data.setValue(rowMeta.getFieldIndex("yearbdebitrpt"), totalData[yearBeginDebitRpt]);
            data.setValue(rowMeta.getFieldIndex("yearbcreditrpt"), totalData[yearBeginCreditRpt]);
            data.setValue(rowMeta.getFieldIndex("begindebitrpt"), totalData[beginDebitRpt]);
            data.setValue(rowMeta.getFieldIndex("begincreditrpt"), totalData[beginCreditRpt]);
            data.setValue(rowMeta.getFieldIndex("debitrpt"), totalData[debitRpt]);
            data.setValue(rowMeta.getFieldIndex("creditrpt"), totalData[creditRpt]);
            data.setValue(rowMeta.getFieldIndex("yeardebitrpt"), totalData[yearDebitRpt]);
            data.setValue(rowMeta.getFieldIndex("yearcreditrpt"), totalData[yearCreditRpt]);
            data.setValue(rowMeta.getFieldIndex("enddebitrpt"), totalData[endDebitRpt]);
            data.setValue(rowMeta.getFieldIndex("endcreditrpt"), totalData[endCreditRpt]);
        }
        if (stateChart.isShowQty()) {
            // 根据收集到的 measureUnits 决定合计数量逻辑：
            // - 单一 measureUnit → 直接展示原始数量
            // - 多个 measureUnit + OFF → 数量列为 0
            // - 多个 measureUnit + ON  → 展示原始数量，measureunit 字段为 0
            // 同步块内获取 snapshot，避免并发修改
            long singleMuId;
            boolean shouldShowTotalQty;
            // Worked cases: {7} gives size 1, unit 7 and the sums shown. {7, 9} with showTotalUnit
            // off gives unit 0 and zero quantities. {7, 9} with it on gives unit 0 and the sums
            // shown. An empty set gives unit 0 and zero quantities.
            synchronized (measureUnits) {
                int muSize = measureUnits.size();
                singleMuId = (muSize == 1) ? measureUnits.iterator().next() : 0L;
                shouldShowTotalQty = !measureUnits.isEmpty() && (muSize == 1 || showTotalUnit);
            }
            logger.debug("AccBal#TotalQty: muSize={}, singleMuId={}, shouldShowTotalQty={}, showTotalUnit={}",
                    measureUnits.size(), singleMuId, shouldShowTotalQty, showTotalUnit);
            // 单一计量单位时填单位 ID，否则填 0
            data.setValue(rowMeta.getFieldIndex("measureunit"), singleMuId);
            // When shouldShowTotalQty is false, every quantity column gets ZERO while the
            // accumulated sums stay in the array.
            data.setValue(rowMeta.getFieldIndex("yearbdebitqty"), shouldShowTotalQty ? totalData[yearBeginDebitQty] : BigDecimal.ZERO);
            data.setValue(rowMeta.getFieldIndex("yearbcreditqty"), shouldShowTotalQty ? totalData[yearBeginCreditQty] : BigDecimal.ZERO);
            data.setValue(rowMeta.getFieldIndex("begindebitqty"), shouldShowTotalQty ? totalData[beginDebitQty] : BigDecimal.ZERO);
            data.setValue(rowMeta.getFieldIndex("begincreditqty"), shouldShowTotalQty ? totalData[beginCreditQty] : BigDecimal.ZERO);
            data.setValue(rowMeta.getFieldIndex("debitqty"), shouldShowTotalQty ? totalData[debitQty] : BigDecimal.ZERO);
            data.setValue(rowMeta.getFieldIndex("creditqty"), shouldShowTotalQty ? totalData[creditQty] : BigDecimal.ZERO);
            data.setValue(rowMeta.getFieldIndex("yeardebitqty"), shouldShowTotalQty ? totalData[yearDebitQty] : BigDecimal.ZERO);
            data.setValue(rowMeta.getFieldIndex("yearcreditqty"), shouldShowTotalQty ? totalData[yearCreditQty] : BigDecimal.ZERO);
            data.setValue(rowMeta.getFieldIndex("enddebitqty"), shouldShowTotalQty ? totalData[endDebitQty] : BigDecimal.ZERO);
            data.setValue(rowMeta.getFieldIndex("endcreditqty"), shouldShowTotalQty ? totalData[endCreditQty] : BigDecimal.ZERO);
        }
        // Exactly one row is appended, so a non-empty result always has a single total row.
        builder.append(data);
        return builder.build();
    }

}
