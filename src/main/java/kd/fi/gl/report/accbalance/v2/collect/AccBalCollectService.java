package kd.fi.gl.report.accbalance.v2.collect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.AccBalBalSelector;
import kd.fi.gl.report.accbalance.AccBalDeductBalSelector;
import kd.fi.gl.report.accbalance.AccBalLogSelector;
import kd.fi.gl.report.accbalance.AccBalOutPutIndex;
import kd.fi.gl.report.accbalance.AccBalReClassVouSelector;
import kd.fi.gl.report.accbalance.AccBalReportQuery;
import kd.fi.gl.report.accbalance.AccBalVouSelector;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.PLBalanceCacheHelper;
import kd.fi.gl.report.accbalance.v2.collect.treenode.OrgSumTreeNode;
import kd.fi.gl.report.accbalance.v2.ds.impl.PLInitBalanceDS;
import kd.fi.gl.report.accbalance.v2.ds.impl.PLProfitInitBalanceDS;
import kd.fi.gl.report.accbalance.v2.model.BalDetailGroup;
import kd.fi.gl.report.accbalance.v2.model.BalGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.ISelector;

/**
 * Collects the rows of one batch of the account balance report (v2). The balances come from the
 * sources of the first path: the balances, the balance log and the deduct extensions; without
 * profit-and-loss carry-over also the carry-over vouchers, the profit-and-loss opening balances
 * (PLInitBalanceDS) and their other side on the year-profit account (PLProfitInitBalanceDS);
 * without reclassification the reclassification vouchers. Each source row is kept when it lies in
 * the batch and is summed under its group: the org (when shown), the account shown for it (its
 * account, or the ancestor at the shown level), the currency (when kept apart) and, under leaf
 * accounts, its assist values and measure unit. Rows without any balance, year-to-date amount or
 * voucher are dropped unless unused rows are kept, and the zero filters drop the rest as the report
 * asks.
 *
 * The account rows sum their groups; with assists they carry their assist rows after them; parent
 * accounts sum their children (unless only leaves are shown); accounts without rows get empty rows
 * when the report fills them; in the org summary view the org rows of each account form a tree
 * (OrgSumTreeNode) under the first org. Rows come in account, currency and org order, as many as the
 * row limit leaves.
 */
public class AccBalCollectService {

    private static final AccBalCollectService INSTANCE = new AccBalCollectService();

    public static AccBalCollectService getInstance() {
        return INSTANCE;
    }

    /**
     * The batch's rows; assist rows only when withDetail. Without them (the summary batch of
     * detail sub-batches) the profit-and-loss rows are cached for the sub-batches.
     */
    public List<BalanceRow> collectSummaryData(AccBalQueryContext context, boolean withDetail) {
        StateChart stateChart = context.getStateChart();
        Map<BalGroup, BalanceRow> balances = new LinkedHashMap<>();
        Map<BalGroup, BalanceRow> plBalances = new LinkedHashMap<>();
        collect(context, balances, plBalances, true, true);
        if (!withDetail && stateChart.isShowAssist() && context.getQueryId() != null) {
            PLBalanceCacheHelper.cache(context.getQueryId(), plBalances);
        }
        plBalances.forEach((group, row) -> CollectUtils.sumTo(groupRow(context, balances, group), row, stateChart));
        Map<BalSumGroup, BalanceRow> accountRows = new LinkedHashMap<>();
        Map<BalSumGroup, List<BalanceRow>> detailRows = new LinkedHashMap<>();
        for (Map.Entry<BalGroup, BalanceRow> entry : keep(context, balances).entrySet()) {
            BalSumGroup sumGroup = entry.getKey().getBalSumGroup();
            BalanceRow accountRow = accountRows.computeIfAbsent(sumGroup, group -> newRow(context, group, BalDetailGroup.EMPTY));
            CollectUtils.sumTo(accountRow, entry.getValue(), stateChart);
            detailRows.computeIfAbsent(sumGroup, group -> new ArrayList<>()).add(entry.getValue());
        }
        Map<BalSumGroup, BalanceRow> parentRows = new LinkedHashMap<>();
        if (!stateChart.isShowLeafAccount()) {
            accountRows.values().forEach(row -> sumToParents(context, parentRows, row));
        }
        List<BalanceRow> rows = new ArrayList<>();
        accountRows.forEach((group, row) -> {
            boolean withAssists = withDetail && detailRows.get(group).stream()
                    .anyMatch(detail -> !BalDetailGroup.EMPTY.equals(detail.getBalDetailGroup()));
            row.setDetailSumRow(stateChart.isShowAssist() && context.needShowAssist(row.getAcctLongNum()));
            row.setRowType(row.isDetailSumRow() ? RowType.DETAIL_SUMMARY : RowType.DEFAULT);
            row.setDetailRow(!withAssists);
            rows.add(row);
            if (withAssists) {
                detailRows.get(group).forEach(detail -> {
                    detail.setPid(row.getRowId());
                    detail.setDetailRow(true);
                    rows.add(detail);
                });
            }
        });
        parentRows.values().forEach(row -> {
            row.setRowType(RowType.ACCOUNT_SUMMARY);
            row.setSumRow(true);
            rows.add(row);
        });
        List<BalanceRow> filled = fillNotExistedAcctRow(rows, context);
        if (!filled.isEmpty()) {
            context.getTotalCollectService().collectEmptyRow();
        }
        return limit(context, orgTree(context, filled));
    }

