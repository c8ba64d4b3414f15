/*
 * Builds one voucher query for the sub-ledger and turns its rows into report rows. The constructor
 * assembles the aliased select items once: it keeps their aliases in queryFields and the joined
 * list, after the local-amount replacement, in selectField. getDataSet runs that list through
 * ExportDimVchQuery with getQFilters unless filters are passed. Each row then goes through toData
 * to the collector. SubLedgerPLVouSelector reuses getBaseFilters and toData with its own period
 * and source conditions.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.enums.SubLedgerSortFieldEnum;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subledger.export.source.ExportDimVchQuery;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * The sub-ledger's voucher entries: the audited and posted vouchers (status B, C) of the query's
 * orgs and book type in the period range, on the query's accounts, in its currency and common
 * assist values (and assist values where the filter asks for some), without profit-and-loss
 * carry-over vouchers when those are taken out. Each entry becomes a detail row (type "2") of the
 * report query's layout under the account that the level transfer names, its end amount being its
 * debit less its credit.
 */
public class SubLedgerVouSelector implements ISelector {

    /**
     * Supplies the layout (row meta), sort entries, queried account ids and the level transfer
     * used below.
     */
    protected final SubLedgerReportQuery reportQuery;
    protected final QueryParamRpt qpRpt;
    /**
     * Output names of the select items, the text after each item's last space, in select order.
     */
    private final List<String> queryFields = new ArrayList<>();
    private final String selectField;

    public SubLedgerVouSelector(SubLedgerReportQuery reportQuery) {
        this.reportQuery = reportQuery;
        this.qpRpt = reportQuery.getQueryParam();
        List<String> sels = new ArrayList<>();
        sels.add("org");
        // Each common assist is selected under its own key, so the report layout can pick it up by
        // that name.
        qpRpt.getCommonAssists().forEach(assist -> sels.add("entries." + assist.key + " " + assist.key));
        sels.add("entries.account account");
        sels.add("bookeddate");
        sels.add("bizdate");
        sels.add("entries.localrate localrate");
        sels.add("entries.edescription desc");
        sels.add("id voucherid");
        sels.add("entries.id fentryid");
        sels.add("entries.entrydc entrydc");
        sels.add("entries.currency currency");
        sels.add("entries.assgrp assgrp");
        sels.add("entries.measureunit measureunit");
        sels.add("entries.quantity quantity");
        sels.add("entries.debitlocal debitlocal");
        sels.add("entries.creditlocal creditlocal");
        sels.add("entries.debitori debitfor");
        sels.add("entries.creditori creditfor");
        if (qpRpt.isBindDescassgrp()) {
            sels.add("entries.descassgrp descassgrp");
            sels.add("entries.descflexes descflexes");
        }
        // ebizdate is read only when the report layout has a column for it.
        if (reportQuery.getRowMeta().getFieldIndex("ebizdate", false) >= 0) {
            sels.add("entries.ebizdate ebizdate");
        }
        sels.add("period");
        sels.add("entries.seq accountseq");
        sels.add("vouchertype.number vtnumber");
        sels.add("billno");
        // Custom sort fields outside the preset enum are selected too, so the output index can
        // order by them; "entries.x" is aliased "x".
        for (Object entry : Optional.ofNullable(reportQuery.getSortEntry()).orElseGet(ArrayList::new)) {
            String field = ((DynamicObject) entry).getString("fieldcombo");
            if (!SubLedgerSortFieldEnum.isIn(field)) {
                sels.add(field + " " + (field.startsWith("entries.") ? field.substring("entries.".length()) : field));
            }
        }
        // An item with no space, such as "org", has lastIndexOf -1 and so keeps its whole text.
        sels.forEach(sel -> queryFields.add(sel.substring(sel.lastIndexOf(' ') + 1)));
        // queryFields are taken before this replacement, so they keep the aliases as written
        // above.
        this.selectField = MulCurReportUtil.replaceVchLocalAmountFields(String.join(", ", sels), qpRpt.getLocaleCurType());
    }

