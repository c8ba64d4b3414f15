/*
 * Runs the subsidiary ledger report as a series of batches. queryBatchBy emits one batch row per
 * account master plus a closing total row and fixes the batch size at one row, so each call of
 * query handles exactly one of them. query reads the opening rows and entry rows of that batch
 * inside an open SubsidiaryQueryContext. It then either folds them into a single total row or lays
 * them out per ledger through getLedgers. getResultFields turns every SubsidiaryRow into a DataSet
 * row. Amount arrays are indexed by SubsidiaryRow.LOCAL, FOR and QTY, and add and subtract change
 * them in place.
 */
package kd.fi.gl.report.subsidiary.v2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subsidiary.SubsidiaryDetailQuery;
import kd.fi.gl.report.subsidiary.SubsidiaryReportListPlugin;
import kd.fi.gl.report.subsidiary.v2.batch.SubsiBatchRow;
import kd.fi.gl.report.subsidiary.v2.core.ResultField;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryQueryContext;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryRowFactory;
import kd.fi.gl.report.subsidiary.v2.core.ds.impl.SubsidiaryBalanceDS;
import kd.fi.gl.report.subsidiary.v2.core.ds.impl.SubsidiaryVoucherDS;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * The subsidiary ledger in batches (v2). queryBatchBy plans one batch per account master of the
 * filter (in account number order) and a last total batch. query runs one batch in a
 * SubsidiaryQueryContext: the opening rows (SubsidiaryBalanceDS) and voucher entries
 * (SubsidiaryVoucherDS) of the batch's account become, per ledger (account, currency, unit, assist
 * values), the opening row, the entries in period, day and voucher order with their running
 * balance, daily totals when asked for, and a period and a year-to-date row for every period of the
 * range; the total batch gives one row, the opening balances of all accounts plus their entries. Rows
 * carry the columns of the old path: balances as amounts with their direction dc. When an old
 * plug-in is set, the query parameter and the selection are its.
 */
public class SubsidiaryReportListPluginNew extends AbstractReportListDataPlugin {

    /**
     * Form key used both to create or reuse the cached query parameter and to load the form's
     * custom report columns.
     */
    private static final String FORM = "gl_rpt_subsidiaryledger";

    private SubsidiaryReportListPlugin oldPlugin;

    public void setOldPlugin(SubsidiaryReportListPlugin oldPlugin) {
        this.oldPlugin = oldPlugin;
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return oldPlugin != null ? oldPlugin.getQueryParam() : super.getQueryParam();
    }