    /**
     * Adds an empty row for each account of the batch (at the shown levels) that has no row, when
     * the report fills accounts without data; the rows in report order.
     */
    public List<BalanceRow> fillNotExistedAcctRow(List<BalanceRow> rows, AccBalQueryContext context) {
        if (context.getStateChart().isFillNoDataAccount()) {
            Set<Long> withRows = new HashSet<>();
            rows.forEach(row -> withRows.add(row.getAccountMid()));
            context.getLongNum2MidTreeMap().forEach((longNum, mid) -> {
                if (!withRows.contains(mid) && context.needShowAcctNum(longNum)) {
                    BalanceRow row = newRow(context, BalSumGroup.createGrp(context, 0L, mid, 0L), BalDetailGroup.EMPTY);
                    row.setDetailRow(true);
                    rows.add(row);
                }
            });
        }
        rows.sort(Comparator.comparing(BalanceRow::getAcctLongNum).thenComparing(BalanceRow::getCurrencyId)
                .thenComparing(BalanceRow::getOrgLongNum).thenComparing(BalanceRow::getAssgrpId)
                .thenComparing(BalanceRow::getMeasureUnit));
        return rows;
    }

    /**
     * The rows of the sources by group, balances and (when withPL) profit-and-loss rows apart; of
     * the batch's accounts and orgs only when inBatch.
     */
    void collect(AccBalQueryContext context, Map<BalGroup, BalanceRow> balances, Map<BalGroup, BalanceRow> plBalances,
            boolean withPL, boolean inBatch) {
        MulOrgQPRpt qpRpt = context.getQueryParam();
        AccBalReportQuery query = context.getFromCache(AccBalReportQuery.class, () -> new AccBalReportQuery(qpRpt));
        List<ISelector> sources = new ArrayList<>();
        sources.add(new AccBalBalSelector(query));
        sources.add(new AccBalLogSelector(query));
        AccBalDeductBalSelector deduct = new AccBalDeductBalSelector(query);
        if (deduct.enable()) {
            sources.add(deduct);
        }
        List<ISelector> plSources = new ArrayList<>();
        if (withPL && qpRpt.isSubstractPL()) {
            plSources.add(new AccBalVouSelector(query));
        }
        if (withPL && qpRpt.isSubstractReClass()) {
            plSources.add(new AccBalReClassVouSelector(query));
        }
        List<String> comAssistKeys = qpRpt.getCommonAssistKeys();
        RowCollector balanceRows = new RowCollector(query, sources);
        try (DataSet balanceSet = balanceRows.finish()) {
            balanceSet.forEach(row -> sumRow(context, balances, toBalanceRow(query, comAssistKeys, row), inBatch));
        }
        RowCollector plRows = new RowCollector(query, plSources);
        try (DataSet plSet = plRows.finish()) {
            plSet.forEach(row -> sumRow(context, plBalances, toBalanceRow(query, comAssistKeys, row), inBatch));
        }
        if (withPL && qpRpt.isSubstractPL()) {
            PLInitBalanceDS.getInstance().getData().forEachRemaining(row -> sumRow(context, plBalances, row, inBatch));
            if (context.isQueryProfitAcct()) {
                PLProfitInitBalanceDS.getInstance().getData().forEachRemaining(row -> sumRow(context, plBalances, row, inBatch));
            }
        }
    }

