/*
 * Reads the posted voucher entries for the thread's current subsidiary query and turns each one
 * into a LEAF SubsidiaryRow. getData takes the context, marks the voucher query hint to split by
 * account, builds the filters and the select list, runs the ORM query under a timeout and turns
 * the data set into a list of rows. Account numbers, account ids and voucher type numbers come
 * from the context's caches. The select list and the row reader must agree: optional columns are
 * selected only when the matching query flags are set, and createRow reads them only under those
 * same flags.
 */
package kd.fi.gl.report.subsidiary.v2.core.ds.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryHint;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryQueryContext;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryRowFactory;
import kd.fi.gl.report.subsidiary.v2.core.ds.IDataSource;
import kd.fi.gl.report.subsidiary.v2.core.model.AssistValueGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.MulCurReportUtil;

import org.apache.commons.lang3.tuple.Triple;

public class SubsidiaryVoucherDS implements IDataSource<SubsidiaryRow> {

    @Override
    public Iterable<SubsidiaryRow> getData() {
        SubsidiaryQueryContext context = SubsidiaryQueryContext.getCurrent();
        // The hint is closed when the block ends. createRow has already read every row into a list
        // by then, so no row is read after the hint is closed.
        try (VoucherQueryHint queryHint = VoucherQueryHint.getOrCreate()) {
            queryHint.setSplitByAccount(true);
            try (DataSet ds = doQuery(context)) {
                return createRow(ds, context.getQueryParam());
            }
        }
    }