    /** The conditions of the entries in the period range. */
    @Override
    public QFilter[] getQFilters() {
        List<QFilter> filters = getBaseFilters();
        filters.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        // Carry-over entries (source type "1") are left out here; SubLedgerPLVouSelector reads the
        // earlier ones of the year separately.
        if (qpRpt.isSubstractPL()) {
            filters.add(new QFilter("sourcetype", "!=", "1"));
        }
        return filters.toArray(new QFilter[0]);
    }

    /** The conditions of every entry the query reads, whatever its period and source. */
    protected List<QFilter> getBaseFilters() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        filters.add(new QFilter("entries.account", "in", reportQuery.getAllQueryIds()));
        // The currency condition applies only when the report neither synchronises currencies nor
        // shows all of them.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            filters.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }
        // Common assist conditions are keyed on the entry's fields.
        filters.addAll(qpRpt.getComAssistFiltersForBill(key -> "entries." + key));
        return filters;
    }

    @Override
    public List<String> getQueryFields() {
        return queryFields;
    }

    @Override
    public SubLedgerReportQuery getReportQuery() {
        return reportQuery;
    }

    @Override
    public DataSet getDataSet(QFilter[] filters) {
        // A top of -1 reads every matching row, with no order given.
        return (DataSet) new ExportDimVchQuery(qpRpt.getFilterInfo()).query(filters == null ? getQFilters() : filters,
                selectField, null, -1);
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return (row, collector) -> collector.collect(toData(row));
    }

    /** The detail row of a voucher entry, in the report query's layout. */
    protected Object[] toData(Row row) {
        RowMeta meta = reportQuery.getRowMeta();
        Object[] data = new Object[meta.getFieldCount()];
        // Aliases with no column in the layout are dropped from the row.
        for (String field : queryFields) {
            int index = meta.getFieldIndex(field, false);
            if (index >= 0) {
                data[index] = row.get(field);
            }
        }
        long org = row.getLong("org");
        // The entry's account is replaced by the account at the report's account level for that
        // org.
        data[meta.getFieldIndex("account")] = reportQuery.getAcctIdOnLevel(org, row.getLong("account"));
        Date bookedDate = row.getDate("bookeddate");
        // Date text used by the output index to order rows and group them by day.
        data[meta.getFieldIndex("bookeddatestr")] = new SimpleDateFormat("yyyy-MM-dd").format(bookedDate);
        data[meta.getFieldIndex("voucherno")] = row.getString("billno");
        data[meta.getFieldIndex("rowtype")] = "2";
        data[meta.getFieldIndex("rowindex")] = "3";
        data[meta.getFieldIndex("count")] = 1;
        setEnd(data, meta, "local", row.getBigDecimal("debitlocal"), row.getBigDecimal("creditlocal"));
        setEnd(data, meta, "for", row.getBigDecimal("debitfor"), row.getBigDecimal("creditfor"));
        // A null quantity counts as zero; it goes to the debit side when entrydc is "1", else to
        // credit. Example: quantity 5 with entrydc "2" gives creditqty 5, debitqty 0 and endqty
        // -5.
        BigDecimal quantity = Optional.ofNullable(row.getBigDecimal("quantity")).orElse(BigDecimal.ZERO);
        boolean debit = "1".equals(row.getString("entrydc"));
        setEnd(data, meta, "qty", debit ? quantity : BigDecimal.ZERO, debit ? BigDecimal.ZERO : quantity);
        return data;
    }

    /**
     * Writes debit, credit and end only when the layout has the end column for the type; otherwise
     * all three stay null.
     */
    private static void setEnd(Object[] data, RowMeta meta, String type, BigDecimal debit, BigDecimal credit) {
        int end = meta.getFieldIndex("end" + type, false);
        if (end >= 0) {
            data[meta.getFieldIndex("debit" + type)] = debit;
            data[meta.getFieldIndex("credit" + type)] = credit;
            data[end] = RptUtil.subtract(debit, credit);
        }
    }
}