    /** Sums a source row into the row of its group, when the batch covers it or inBatch is off. */
    private void sumRow(AccBalQueryContext context, Map<BalGroup, BalanceRow> rows, IBalanceRow source, boolean inBatch) {
        List<Long> mids = context.getAcctMids();
        StateChart stateChart = context.getStateChart();
        long org = stateChart.isShowOrg() ? source.getOrgId() : 0L;
        if (inBatch && (mids != null && !mids.contains(source.getAccountMid())
                || org != 0L && !context.getEntityOrgIdSet().contains(org))) {
            return;
        }
        Tuple<Long, String> shown = context.getShowAcctMidAndLongNum(source.getAccountMid());
        if (shown.item1 == null || !context.needShowAcctNum(shown.item2)) {
            return;
        }
        BalDetailGroup detail = BalDetailGroup.EMPTY;
        if (context.needShowAssist(shown.item2)) {
            detail = BalDetailGroup.createGrp(context, source.getMeasureUnit(), source.getAssgrpId(), source.getComAssistIds());
        }
        BalGroup group = new BalGroup(BalSumGroup.createGrp(context, org, shown.item1, source.getCurrencyId()), detail);
        CollectUtils.sumTo(groupRow(context, rows, group), source, stateChart);
    }

    static BalanceRow groupRow(AccBalQueryContext context, Map<BalGroup, BalanceRow> rows, BalGroup group) {
        return rows.computeIfAbsent(group, key -> newRow(context, key.getBalSumGroup(), key.getBalDetailGroup()));
    }

    /**
     * The groups the report shows: those with a balance, a year-to-date amount or a voucher (all
     * when unused rows are kept), and of them those the zero filters let in.
     */
    static Map<BalGroup, BalanceRow> keep(AccBalQueryContext context, Map<BalGroup, BalanceRow> rows) {
        MulOrgQPRpt qpRpt = context.getQueryParam();
        boolean zeroFilter = qpRpt.isNoZeroAmount() || qpRpt.isNoZeroBalance() || qpRpt.isNoZeroYearBal();
        Map<BalGroup, BalanceRow> kept = new LinkedHashMap<>();
        rows.forEach((group, row) -> {
            boolean used = qpRpt.isHideUnused() || row.getCount() > 0 || hasAmount(row);
            if (used && (!zeroFilter || CollectUtils.hasAmt(row, context.getCheckAmtGetters()))) {
                kept.put(group, row);
            }
        });
        return kept;
    }

    private static boolean hasAmount(BalanceRow row) {
        return row.getBeginLocal().signum() != 0 || row.getEndLocal().signum() != 0 || row.getYearDebitLocal().signum() != 0
                || row.getYearCreditLocal().signum() != 0 || row.getBeginFor().signum() != 0 || row.getEndFor().signum() != 0
                || row.getBeginQty().signum() != 0 || row.getEndQty().signum() != 0;
    }

    /** A row of the report for the groups, with the account's and the org's attributes. */
    static BalanceRow newRow(AccBalQueryContext context, BalSumGroup sumGroup, BalDetailGroup detailGroup) {
        BalanceRow row = BalanceRow.create(context);
        row.setBalSumGroup(sumGroup);
        row.setBalDetailGroup(detailGroup);
        String longNum = context.getLongNumByMid(sumGroup.getAccountId());
        row.setAcctLongNum(longNum);
        row.setAcctNum(context.getAcctNumByMid(sumGroup.getAccountId()));
        row.setAccountDc(context.getAcctDcByMid(sumGroup.getAccountId()));
        row.setAccountLevel(TreeNodeUtil.getLongNumLevel(longNum, '_'));
        row.setLeafAcctRow(context.isLeafAcct(sumGroup.getAccountId()));
        if (sumGroup.getOrgId() != 0L) {
            row.setOrgLongNum(context.getEntityOrgLongNum(sumGroup.getOrgId()));
            row.setLocalCurr(context.getLocalCurr(sumGroup.getOrgId()));
        } else if (context.getStateChart().isSingleLocalCrr()) {
            row.setLocalCurr(context.getQueryParam().getCurLocal());
        }
        return row;
    }