    /**
     * Each column index is looked up once, before the loop.
     */
    static List<SubsidiaryRow> createRow(DataSet ds, QueryParamRpt queryParam) {
        RowMeta rowMeta = ds.getRowMeta();
        SubsidiaryQueryContext context = SubsidiaryQueryContext.getCurrent();
        int voucherId = rowMeta.getFieldIndex("voucherid", false);
        int entryId = rowMeta.getFieldIndex("fentryid", false);
        int bookedDate = rowMeta.getFieldIndex("bookeddate", false);
        int period = rowMeta.getFieldIndex("period", false);
        int currency = rowMeta.getFieldIndex("currency", false);
        int measureunit = rowMeta.getFieldIndex("measureunit", false);
        int entrydc = rowMeta.getFieldIndex("entrydc", false);
        int voucherType = rowMeta.getFieldIndex("vouchertype", false);
        int voucherNo = rowMeta.getFieldIndex("billno", false);
        int debitfor = rowMeta.getFieldIndex("debitfor", false);
        int creditfor = rowMeta.getFieldIndex("creditfor", false);
        int debitlocal = rowMeta.getFieldIndex("debitlocal", false);
        int creditlocal = rowMeta.getFieldIndex("creditlocal", false);
        int quantity = rowMeta.getFieldIndex("quantity", false);
        int acctMid = rowMeta.getFieldIndex("account", false);
        int forCurrency = rowMeta.getFieldIndex("forcurrency");
        int descassgrp = rowMeta.getFieldIndex("descassgrp", false);
        int descflexes = rowMeta.getFieldIndex("descflexes", false);
        int seq = rowMeta.getFieldIndex("fseq", false);
        boolean bindDescassgrp = queryParam.isBindDescassgrp();
        List<SubsidiaryRow> result = new LinkedList<>();
        List<String> commonAssists = queryParam.getCommonAssists().stream()
                .map(CommonAssist::getKey)
                .collect(Collectors.toList());
        boolean queryCurrency = queryParam.isQueryCurrency();
        boolean showQty = queryParam.isShowQty();
        boolean noComAssist = commonAssists.size() == 0;
        // getSortExtFieldAlias is null until getSortExtVoucherFields has run. That call is made by
        // getSelectFields during doQuery, so createRow must run after the query is built.
        boolean hasNoSortExtField = context.getSortExtFieldAlias().size() == 0;
        for (Row row : ds) {
            Long acctMasterID = row.getLong(acctMid);
            String acctNumber = context.getAccountNumberFromCache(acctMasterID);
            Long acctId = context.getAccountIdFromCache(acctMasterID);
            // Assist values follow the context's assist entries, and the export-all flag is passed
            // along.
            AssistValueGroup assistValueGroup = AssistValueGroup.create(context.getAssistEntries(), row, context.isExportAll());
            // The currency and unit columns exist only when their flags are set, so otherwise the
            // row uses 0.
            Long currencyId = queryCurrency ? row.getLong(currency) : 0L;
            Long unitId = showQty ? row.getLong(measureunit) : 0L;
            Long periodId = row.getLong(period);
            SubsidiaryRow subsidiaryRow = SubsidiaryRowFactory.createNewRow(RowType.LEAF, assistValueGroup, acctNumber, currencyId,
                    unitId, periodId, acctMasterID, acctId);
            // Common assist values are read as longs, in the order of the configured common
            // assists.
            long[] comAssistIds = noComAssist ? new long[0] : commonAssists.stream()
                    .mapToLong(row::getLong).toArray();
            // Sort values are keyed by their s_ alias, the same names the select list gave them.
            Map<String, Object> extSortFields = hasNoSortExtField ? new HashMap<>() : context.getSortExtFieldAlias()
                    .stream()
                    .collect(HashMap<String, Object>::new, (m, field) -> m.put(field, row.get(field)), Map::putAll);
            subsidiaryRow.setSeq(row.getInteger(seq));
            subsidiaryRow.setForCurrency(row.getLong(forCurrency));
            subsidiaryRow.setVoucherId(row.getLong(voucherId));
            subsidiaryRow.setVoucherEntryId(row.getLong(entryId));
            subsidiaryRow.setExtSortVoucherFields(extSortFields);
            subsidiaryRow.setComAssistValues(comAssistIds);
            subsidiaryRow.setPeriodId(periodId);
            subsidiaryRow.setBookedDate(row.getDate(bookedDate));
            subsidiaryRow.setVtNum(context.getVchTypeFromCache(row.getLong(voucherType)));
            subsidiaryRow.setVoucherNo(row.getString(voucherNo));
            subsidiaryRow.setEndDC(row.getInteger(entrydc));
            if (queryCurrency) {
                subsidiaryRow.setDebitFor(row.getBigDecimal(debitfor));
                subsidiaryRow.setCreditFor(row.getBigDecimal(creditfor));
            }
            subsidiaryRow.setDebitLocal(row.getBigDecimal(debitlocal));
            subsidiaryRow.setCreditLocal(row.getBigDecimal(creditlocal));
            if (showQty) {
                // A single quantity column is split by direction. Entry direction "1" fills the
                // debit quantity, and any other value fills the credit quantity.
                if ("1".equals(row.getString(entrydc))) {
                    subsidiaryRow.setDebitQty(row.getBigDecimal(quantity));
                } else {
                    subsidiaryRow.setCreditQty(row.getBigDecimal(quantity));
                }
            }
            if (bindDescassgrp) {
                subsidiaryRow.setDescAssgrp(row.getLong(descassgrp));
                subsidiaryRow.setDescFlexes(row.getLong(descflexes));
            }
            result.add(subsidiaryRow);
        }
        return result;
    }

    private DataSet doQuery(SubsidiaryQueryContext context) {
        // The base filters are the fixed conditions. The assist filters from the Triple's middle
        // list are appended to them below.
        List<QFilter> baseFilters = getBaseFilters(context);
        // The Triple gives the entity to query, the assist filter conditions and extra assist
        // select fields.
        Triple<MainEntityType, List<QFilter>, List<String>> triple =
                FlexUtils.buildDynamicORMAssistOnVoucherWithZero(context.getAssistEntries(), true);
        baseFilters.addAll(triple.getMiddle());
        if (!context.isExportAll()) {
            // When not exporting all, the extra assist fields are dropped, so those columns are
            // not selected.
            triple.getRight().clear();
        }
        return BusinessLimitService.voucherQueryWithTimeOut(() -> VoucherQueryUtils.ormQueryDataSet(
                triple.getLeft(),
                getSelectFields(context, triple.getRight()),
                baseFilters.toArray(new QFilter[0]),
                null,
                -1));
    }

