/*
 * Works out the rows of the assist balance report. The balance rows, then the balance-log rows
 * and the profit-and-loss carry-over entries to take out are summed per balance key (org,
 * account, measure unit, currency, common-assist and assist values), each row's figures placed by
 * its account's direction or by sign. computeSubTotalAndTotal rolls the balances up to the parent
 * accounts per group of the other key parts (AccIDSumUpTree), makes one Account row per account
 * and combination of assist values with its nested rows (per currency, org, measure unit and
 * common-assist values, as the query asks), hides the rows of other account levels and, as asked,
 * the zero rows, and sums the leaf accounts' rows into the total. calculateByAssist lays the
 * sorted rows out, each followed by its nested rows, and puts the total last. In tree style (the
 * assist column named in the thread cache shown as the tree of its base data) the rows of one
 * account come as that tree, with a row per node above the values; assistTreeLevelFilter first
 * raises the values below a specific level to their ancestor at that level.
 *
 * In an export batch (exportAll) the log and carry-over rows of a combination of assist values
 * are taken in by the batch whose balances hold that combination, once: the combinations taken in
 * by earlier batches are kept in AssistBalanceContext, and the last batch takes in those that no
 * batch's balances held.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.AssistSubtotalKey;
import kd.fi.gl.report.assistbalance.model.AssistTreeCategoryVO;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.RawPLVoucherRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.report.assistbalance.model.TreeGroupKey;
import kd.fi.gl.vo.AssistTreeStyleVO;

public class AssistBalanceProcessor {

    /** The thread cache key of the assist column (assval, assval1, ...) a tree style shows as a tree. */
    private static final String TREE_ASSIST_FIELD = "_tree_assist_field";

    private final int maxRowLimit;
    private final MulOrgQPRpt qParam;
    private final boolean isShowByDC;
    private final boolean isShowOrigin;
    private final List<Tuple<String, String>> assistFieldAndProps;
    private final Set<Long> filterAccountIds;
    private final AccountIndex accountIndex;
    /** The levels of rows nested below an Account row, outermost first. */
    private final List<SubtotalType> nestLevels = new ArrayList<>(4);
    private final Map<AssistBalanceKey, BalanceRow> balanceRows = new LinkedHashMap<>();
    private final Set<List<Object>> balanceSubtotalKeys = new HashSet<>();
    private boolean exportAll;
    private boolean finalDataSetBatch;
    /** The nodes of the tree style's assist values, by id, read on first use. */
    private Map<Long, AssistTreeCategoryVO> treeNodes;

    public AssistBalanceProcessor(int maxRowLimit, MulOrgQPRpt qParam, Boolean isShowByDC, boolean isShowOrigin,
            List<Tuple<String, String>> assistFieldAndProps, IAccountTreeModel accTreeModel,
            List<Object[]> accountTreeData) {
        this.maxRowLimit = maxRowLimit;
        this.qParam = qParam;
        this.isShowByDC = Boolean.TRUE.equals(isShowByDC);
        this.isShowOrigin = isShowOrigin;
        this.assistFieldAndProps = assistFieldAndProps;
        this.filterAccountIds = accTreeModel.getFilterAccountIds();
        this.accountIndex = new AccountIndex(accountTreeData);
        AssistBalanceContext.get().startQuery(accountIndex);
        if (AssistBalanceContext.get().isEnableCurrencyGroup()) {
            nestLevels.add(SubtotalType.Currency);
        }
        if (qParam.isShowOrg()) {
            nestLevels.add(SubtotalType.Org);
        }
        if (qParam.isShowQty()) {
            nestLevels.add(SubtotalType.MeasureUnit);
        }
        if (!qParam.getCOMASSIST_BAL_LIST().isEmpty()) {
            nestLevels.add(SubtotalType.ComAssist);
        }
    }

    public void setExportAll(boolean exportAll) {
        this.exportAll = exportAll;
    }

    public void setFinalDataSetBatch(boolean finalDataSetBatch) {
        this.finalDataSetBatch = finalDataSetBatch;
    }

    /** Adds a balance row, already worked out for the range (RawBalanceRow.preprocess). */
    public void processBalance(RawBalanceRow row) {
        add(row, false);
    }

    /**
     * Notes the combinations of assist values the balances read so far hold: in an export batch,
     * those whose log and carry-over rows this batch takes in.
     */
    public void computeAggregateCache() {
        for (AssistBalanceKey key : balanceRows.keySet()) {
            balanceSubtotalKeys.add(key.getAssistValues());
        }
    }

    /** Adds the movement of a balance-log row. */
    public void processBalanceLog(RawBalanceRow row, boolean isShowOrigin) {
        row.preprocessLog(qParam.getStartPeriod(), qParam.getEndPeriod(), isShowOrigin, qParam.isShowQty());
        if (takesIn(row)) {
            add(row, false);
        }
    }

    /** Takes a profit-and-loss carry-over entry out. */
    public void subtractPLVoucher(RawPLVoucherRow row) {
        row.preprocess(qParam.getStartPeriod(), qParam.getEndPeriod(), isShowOrigin, qParam.isShowQty());
        if (takesIn(row)) {
            add(row, true);
        }
    }

    /** Whether a log or carry-over row's figures belong to this query (or export batch). */
    private boolean takesIn(RawBalanceRow row) {
        Long accountId = accountIndex.getAccountId(row.accMid);
        if (accountId == null || !filterAccountIds.contains(accountId)) {
            return false;
        }
        if (!exportAll) {
            return true;
        }
        List<Object> key = key(row, accountId).getAssistValues();
        return !AssistBalanceContext.get().getPlDealedSubtotalKeys().contains(key)
                && (finalDataSetBatch || balanceSubtotalKeys.contains(key));
    }

    private void add(RawBalanceRow row, boolean takeOut) {
        // a row without a value of any asked assist dimension is no assist balance
        if (!row.hasAssistValue()) {
            return;
        }
        Long accountId = accountIndex.getAccountId(row.accMid);
        if (accountId == null) {
            return;
        }
        AssistBalanceKey key = key(row, accountId);
        AssistBalanceAmountRow amount = row.toAmountRow(isShowByDC, accountIndex.getAccountVO(accountId).getDc());
        if (takeOut) {
            amount.adaptForPLVoucher();
        }
        BalanceRow balanceRow = balanceRows.get(key);
        if (balanceRow == null) {
            balanceRows.put(key, new BalanceRow(key, amount));
        } else {
            balanceRow.getAmount().merge(amount, false);
        }
    }

    private static AssistBalanceKey key(RawBalanceRow row, long accountId) {
        return AssistBalanceKey.retrievalFromCacheOrBuild(row.orgId, accountId, row.getMeasureUnitId(),
                row.getCurrencyId(), row.getComAssistVals(), row.getAssistValues());
    }

    /**
     * The rows with their value of the tree assist dimension raised to its ancestor at the level
     * a specific-level tree style shows; the data set as it is for any other style or none.
     */
    public DataSet assistTreeLevelFilter(DataSet dataSet, Optional<AssistTreeStyleVO> treeStyle) {
        String treeField = (String) ThreadCache.get(TREE_ASSIST_FIELD);
        if (!treeStyle.isPresent() || treeStyle.get().getShowType() != AssistShowType.SpecificLevel.getValue()
                || treeField == null || dataSet.getRowMeta().getFieldIndex(treeField, false) < 0) {
            return dataSet;
        }
        Map<Long, AssistTreeCategoryVO> nodes = treeNodes(treeStyle.get());
        int field = dataSet.getRowMeta().getFieldIndex(treeField);
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = RowUtil.toArray(row);
            AssistTreeCategoryVO node = values[field] == null ? null : nodes.get(((Number) values[field]).longValue());
            while (node != null && node.getLevel() > treeStyle.get().getSpecificLevel()) {
                node = nodes.get(node.getParentId());
            }
            if (node != null) {
                values[field] = node.getId();
            }
            rows.add(values);
        }
        return Algo.create(getClass().getName()).createDataSet(rows, dataSet.getRowMeta());
    }

    /**
     * The values of the tree style's base data as tree nodes, by id; with a specific level the
     * nodes of that level count as leaves.
     */
    private Map<Long, AssistTreeCategoryVO> treeNodes(AssistTreeStyleVO treeStyle) {
        if (treeNodes == null) {
            treeNodes = new HashMap<>();
            boolean specific = treeStyle.getShowType() == AssistShowType.SpecificLevel.getValue();
            for (DynamicObject value : QueryServiceHelper.query(treeStyle.getEntityId(),
                    "id, parent, number, name, longnumber, level, isleaf", new QFilter[0])) {
                int level = value.getInt("level");
                treeNodes.put(value.getLong("id"), new AssistTreeCategoryVO(value.getLong("id"), value.getLong("parent"),
                        value.getString("number"), value.getString("name"), value.getString("longnumber"), level,
                        value.getBoolean("isleaf") || specific && level == treeStyle.getSpecificLevel()));
            }
        }
        return treeNodes;
    }

    /**
     * The Account rows (with their nested rows) of the accounts of the shown levels that pass the
     * display filters, and the total (none without balances).
     */
    public Tuple<List<AssistBalanceSubtotal>, List<AssistBalanceSubtotal>> computeSubTotalAndTotal(
            boolean isZeroAmtNoDisplay) {
        if (exportAll) {
            AssistBalanceContext.get().getPlDealedSubtotalKeys().addAll(balanceSubtotalKeys);
        }
        AccIDSumUpTree tree = new AccIDSumUpTree(accountIndex.getTreeRelations());
        for (BalanceRow row : balanceRows.values()) {
            tree.accept(new TreeGroupKey(row.getBalanceKey()), row);
        }
        tree.sumUpAll();
        Map<AssistSubtotalKey, List<BalanceRow>> byAccountRow = new LinkedHashMap<>();
        Map<AssistBalanceKey, BalanceRow> rows = new LinkedHashMap<>();
        for (BalanceRow row : tree.collectAll()) {
            BalanceRow same = rows.get(row.getBalanceKey());
            if (same == null) {
                rows.put(row.getBalanceKey(), row);
                byAccountRow.computeIfAbsent(new AssistSubtotalKey(row.getBalanceKey()), k -> new ArrayList<>()).add(row);
            } else {
                // parent rows of several common-assist groups share one key
                same.merge(row, false);
            }
        }
        List<AssistBalanceSubtotal> subtotals = new ArrayList<>(byAccountRow.size());
        AssistBalanceSubtotal total = null;
        for (List<BalanceRow> accountRows : byAccountRow.values()) {
            AssistBalanceSubtotal subtotal = build(SubtotalType.Account, accountRows, nestLevels);
            AccountIndex.AccountVO account = accountIndex.getAccountVO(subtotal.getSampleBalanceKey().getAccountId());
            if (account.isLeaf()) {
                if (total == null) {
                    total = new AssistBalanceSubtotal(SubtotalType.Total, totalKey(subtotal.getSampleBalanceKey()),
                            subtotal.getAmount().emptyLike());
                }
                total.getAmount().merge(subtotal.getAmount(), AssistBalanceContext.get().isEnableCurrencyGroup());
            }
            if (account.getLevel() >= qParam.getAccountBeginLevel() && account.getLevel() <= qParam.getAccountLevel()
                    && isShown(subtotal, isZeroAmtNoDisplay)) {
                hideZeroNests(subtotal, isZeroAmtNoDisplay);
                subtotals.add(subtotal);
            }
        }
        return Tuple.create(subtotals, total == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(total)));
    }

    /** The key of the total: no org, account, unit or values; the single currency asked for. */
    private AssistBalanceKey totalKey(AssistBalanceKey sample) {
        long currency = AssistBalanceContext.get().isEnableCurrencyGroup() ? 0L : sample.getCurrencyId();
        return AssistBalanceKey.retrievalFromCacheOrBuild(0L, 0L, 0L, currency,
                new ArrayList<>(Collections.nCopies(sample.getComAssistVals().size(), 0L)),
                new ArrayList<>(Collections.nCopies(sample.getAssistValues().size(), null)));
    }

    /**
     * The row of the given type over the balance rows, with its nested rows of the next levels;
     * original amounts are summed only where the rows are of one currency.
     */
    private AssistBalanceSubtotal build(SubtotalType type, List<BalanceRow> rows, List<SubtotalType> levels) {
        boolean mixedCurrencies = levels.contains(SubtotalType.Currency);
        AssistBalanceAmountRow amount = rows.get(0).getAmount().emptyLike();
        for (BalanceRow row : rows) {
            amount.merge(row.getAmount(), mixedCurrencies);
        }
        AssistBalanceKey sample = rows.get(0).getBalanceKey();
        amount.autoAdjustAmount(isShowByDC, accountIndex.getAccountVO(sample.getAccountId()).getDc());
        AssistBalanceSubtotal subtotal = new AssistBalanceSubtotal(type, sample, amount);
        if (!levels.isEmpty()) {
            SubtotalType next = levels.get(0);
            Map<List<Long>, List<BalanceRow>> groups = new LinkedHashMap<>();
            for (BalanceRow row : rows) {
                groups.computeIfAbsent(levelKey(next, row.getBalanceKey()), k -> new ArrayList<>()).add(row);
            }
            List<List<Long>> keys = new ArrayList<>(groups.keySet());
            keys.sort(LEVEL_KEY_ORDER);
            for (List<Long> key : keys) {
                subtotal.getNestSubtotals().add(build(next, groups.get(key), levels.subList(1, levels.size())));
            }
        }
        return subtotal;
    }

    private static final Comparator<List<Long>> LEVEL_KEY_ORDER = (a, b) -> {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int order = Long.compare(a.get(i), b.get(i));
            if (order != 0) {
                return order;
            }
        }
        return Integer.compare(a.size(), b.size());
    };

    /** What tells the rows of a level apart: currency, org, measure unit or common-assist values. */
    private static List<Long> levelKey(SubtotalType level, AssistBalanceKey key) {
        switch (level) {
            case Currency:
                return Collections.singletonList(key.getCurrencyId());
            case Org:
                return Collections.singletonList(key.getOrgId());
            case MeasureUnit:
                return Collections.singletonList(key.getMeasureUnitId());
            default:
                return key.getComAssistVals();
        }
    }

    private boolean isShown(AssistBalanceSubtotal subtotal, boolean isZeroAmtNoDisplay) {
        return subtotal.getBalanceRow().filterNoDisplay(qParam.isNoZeroBalance(), isZeroAmtNoDisplay,
                qParam.isNoZeroYearBal());
    }

    private void hideZeroNests(AssistBalanceSubtotal subtotal, boolean isZeroAmtNoDisplay) {
        subtotal.getNestSubtotals().removeIf(nest -> !isShown(nest, isZeroAmtNoDisplay));
        subtotal.getNestSubtotals().forEach(nest -> hideZeroNests(nest, isZeroAmtNoDisplay));
    }

    /**
     * The rows in output order, up to the row limit, then the totals: each sorted row followed by
     * its nested rows. In tree style the rows of one account and one combination of the other
     * assist values form the tree of the tree dimension's values: a row per node above the values
     * shown, summing the rows below it, each node followed by its children in the order of their
     * numbers; rows without a value in the tree keep their place.
     */
    public List<AssistBalanceSubtotal> calculateByAssist(List<AssistBalanceSubtotal> sortedSubtotals,
            List<AssistBalanceSubtotal> totals, Optional<AssistTreeStyleVO> treeStyle, BalanceSubtotalSorter sorter) {
        int dimension = -1;
        for (int i = 0; i < assistFieldAndProps.size(); i++) {
            if (assistFieldAndProps.get(i).item1.equals(ThreadCache.get(TREE_ASSIST_FIELD))) {
                dimension = i;
            }
        }
        Map<Long, AssistTreeCategoryVO> nodes = treeStyle.isPresent() && dimension >= 0 ? treeNodes(treeStyle.get())
                : Collections.emptyMap();
        // the rows of each tree, by the tree's account and other assist values, in the order they
        // come; a row without a value in the tree stands alone
        Map<Object, List<AssistBalanceSubtotal>> trees = new LinkedHashMap<>();
        for (AssistBalanceSubtotal subtotal : sortedSubtotals) {
            Object treeKey = subtotal;
            if (treeValue(subtotal, dimension, nodes) != null) {
                List<Object> key = new ArrayList<>(subtotal.getSampleBalanceKey().getAssistValues());
                key.set(dimension, subtotal.getSampleBalanceKey().getAccountId());
                treeKey = key;
            }
            trees.computeIfAbsent(treeKey, k -> new ArrayList<>()).add(subtotal);
        }
        List<AssistBalanceSubtotal> result = new ArrayList<>();
        for (List<AssistBalanceSubtotal> tree : trees.values()) {
            if (result.size() >= maxRowLimit) {
                break;
            }
            if (treeValue(tree.get(0), dimension, nodes) == null) {
                layOut(tree.get(0), result);
            } else {
                layOutTree(tree, dimension, nodes, result);
            }
        }
        result.addAll(totals);
        return result;
    }

    /** The row's value of the tree dimension when it is a node of the tree, else null. */
    private static Long treeValue(AssistBalanceSubtotal subtotal, int dimension, Map<Long, AssistTreeCategoryVO> nodes) {
        Object value = dimension < 0 ? null : subtotal.getSampleBalanceKey().getAssistValues().get(dimension);
        return value instanceof Number && nodes.containsKey(((Number) value).longValue()) ? ((Number) value).longValue()
                : null;
    }

    /** The rows of one tree: a row per node above the values shown, then depth first from the top. */
    private void layOutTree(List<AssistBalanceSubtotal> rows, int dimension, Map<Long, AssistTreeCategoryVO> nodes,
            List<AssistBalanceSubtotal> result) {
        Map<Long, List<AssistBalanceSubtotal>> valueRows = new LinkedHashMap<>();
        Map<Long, AssistBalanceSubtotal> nodeRows = new LinkedHashMap<>();
        Map<Long, List<Long>> children = new HashMap<>();
        for (AssistBalanceSubtotal row : rows) {
            long value = treeValue(row, dimension, nodes);
            valueRows.computeIfAbsent(value, k -> new ArrayList<>()).add(row);
            row.setAssistTreeCategoryVO(nodes.get(value));
            for (AssistTreeCategoryVO node = nodes.get(nodes.get(value).getParentId()); node != null;
                    node = nodes.get(node.getParentId())) {
                AssistBalanceSubtotal nodeRow = nodeRows.get(node.getId());
                if (nodeRow == null) {
                    nodeRow = new AssistBalanceSubtotal(SubtotalType.Account, row.getSampleBalanceKey(),
                            row.getAmount().emptyLike());
                    nodeRow.setAssistTreeCategoryVO(node);
                    nodeRows.put(node.getId(), nodeRow);
                }
                nodeRow.getAmount().merge(row.getAmount(), AssistBalanceContext.get().isEnableCurrencyGroup());
            }
        }
        Set<Long> shown = new HashSet<>(valueRows.keySet());
        shown.addAll(nodeRows.keySet());
        List<Long> tops = new ArrayList<>();
        for (Long id : shown) {
            long parent = nodes.get(id).getParentId();
            (shown.contains(parent) ? children.computeIfAbsent(parent, k -> new ArrayList<>()) : tops).add(id);
        }
        int dc = accountIndex.getAccountVO(rows.get(0).getSampleBalanceKey().getAccountId()).getDc();
        for (AssistBalanceSubtotal nodeRow : nodeRows.values()) {
            nodeRow.getAmount().autoAdjustAmount(isShowByDC, dc);
            nodeRow.setParentPoint(nodeRows.get(nodeRow.getAssistTreeCategoryVO().getParentId()));
        }
        valueRows.forEach((value, own) -> own.forEach(row -> row.setParentPoint(nodeRows.get(nodes.get(value).getParentId()))));
        layOutNodes(tops, nodes, nodeRows, valueRows, children, result);
    }

    private static void layOutNodes(List<Long> ids, Map<Long, AssistTreeCategoryVO> nodes,
            Map<Long, AssistBalanceSubtotal> nodeRows, Map<Long, List<AssistBalanceSubtotal>> valueRows,
            Map<Long, List<Long>> children, List<AssistBalanceSubtotal> result) {
        ids.sort(Comparator.comparing(id -> nodes.get(id).getNumber()));
        for (Long id : ids) {
            if (nodeRows.containsKey(id)) {
                result.add(nodeRows.get(id));
            }
            valueRows.getOrDefault(id, Collections.emptyList()).forEach(row -> layOut(row, result));
            layOutNodes(children.getOrDefault(id, new ArrayList<>()), nodes, nodeRows, valueRows, children, result);
        }
    }

    private static void layOut(AssistBalanceSubtotal subtotal, List<AssistBalanceSubtotal> result) {
        result.add(subtotal);
        for (AssistBalanceSubtotal nest : subtotal.getNestSubtotals()) {
            layOut(nest, result);
        }
    }
}