    /** Adds the row to the rows of its account's parents that the report shows. */
    private static void sumToParents(AccBalQueryContext context, Map<BalSumGroup, BalanceRow> parentRows, BalanceRow row) {
        for (int level = row.getAccountLevel() - 1; level > 0; level--) {
            String parentLongNum = TreeNodeUtil.getSubLongNumByLevel(row.getAcctLongNum(), level, '_');
            Long parent = context.getAcctMidByLongNum(parentLongNum);
            if (parent != null && context.needShowAcctNum(parentLongNum)) {
                BalSumGroup group = BalSumGroup.createGrp(context, row.getOrgId(), parent, row.getCurrencyId());
                BalanceRow parentRow = parentRows.computeIfAbsent(group, key -> newRow(context, key, BalDetailGroup.EMPTY));
                CollectUtils.sumTo(parentRow, row, context.getStateChart());
            }
        }
    }

    /**
     * In the org summary view, the org rows of each account and currency (with their assist rows)
     * as a tree under the first org: an org's rows hang under the sum row of its parent org, which
     * sums them, up to the first org; an org's own rows hang under its own sum row.
     */
    private static List<BalanceRow> orgTree(AccBalQueryContext context, List<BalanceRow> rows) {
        OrgTreeInfo orgTree = context.getOrgTreeInfo();
        if (!context.getStateChart().isShowOrgTree() || orgTree == null) {
            return rows;
        }
        context.setOrgLongNum2IdMap(orgTree.getLongNum2OrgId());
        String rootLongNum = orgTree.getLongNum(context.getQueryParam().getPorg());
        context.setMinParentLevel(context.getOrgLevelById(context.getQueryParam().getPorg()));
        Map<List<Object>, Map<String, List<BalanceRow>>> groups = new LinkedHashMap<>();
        List<Object> groupKey = null;
        for (BalanceRow row : rows) {
            if (row.getPid() == 0 || groupKey == null) {
                groupKey = Arrays.asList(row.getAccountMid(), row.getCurrencyId());
            }
            groups.computeIfAbsent(groupKey, key -> new LinkedHashMap<>())
                    .computeIfAbsent(row.getOrgLongNum(), key -> new ArrayList<>()).add(row);
        }
        List<BalanceRow> result = new ArrayList<>();
        for (Map<String, List<BalanceRow>> orgRows : groups.values()) {
            if (orgRows.containsKey("")) {
                result.addAll(orgRows.remove(""));
            }
            if (orgRows.isEmpty()) {
                continue;
            }
            Map<String, OrgSumTreeNode> nodes = new LinkedHashMap<>();
            OrgSumTreeNode root = node(context, nodes, rootLongNum);
            orgRows.forEach((orgLongNum, list) -> {
                String parent = orgLongNum.equals(rootLongNum) || !orgLongNum.startsWith(rootLongNum) ? rootLongNum
                        : orgLongNum.substring(0, orgLongNum.lastIndexOf('!'));
                node(context, nodes, parent).addLeafData(new BalanceRowList(orgLongNum, list));
            });
            result.addAll(root.getAllData().getAllData());
        }
        return result;
    }

    /** The tree node of the org, with the nodes above it up to the first org's. */
    private static OrgSumTreeNode node(AccBalQueryContext context, Map<String, OrgSumTreeNode> nodes, String orgLongNum) {
        OrgSumTreeNode node = nodes.get(orgLongNum);
        if (node == null) {
            Long orgId = context.getOrgIdByLongNum(orgLongNum);
            node = new OrgSumTreeNode(orgLongNum, orgId, context.getOrgLevelById(orgId));
            if (!nodes.isEmpty()) {
                node(context, nodes, orgLongNum.substring(0, orgLongNum.lastIndexOf('!'))).addChild(node);
            }
            nodes.put(orgLongNum, node);
        }
        return node;
    }

    /** The rows the row limit leaves. */
    private static List<BalanceRow> limit(AccBalQueryContext context, List<BalanceRow> rows) {
        List<BalanceRow> shown = new ArrayList<>(rows.size());
        for (BalanceRow row : rows) {
            if (!context.getRowLimit().tryDecrement()) {
                break;
            }
            shown.add(row);
        }
        return shown;
    }