    /**
     * Joins four parts with ", ": the voucher fields, the sort fields, the common assist fields
     * and the assist fields. Empty parts are skipped, so that with no sorting, no common assists
     * and no assist fields only the voucher fields remain, with no stray commas.
     */
    String getSelectFields(SubsidiaryQueryContext context, List<String> right) {
        String voucherSel = "id voucherid,entries.id fentryid,entries.seq fseq,bookeddate,period,vouchertype, billno, entries.entrydc entrydc, entries.account.masterid account,entries.debitlocal debitlocal,entries.creditlocal creditlocal, entries.currency forcurrency";
        QueryParamRpt queryParam = context.getQueryParam();
        // Each optional block here matches a flag that createRow checks before reading the same
        // aliases.
        if (queryParam.isQueryCurrency()) {
            voucherSel += ",entries.currency currency,entries.debitori debitfor,entries.creditori creditfor";
        }
        if (queryParam.isShowQty()) {
            voucherSel += ", entries.measureunit measureunit, entries.quantity quantity";
        }
        if (queryParam.isBindDescassgrp()) {
            voucherSel += ", entries.descassgrp descassgrp, entries.descflexes descflexes";
        }
        // Lets the multi-currency setting rewrite the amount aliases before the other parts are
        // added.
        voucherSel = MulCurReportUtil.mulCurVoucherAmountToLocalAlias(voucherSel, queryParam.getMulCur());
        // This call also builds the sort alias list that createRow reads later.
        String sortExtVoucherFields = String.join(",", context.getSortExtVoucherFields());
        String comAssistFields = queryParam.getCommonAssists().stream()
                .map(commonAssist -> "entries." + commonAssist.key + " " + commonAssist.key)
                .collect(Collectors.joining(", "));
        String assistBdFields = String.join(",", right);
        return Arrays.stream(new String[]{voucherSel, sortExtVoucherFields, comAssistFields, assistBdFields})
                .filter(s -> s.length() > 0)
                .collect(Collectors.joining(", "));
    }

    List<QFilter> getBaseFilters(SubsidiaryQueryContext context) {
        List<QFilter> filters = new ArrayList<>();
        // Only the first organisation is used.
        filters.add(new QFilter("org", "=", context.getOrgId()));
        // Account ids include the history ids found for the batch's account range, so entries
        // posted to those ids are also selected.
        filters.add(new QFilter("entries.account", "in", context.getHistoryAccountIds()));
        filters.addAll(getVoucherFilters(context.getQueryParam()));
        return filters;
    }

    /**
     * The conditions of the filter on the vouchers a ledger shows: the book type, status B or C,
     * the inclusive range from start to end period, the currency, units, carry-overs, common
     * assists and the common voucher filter.
     */
    public static List<QFilter> getVoucherFilters(QueryParamRpt qpRpt) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        filters.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        // The currency is restricted only when neither the sync-currency option nor the
        // all-currency option is set.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            filters.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }
        FilterInfo filter = qpRpt.getFilterInfo();
        // A measure unit filter is added only when units were chosen. Their primary keys are cast
        // to Long.
        if (filter.getDynamicObjectCollection("measureunits") != null) {
            Object[] ids = filter.getDynamicObjectCollection("measureunits")
                    .stream()
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .toArray();
            filters.add(new QFilter("entries.measureunit", "in", ids));
        }
        if (qpRpt.isSubstractPL()) {
            // When isSubstractPL is set, vouchers whose sourcetype is "1" are left out.
            filters.add(new QFilter("sourcetype", "!=", "1"));
        }
        // Common assist filter keys are prefixed with "entries.", matching the select aliases
        // above.
        filters.addAll(qpRpt.getComAssistFiltersForBill(key -> "entries." + key));
        QFilter commonFilter = filter.getCommFilter("gl_voucher");
        if (commonFilter != null) {
            filters.add(commonFilter);
        }
        return filters;
    }
}