    @Override
    public Object getSelectedObj() {
        return oldPlugin != null ? oldPlugin.getSelectedObj() : super.getSelectedObj();
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // The parameter is built from the filter, or taken from a per-thread cache for this form.
        QueryParamRpt qpRpt = QueryParamFactory.createOrGetWithThreadCache(queryParam.getFilter(), FORM);
        // The LinkedHashSet keeps each master once, at the position of its first row in number
        // order, so a master with several account rows still yields a single batch.
        Set<Long> mids = new LinkedHashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "masterid, number",
                new QFilter[]{new QFilter("masterid", "in", SubsiDiaryHelper.getAcctMasterIdsNew(qpRpt))}, "number")) {
            mids.add(account.getLong("masterid"));
        }
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(SubsiBatchRow.ROW_META);
        // Each account batch row holds the master id, false for the total flag, and a third value
        // that is true only when exactly one master was found; masters A and B give
        // (A,false,false) and (B,false,false).
        mids.forEach(mid -> builder.append(new Object[]{mid, false, mids.size() == 1}));
        // The total batch uses master 0 and is appended even when no master matches, so the report
        // always has at least this one batch.
        builder.append(new Object[]{0L, true, mids.size() == 1});
        // With one row per batch, query may read only the first current batch row.
        queryParam.byBatchInfo().setCountPerBatch(1);
        return builder.build();
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        // Only row 0 is read, which is the whole batch because queryBatchBy set the count per
        // batch to 1.
        SubsiBatchRow batchRow = new SubsiBatchRow(queryParam.byBatchInfo().getCurrentBatchRows().get(0), queryParam.getFilter());
        // Both data sources are created and drained while the context is open; the try block
        // closes the context after the result DataSet has been built.
        try (SubsidiaryQueryContext context = SubsidiaryQueryContext.open(batchRow, queryParam)) {
            List<SubsidiaryRow> begins = new ArrayList<>();
            new SubsidiaryBalanceDS().getData().forEach(begins::add);
            List<SubsidiaryRow> leaves = new ArrayList<>();
            new SubsidiaryVoucherDS().getData().forEach(leaves::add);
            List<SubsidiaryRow> rows = batchRow.isTotalBatch() ? getTotal(begins, leaves) : getLedgers(context, begins, leaves);
            // The per-row callback does nothing; every column value comes from the result fields.
            return ResultField.toDataSet(getResultFields(context), rows.iterator(), row -> { }, Algo.create(getClass().getName()));
        }
    }

    /** The total row of all ledgers: their opening balances plus all their entries. */
    static List<SubsidiaryRow> getTotal(List<SubsidiaryRow> begins, List<SubsidiaryRow> leaves) {
        List<SubsidiaryRow> rows = new ArrayList<>(1);
        // With neither openings nor entries, the total batch returns no row at all rather than a
        // row of zeros.
        if (begins.isEmpty() && leaves.isEmpty()) {
            return rows;
        }
        SubsidiaryRow total = SubsidiaryRowFactory.createNewRow(RowType.TOTAL, null, "", 0L, 0L, 0L, 0L, 0L);
        // Openings add only to the balance, not to debit or credit; an opening of 100 plus one
        // entry of debit 30 and credit 10 adds 100 + 30 − 10 = 120 to end, 30 to debit and 10 to
        // credit.
        begins.forEach(begin -> add(total.getEnd(), begin.getEnd()));
        for (SubsidiaryRow leaf : leaves) {
            add(total.getDebit(), leaf.getDebit());
            add(total.getCredit(), leaf.getCredit());
            add(total.getEnd(), leaf.getDebit());
            subtract(total.getEnd(), leaf.getCredit());
        }
        rows.add(total);
        return rows;
    }

    /**
     * The rows of each ledger in turn (in account number, currency, unit and assist value order):
     * opening, then per period of the range the entries of each day with their running balance (and
     * the day's total), the period total and the year-to-date row; the year-to-date figures start
     * from the opening's (what the ledger moved earlier in the start year) and from zero in each
     * later year. Entries past the query's detail limit are summed but not shown.
     */
    static List<SubsidiaryRow> getLedgers(SubsidiaryQueryContext context, List<SubsidiaryRow> begins, List<SubsidiaryRow> leaves) {
        return getLedgers(context.getQueryParam(), context.getSortExtFieldAlias(), context.getSortType(),
                context.getDetailLimit(), begins, leaves);
    }

    /**
     * As getLedgers of a query context: the entries of a day are ordered by the sort fields given
     * (the aliases of their values on the rows, each "asc" or "desc"), and at most detailLimit
     * entries are shown.
     */
    public static List<SubsidiaryRow> getLedgers(QueryParamRpt qpRpt, List<String> sortAlias, List<String> sortType,
            int detailLimit, List<SubsidiaryRow> begins, List<SubsidiaryRow> leaves) {
        Map<List<Object>, SubsidiaryRow> beginOf = new LinkedHashMap<>();
        for (SubsidiaryRow begin : begins) {
            // Opening rows that share a ledger key are merged into one BEGIN row built from the
            // first of them, summing debit, credit and balance.
            SubsidiaryRow merged = beginOf.computeIfAbsent(begin.getLedgerKey(), key -> SubsidiaryRowFactory.createNewRow(RowType.BEGIN, begin, 0L));
            add(merged.getDebit(), begin.getDebit());
            add(merged.getCredit(), begin.getCredit());
            add(merged.getEnd(), begin.getEnd());
        }
        // A ledger that has entries but no opening row still gets a BEGIN row, built from its
        // first entry, so that its entries are laid out.
        leaves.forEach(leaf -> beginOf.computeIfAbsent(leaf.getLedgerKey(), key -> SubsidiaryRowFactory.createNewRow(RowType.BEGIN, leaf, 0L)));
        // Entries are ordered by period, then booked date with null dates last, then by the
        // caller's sort fields, then by voucher type number, voucher number and entry seq.
        Comparator<SubsidiaryRow> order = Comparator.comparingLong(SubsidiaryRow::getPeriodId)
                .thenComparing(SubsidiaryRow::getBookedDate, Comparator.nullsLast(Comparator.naturalOrder()));
        for (int i = 0; i < sortAlias.size(); i++) {
            String alias = sortAlias.get(i);
            // Sort values are cast to Comparable, so values under one alias must be mutually
            // comparable; for "desc" the reversed comparator also moves nulls to the front.
            Comparator<SubsidiaryRow> byField = Comparator.comparing(row -> (Comparable<Object>) row.getExtSortVoucherFields().get(alias),
                    Comparator.nullsLast(Comparator.naturalOrder()));
            order = order.thenComparing("desc".equalsIgnoreCase(sortType.get(i)) ? byField.reversed() : byField);
        }
        order = order.thenComparing(SubsidiaryRow::getVtNum, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(SubsidiaryRow::getVoucherNo, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(SubsidiaryRow::getSeq, Comparator.nullsLast(Comparator.naturalOrder()));
        // Grouping by ledger key after this sort keeps each ledger's entry list in the same order.
        leaves.sort(order);
        Map<List<Object>, List<SubsidiaryRow>> leavesOf = new HashMap<>();
        leaves.forEach(leaf -> leavesOf.computeIfAbsent(leaf.getLedgerKey(), key -> new ArrayList<>()).add(leaf));
        List<SubsidiaryRow> ledgers = new ArrayList<>(beginOf.values());
        // Ledgers are ordered by account number, currency id, unit id and finally the string form
        // of the assist value group.
        ledgers.sort(Comparator.comparing(SubsidiaryRow::getAccountNumber).thenComparingLong(SubsidiaryRow::getCurrencyId)
                .thenComparingLong(SubsidiaryRow::getUnitId).thenComparing(row -> row.getAssistValueGroup().toString()));
        List<Long> periods = GLUtil.getPeriodIds(qpRpt.getStartPeriod(), qpRpt.getEndPeriod());
        List<SubsidiaryRow> rows = new ArrayList<>();
        int shown = 0;
        for (SubsidiaryRow begin : ledgers) {
            SubsidiaryRow opening = SubsidiaryRowFactory.createNewRow(RowType.BEGIN, begin, 0L);
            // running is a copy, so moving it never changes the merged begin row; the fresh
            // opening row is given the opening balance.
            BigDecimal[] running = begin.getEnd().clone();
            add(opening.getEnd(), running);
            rows.add(opening);
            // These are copies so that the year reset below cannot zero the merged begin row's
            // debit and credit.
            BigDecimal[] yearDebit = begin.getDebit().clone();
            BigDecimal[] yearCredit = begin.getCredit().clone();
            List<SubsidiaryRow> ledgerLeaves = leavesOf.getOrDefault(begin.getLedgerKey(), Collections.emptyList());
            // An empty period range leaves year at 0, and the loop then emits only the opening row
            // for each ledger.
            long year = periods.isEmpty() ? 0L : GLUtil.getYear(periods.get(0));
            for (Long period : periods) {
                // Moving into a new year clears the year-to-date sums before that period is
                // summed, so the first period of the next year shows only its own movement in its
                // year row.
                if (GLUtil.getYear(period) != year) {
                    year = GLUtil.getYear(period);
                    Arrays.fill(yearDebit, BigDecimal.ZERO);
                    Arrays.fill(yearCredit, BigDecimal.ZERO);
                }
                SubsidiaryRow periodRow = SubsidiaryRowFactory.createNewRow(RowType.PERIOD, begin, period);
                SubsidiaryRow daily = null;
                // Every period scans all of the ledger's entries and skips those of other periods.
                for (SubsidiaryRow leaf : ledgerLeaves) {
                    if (leaf.getPeriodId() != period) {
                        continue;
                    }
                    // A day row is closed when the booked day changes; sameDay compares calendar
                    // days, so entries at different times of one day share a row.
                    if (daily != null && !sameDay(daily.getBookedDate(), leaf.getBookedDate())) {
                        rows.add(daily);
                        daily = null;
                    }
                    // Without daily sums, daily stays null throughout and no day rows are
                    // produced.
                    if (daily == null && qpRpt.isShowDailySum()) {
                        daily = SubsidiaryRowFactory.createNewRow(RowType.DAILY, begin, period);
                        daily.setBookedDate(leaf.getBookedDate());
                    }
                    // The balance is debit minus credit, so a credit balance is negative; an
                    // opening of 100 and an entry with credit 150 leave running at −50, and the
                    // entry's end receives that.
                    add(running, leaf.getDebit());
                    subtract(running, leaf.getCredit());
                    add(leaf.getEnd(), running);
                    // The period row and the open day row each add the entry's debit and credit
                    // and take the latest running balance as their end.
                    for (SubsidiaryRow sum : new SubsidiaryRow[]{periodRow, daily}) {
                        if (sum != null) {
                            add(sum.getDebit(), leaf.getDebit());
                            add(sum.getCredit(), leaf.getCredit());
                            System.arraycopy(running, 0, sum.getEnd(), 0, running.length);
                        }
                    }
                    // shown counts entries across every ledger and period of the batch; with
                    // detailLimit 2, a third entry still moves running, the period, day and year
                    // figures, but is not emitted.
                    if (++shown <= detailLimit) {
                        rows.add(leaf);
                    }
                }
                // The last day of the period is flushed here, since no day change follows it.
                if (daily != null) {
                    rows.add(daily);
                }
                // A period without entries still gets a period row, with zero movement and the
                // carried balance.
                System.arraycopy(running, 0, periodRow.getEnd(), 0, running.length);
                rows.add(periodRow);
                add(yearDebit, periodRow.getDebit());
                add(yearCredit, periodRow.getCredit());
                SubsidiaryRow yearRow = SubsidiaryRowFactory.createNewRow(RowType.YEAR, begin, period);
                add(yearRow.getDebit(), yearDebit);
                add(yearRow.getCredit(), yearCredit);
                // The year row shows year-to-date debit and credit with the same closing balance
                // as the period row.
                add(yearRow.getEnd(), running);
                rows.add(yearRow);
            }
        }
        return rows;
    }

    private static boolean sameDay(Date a, Date b) {
        // Days are compared as yyyy-mm-dd strings in the JVM's default time zone; two nulls count
        // as the same day, and one null never does.
        return Objects.equals(a == null ? null : new java.sql.Date(a.getTime()).toString(),
                b == null ? null : new java.sql.Date(b.getTime()).toString());
    }

    private static void add(BigDecimal[] target, BigDecimal[] amounts) {
        // The loop runs over target's length, so amounts must be at least that long and no element
        // may be null.
        for (int i = 0; i < target.length; i++) {
            target[i] = target[i].add(amounts[i]);
        }
    }

    private static void subtract(BigDecimal[] target, BigDecimal[] amounts) {
        for (int i = 0; i < target.length; i++) {
            target[i] = target[i].subtract(amounts[i]);
        }
    }

    /** The columns of the rows, named as the old path names them. */
    private static List<ResultField<SubsidiaryRow>> getResultFields(SubsidiaryQueryContext context) {
        QueryParamRpt qpRpt = context.getQueryParam();
        long curLocal = qpRpt.getCurLocal();
        // When currencies are queried each row shows its own currency; otherwise every row shows
        // the query's currency, or the local currency when that is 0.
        Function<SubsidiaryRow, Object> currency = row -> qpRpt.isQueryCurrency() ? row.getCurrencyId()
                : qpRpt.getCurrency() == 0L ? curLocal : qpRpt.getCurrency();
        List<ResultField<SubsidiaryRow>> fields = new ArrayList<>();
        fields.add(new ResultField<>("org", DataType.LongType, row -> context.getOrgId()));
        for (int i = 0; i < qpRpt.getCommonAssists().size(); i++) {
            int at = i;
            fields.add(new ResultField<>(qpRpt.getCommonAssists().get(i).key, DataType.LongType,
                    row -> row.getComAssistValues().length > at ? row.getComAssistValues()[at] : 0L));
        }
        fields.add(new ResultField<>("account", DataType.LongType, SubsidiaryRow::getAccountId));
        fields.add(new ResultField<>("accountnumber", DataType.LongType, SubsidiaryRow::getAccountId));
        // Only entry and day rows show a date; opening, period, year and total rows leave it
        // empty.
        fields.add(new ResultField<>("bookeddate", DataType.DateType, row -> row.getRowType() == RowType.LEAF
                || row.getRowType() == RowType.DAILY ? row.getBookedDate() : null));
        fields.add(new ResultField<>("vtnumber", DataType.StringType, SubsidiaryRow::getVtNum));
        fields.add(new ResultField<>("billno", DataType.StringType, SubsidiaryRow::getVoucherNo));
        // The total row gets a fixed localized text, and every other row takes its description
        // from its row type code.
        fields.add(new ResultField<>("desc", DataType.StringType, row -> row.getRowType() == RowType.TOTAL
                ? ResManager.loadKDString("本期总合计", "TotalCalculateReportPlugin_1", GLApp.instance.reportModule())
                : SubsidiaryDetailQuery.getRowDesc(row.getRowType().getCode())));
        fields.add(new ResultField<>("rowtype", DataType.StringType, row -> row.getRowType().getCode()));
        fields.add(new ResultField<>("voucherid", DataType.LongType, SubsidiaryRow::getVoucherId));
        fields.add(new ResultField<>("fentryid", DataType.LongType, SubsidiaryRow::getVoucherEntryId));
        fields.add(new ResultField<>("accountseq", DataType.IntegerType, SubsidiaryRow::getSeq));
        fields.add(new ResultField<>("entrydc", DataType.StringType, row -> row.getEndDC() == null ? null : row.getEndDC().toString()));
        fields.add(new ResultField<>("currency", DataType.LongType, currency));
        fields.add(new ResultField<>("currencycolumn", DataType.LongType, currency));
        if (qpRpt.isShowQty()) {
            fields.add(new ResultField<>("measureunit", DataType.LongType, SubsidiaryRow::getUnitId));
        }
        addAmountFields(fields, "local", SubsidiaryRow.LOCAL);
        // dc is the sign of the local balance as "1", "0" or "-1", while the end columns show the
        // absolute value, so −50 appears as dc "-1" with endlocal 50.
        fields.add(new ResultField<>("dc", DataType.StringType, row -> String.valueOf(row.getEnd()[SubsidiaryRow.LOCAL].signum())));
        if (qpRpt.isQueryCurrency()) {
            addAmountFields(fields, "for", SubsidiaryRow.FOR);
        }
        if (qpRpt.isShowQty()) {
            addAmountFields(fields, "qty", SubsidiaryRow.QTY);
        }
        if (qpRpt.isBindDescassgrp()) {
            fields.add(new ResultField<>("descassgrp", DataType.LongType, SubsidiaryRow::getDescAssgrp));
            fields.add(new ResultField<>("descflexes", DataType.LongType, SubsidiaryRow::getDescFlexes));
        }
        if (context.isExportAll()) {
            for (int i = 0; i < context.getAssistEntries().size(); i++) {
                int at = i;
                // When exporting all, one column per assist entry is added, named by its property
                // and holding the value at the same index of the row's assist group, or null when
                // the row has no group.
                fields.add(new ResultField<>(context.getAssistEntries().get(i).getProperty(), DataType.LongType,
                        row -> row.getAssistValueGroup() == null ? null : row.getAssistValueGroup().getValues().get(at)));
            }
        }
        fields.add(new ResultField<>("period", DataType.LongType, SubsidiaryRow::getPeriodId));
        // Every row carries the local currency as its base currency.
        fields.add(new ResultField<>("basecurrency", DataType.LongType, row -> curLocal));
        return fields;
    }

    /** The debit, credit and balance (as an amount) columns of the amount kind at that position. */
    public static void addAmountFields(List<ResultField<SubsidiaryRow>> fields, String type, int at) {
        fields.add(new ResultField<>("debit" + type, DataType.BigDecimalType, row -> row.getDebit()[at]));
        fields.add(new ResultField<>("credit" + type, DataType.BigDecimalType, row -> row.getCredit()[at]));
        // Only the balance is made absolute; debit and credit keep their sign, and the direction
        // of the balance is left to the dc column.
        fields.add(new ResultField<>("end" + type, DataType.BigDecimalType, row -> row.getEnd()[at].abs()));
    }

    /** The designed columns with the form's custom fields and the hidden voucher entry id. */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Custom columns follow the designed ones, and the hidden fentryid column comes last, so
        // the entry id reaches the client without being displayed.
        columns.addAll(ReportFieldSettingUtil.createCustomColumns(FORM));
        ReportColumn entryColumn = new ReportColumn();
        entryColumn.setHide(true);
        entryColumn.setFieldKey("fentryid");
        entryColumn.setFieldType("text");
        columns.add(entryColumn);
        return columns;
    }
}
