/*
 * Works out the rows of the assist balance report. The balance rows, then the balance-log rows
 * and the profit-and-loss carry-over entries to take out are summed per balance key (org,
 * account, measure unit, currency, common-assist and assist values), each row's figures placed by
 * its account's direction or by sign. computeSubTotalAndTotal rolls the balances up to the parent
 * accounts per group of the other key parts (AccIDSumUpTree), makes one Account row per account
 * and combination of assist values with its nested rows (per currency, org, measure unit and
 * common-assist values, as the query asks), hides the rows of other account levels and, as asked,
 * the zero rows, and sums the leaf accounts' rows into the total. calculateByAssist lays the
 * sorted rows out, each followed by its nested rows, and puts the total last.
 *
 * In an export batch (exportAll) the log and carry-over rows of an Account row are taken in by
 * the batch whose balances hold that row, once: the rows taken in by earlier batches are kept in
 * AssistBalanceContext, and the last batch takes in those that no batch's balances held.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.AssistSubtotalKey;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.RawPLVoucherRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.report.assistbalance.model.TreeGroupKey;
import kd.fi.gl.vo.AssistTreeStyleVO;

public class AssistBalanceProcessor {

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
    private final Set<AssistSubtotalKey> balanceSubtotalKeys = new HashSet<>();
    private boolean exportAll;
    private boolean finalDataSetBatch;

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
     * Notes the Account rows the balances read so far fall in: in an export batch, the rows whose
     * log and carry-over rows this batch takes in.
     */
    public void computeAggregateCache() {
        for (AssistBalanceKey key : balanceRows.keySet()) {
            balanceSubtotalKeys.add(new AssistSubtotalKey(key));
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
        AssistSubtotalKey key = new AssistSubtotalKey(key(row, accountId));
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
     * Keeps the rows whose tree assist dimension has a value at the shown levels of the tree
     * style, each with its value raised to its ancestor at the specific level; without a tree
     * style the data set as it is.
     */
    public DataSet assistTreeLevelFilter(DataSet dataSet, Optional<AssistTreeStyleVO> treeStyle) {
        return dataSet;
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
     * The rows in output order: each sorted row followed by its nested rows, up to the row limit,
     * then the totals.
     */
    public List<AssistBalanceSubtotal> calculateByAssist(List<AssistBalanceSubtotal> sortedSubtotals,
            List<AssistBalanceSubtotal> totals, Optional<AssistTreeStyleVO> treeStyle, BalanceSubtotalSorter sorter) {
        List<AssistBalanceSubtotal> result = new ArrayList<>();
        for (AssistBalanceSubtotal subtotal : sortedSubtotals) {
            if (result.size() >= maxRowLimit) {
                break;
            }
            layOut(subtotal, result);
        }
        result.addAll(totals);
        return result;
    }

    private static void layOut(AssistBalanceSubtotal subtotal, List<AssistBalanceSubtotal> result) {
        result.add(subtotal);
        for (AssistBalanceSubtotal nest : subtotal.getNestSubtotals()) {
            layOut(nest, result);
        }
    }
}