    /**
     * A row of the first path's layout (AccBalReportQuery) as a balance row of its keys (with its
     * values of the common assists comAssistKeys names) and amounts.
     */
    static BalanceRow toBalanceRow(AccBalReportQuery query, List<String> comAssistKeys, Row row) {
        AccBalOutPutIndex index = query.getOutPutIndex();
        long[] comAssists = comAssistKeys.stream().mapToLong(key -> key(row, index, key)).toArray();
        BalanceRow balance = new BalanceRow();
        balance.setBalSumGroup(new BalSumGroup(key(row, index, "org"), key(row, index, "account"), key(row, index, "currency")));
        balance.setBalDetailGroup(new BalDetailGroup(key(row, index, "measureunit"), key(row, index, "assgrp"), comAssists));
        for (String type : new String[]{"local", "for", "qty", "rpt"}) {
            BigDecimal[] values = new BigDecimal[6];
            String[] fields = {"begindebit", "begincredit", "debit", "credit", "yeardebit", "yearcredit", "enddebit", "endcredit"};
            BigDecimal[] read = new BigDecimal[fields.length];
            for (int i = 0; i < fields.length; i++) {
                int at = index.getFieldIndex(fields[i] + type);
                read[i] = at < 0 || row.getBigDecimal(at) == null ? BigDecimal.ZERO : row.getBigDecimal(at);
            }
            values[0] = read[0].subtract(read[1]);
            values[1] = read[2];
            values[2] = read[3];
            values[3] = read[4];
            values[4] = read[5];
            values[5] = read[6].subtract(read[7]);
            add(balance, type, values);
        }
        Integer count = index.getCountIndex() < 0 ? null : row.getInteger(index.getCountIndex());
        balance.addCount(count == null ? 0 : count);
        return balance;
    }

    private static long key(Row row, AccBalOutPutIndex index, String field) {
        int at = index.getFieldIndex(field);
        Long value = at < 0 ? null : row.getLong(at);
        return value == null ? 0L : value;
    }

    private static void add(BalanceRow row, String type, BigDecimal[] values) {
        switch (type) {
            case "local":
                row.addBeginLocal(values[0]);
                row.addDebitLocal(values[1]);
                row.addCreditLocal(values[2]);
                row.addYearDebitLocal(values[3]);
                row.addYearCreditLocal(values[4]);
                row.addEndLocal(values[5]);
                break;
            case "for":
                row.addBeginFor(values[0]);
                row.addDebitFor(values[1]);
                row.addCreditFor(values[2]);
                row.addYearDebitFor(values[3]);
                row.addYearCreditFor(values[4]);
                row.addEndFor(values[5]);
                break;
            case "qty":
                row.addBeginQty(values[0]);
                row.addDebitQty(values[1]);
                row.addCreditQty(values[2]);
                row.addYearDebitQty(values[3]);
                row.addYearCreditQty(values[4]);
                row.addEndQty(values[5]);
                break;
            default:
                row.addBeginRpt(values[0]);
                row.addDebitRpt(values[1]);
                row.addCreditRpt(values[2]);
                row.addYearDebitRpt(values[3]);
                row.addYearCreditRpt(values[4]);
                row.addEndRpt(values[5]);
        }
    }

    /**
     * Gathers the output rows of the selectors (the first path's layout); finish runs the selectors
     * over their own filters and gives the rows.
     */
    static final class RowCollector implements ICollector {

        private final AccBalReportQuery query;
        private final List<ISelector> selectors = new ArrayList<>();
        private final List<Object[]> values = new ArrayList<>();

        RowCollector(AccBalReportQuery query, List<ISelector> selectors) {
            this.query = query;
            selectors.forEach(this::addSelector);
        }

        @Override
        public void collect(Object[] value) {
            values.add(value);
        }

        @Override
        public void addSelector(ISelector selector) {
            selectors.add(selector);
        }

        @Override
        public DataSet finish() {
            for (ISelector selector : selectors) {
                try (DataSet dataSet = selector.getDataSet(null)) {
                    dataSet.forEach(row -> selector.getOutPutFunction().output(row, this));
                }
            }
            return Algo.create(AccBalCollectService.class.getName()).createDataSet(values.iterator(), query.getRowMeta());
        }
    }
}
