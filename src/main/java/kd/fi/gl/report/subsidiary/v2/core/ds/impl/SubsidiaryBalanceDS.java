/*
 * Builds one opening SubsidiaryRow per row of the opening-balance data set for the current query's
 * org. It takes its settings from SubsidiaryQueryContext. Its keys and amount columns follow the
 * query's options: currency, quantity and, on an export of all values, the assist fields. Each
 * row's amounts are written into the row's debit, credit and end arrays by kind index.
 */
package kd.fi.gl.report.subsidiary.v2.core.ds.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subledger.SubLedgerBalSelector;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryQueryContext;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryRowFactory;
import kd.fi.gl.report.subsidiary.v2.core.ds.IDataSource;
import kd.fi.gl.report.subsidiary.v2.core.model.AssistValueGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

/**
 * The opening rows (BEGIN) of the thread's current subsidiary query: one per ledger (account
 * master, currency, unit, assist values) of the batch's accounts of the first org that has a
 * balance at the start period or moves within the range; its balance is the one before the start
 * period, its debit and credit what it moved in that year before the start period. With
 * profit-and-loss carry-overs taken out, the balances are read without them.
 */
public class SubsidiaryBalanceDS implements IDataSource<SubsidiaryRow> {

    /**
     * Suffixes of the amount columns, in the index order of SubsidiaryRow.LOCAL, FOR and QTY, so
     * TYPES[t] names the column read into slot t.
     */
    private static final String[] TYPES = {"local", "for", "qty"};

    @Override
    public Iterable<SubsidiaryRow> getData() {
        SubsidiaryQueryContext context = SubsidiaryQueryContext.getCurrent();
        QueryParamRpt qpRpt = context.getQueryParam();
        QueryParam param = new QueryParam();
        param.setAccountFilter(new QFilter("id", "in", context.getHistoryAccountIds()));
        param.setSubstractPL(qpRpt.isSubstractPL());
        // Common assist filters for balances are added before any flex filters; both end up in the
        // same custom filter list.
        param.getCustomFilter().addAll(qpRpt.getComAssistFiltersForBal());
        List<String> keys = new ArrayList<>();
        keys.add("account.masterid acctmid");
        // Each optional key splits the balances further: without currency or unit the row takes 0
        // for them, and all of one account master's balances fall into one ledger.
        if (qpRpt.isQueryCurrency()) {
            keys.add("currency");
        }
        if (qpRpt.isShowQty()) {
            keys.add("measureunit");
        }
        // Without assist entries the default balance entity and no flex filters are used. The flex
        // select fields are only read when exporting all, which is also the only time
        // AssistValueGroup.create reads values from the row.
        if (!context.getAssistEntries().isEmpty()) {
            FlexDynamicOrmVO flexOrm = FlexDynamicOrmBuildHelper.build("gl_balance", new ArrayList<>(context.getAssistEntries()),
                    null, true);
            param.setBalEntityType(flexOrm.getMainEntityType());
            param.getCustomFilter().addAll(flexOrm.getFilters());
            if (context.isExportAll()) {
                keys.addAll(flexOrm.getSelectFields());
            }
        }
        List<String> amounts = new ArrayList<>();
        for (int t = 0; t < TYPES.length; t++) {
            // && binds tighter than ||, so local is always included, while original currency and
            // quantity need their options. For example, with currency on and quantity off, 10
            // amount names are requested: five kinds for local and five for original currency.
            if (t == SubsidiaryRow.LOCAL || t == SubsidiaryRow.FOR && qpRpt.isQueryCurrency()
                    || t == SubsidiaryRow.QTY && qpRpt.isShowQty()) {
                for (String kind : new String[]{"begin", "debit", "credit", "yeardebit", "yearcredit"}) {
                    amounts.add(kind + TYPES[t]);
                }
            }
        }
        List<SubsidiaryRow> rows = new ArrayList<>();
        // The data set is closed when the block ends, so the rows are copied into a list first;
        // the returned list does not depend on it.
        try (DataSet balances = SubLedgerBalSelector.queryOpening(qpRpt, new Long[]{context.getOrgId()}, param, keys, amounts)) {
            for (Row row : balances) {
                long mid = row.getLong("acctmid");
                // Period id is 0 here: an opening row carries no period of its own.
                SubsidiaryRow begin = SubsidiaryRowFactory.createNewRow(RowType.BEGIN,
                        AssistValueGroup.create(context.getAssistEntries(), row, context.isExportAll()),
                        context.getAccountNumberFromCache(mid), qpRpt.isQueryCurrency() ? row.getLong("currency") : 0L,
                        qpRpt.isShowQty() ? row.getLong("measureunit") : 0L, 0L, mid, context.getAccountIdFromCache(mid));
                for (int t = 0; t < TYPES.length; t++) {
                    // Reuses the earlier column choice, so only the amount kinds that were queried
                    // are filled; the others keep the row's zero defaults.
                    if (amounts.contains("begin" + TYPES[t])) {
                        // Year-to-date debit minus the period's debit; the result is cast to
                        // BigDecimal.
                        begin.getDebit()[t] = (BigDecimal) RptUtil.subtract(row.get("yeardebit" + TYPES[t]), row.get("debit" + TYPES[t]));
                        begin.getCredit()[t] = (BigDecimal) RptUtil.subtract(row.get("yearcredit" + TYPES[t]), row.get("credit" + TYPES[t]));
                        // End takes the balance before the start period from the begin column.
                        begin.getEnd()[t] = RptUtil.sum(row.getBigDecimal("begin" + TYPES[t]), null);
                    }
                }
                rows.add(begin);
            }
        }
        return rows;
    }
}
