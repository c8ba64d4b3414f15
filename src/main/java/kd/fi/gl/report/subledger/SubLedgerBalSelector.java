package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * The sub-ledger's opening balances: one opening row (type "1", period 0) per balance key of the
 * query's leaf accounts (org, account, the currency, assist group, measure unit and common assists
 * the report keeps apart) that has a balance at the start period or moves within the range. Its
 * end amount is the balance before the start period, its debit and credit what the key moved in
 * the start period's year before the start period (so that the year rows count it once).
 */
public class SubLedgerBalSelector implements ISelector {

    private static final String[] TYPES = {"local", "for", "qty"};

    private final SubLedgerReportQuery reportQuery;
    private final QueryParamRpt qpRpt;
    private final List<String> keys = new ArrayList<>();
    private final List<String> amounts = new ArrayList<>();

    public SubLedgerBalSelector(SubLedgerReportQuery reportQuery) {
        this.reportQuery = reportQuery;
        this.qpRpt = reportQuery.getQueryParam();
        RowMeta meta = reportQuery.getRowMeta();
        keys.add("org");
        keys.add("account");
        for (String key : new String[]{"currency", "assgrp", "measureunit"}) {
            if (meta.getFieldIndex(key, false) >= 0) {
                keys.add(key);
            }
        }
        qpRpt.getCommonAssists().forEach(assist -> keys.add(assist.key));
        for (String type : TYPES) {
            if (meta.getFieldIndex("end" + type, false) >= 0) {
                for (String kind : new String[]{"begin", "debit", "credit", "yeardebit", "yearcredit"}) {
                    amounts.add(kind + type);
                }
            }
        }
    }

    @Override
    public List<String> getQueryFields() {
        List<String> fields = new ArrayList<>(keys);
        fields.addAll(amounts);
        return fields;
    }

    /** The query's leaf accounts, read as balance query parameters. */
    @Override
    public QFilter[] getQFilters() {
        return new QFilter[]{new QFilter("id", "in", reportQuery.getAllQueryIds())};
    }

    @Override
    public SubLedgerReportQuery getReportQuery() {
        return reportQuery;
    }

    /**
     * The balances at the start period, followed by every key that moves within the range with zero
     * amounts (the collector sums the rows of one key).
     */
    @Override
    public DataSet getDataSet(QFilter[] filters) {
        QueryParam param = new QueryParam();
        param.setAccountFilter((filters == null ? getQFilters() : filters)[0]);
        param.getCustomFilter().addAll(qpRpt.getComAssistFiltersForBal());
        return queryOpening(qpRpt, qpRpt.getAllEntityOrgs().toArray(new Long[0]), param, keys, amounts);
    }

    /**
     * The leaf balances of the keys (select items "path" or "path alias") with the amounts (begin,
     * debit, credit, yeardebit, yearcredit of local, for or qty) at the start period, followed by
     * every key that moves within the range with zero amounts; the fields are named by the aliases
     * and amounts. The param's account filter and custom filters narrow the balances.
     */
    public static DataSet queryOpening(QueryParamRpt qpRpt, Long[] orgs, QueryParam param, List<String> keys,
            List<String> amounts) {
        param.setOnlyLeafAcctBal(true);
        param.setAccountVersionPeriodId(qpRpt.getEndPeriod());
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            param.setCurrencyIds(new Long[]{qpRpt.getCurrency()});
        }
        List<String> localAmounts = new ArrayList<>();
        MulCurReportUtil.addBalanceAmountFields(localAmounts, qpRpt.getLocaleCurType());
        List<String> fields = new ArrayList<>(keys);
        List<String> names = new ArrayList<>();
        List<String> moving = new ArrayList<>();
        keys.forEach(key -> names.add(key.substring(key.lastIndexOf(' ') + 1)));
        moving.addAll(names);
        for (String amount : amounts) {
            fields.add(localAmounts.stream().filter(field -> field.endsWith(" " + amount)).findFirst().orElse(amount));
            names.add(amount);
            moving.add("0.0 " + amount);
        }
        BalanceQueryExecutor executor = BalanceQueryExecutor.getInstance();
        DataSet opening = executor.getBalance(String.join(", ", fields), orgs, qpRpt.getBookType(),
                qpRpt.getAccountTable(), qpRpt.getStartPeriod(), qpRpt.getStartPeriod(), param)
                .select(names.toArray(new String[0]));
        return opening.union(executor.getBalance(String.join(", ", keys), orgs, qpRpt.getBookType(),
                qpRpt.getAccountTable(), qpRpt.getStartPeriod(), qpRpt.getEndPeriod(), param)
                .select(moving.toArray(new String[0])));
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return (row, collector) -> ((SubLedgerCollector) collector).collectBeginData(toData(row));
    }

    private Object[] toData(Row row) {
        RowMeta meta = reportQuery.getRowMeta();
        Object[] data = new Object[meta.getFieldCount()];
        for (String key : keys) {
            data[meta.getFieldIndex(key)] = row.get(key);
        }
        data[meta.getFieldIndex("account")] = reportQuery.getAcctIdOnLevel(row.getLong("org"), row.getLong("account"));
        data[meta.getFieldIndex("period")] = 0L;
        data[meta.getFieldIndex("rowtype")] = "1";
        data[meta.getFieldIndex("rowindex")] = "1";
        data[meta.getFieldIndex("bookeddatestr")] = "";
        data[meta.getFieldIndex("count")] = 0;
        for (String type : TYPES) {
            int end = meta.getFieldIndex("end" + type, false);
            if (end >= 0) {
                data[meta.getFieldIndex("debit" + type)] = RptUtil.subtract(row.get("yeardebit" + type), row.get("debit" + type));
                data[meta.getFieldIndex("credit" + type)] = RptUtil.subtract(row.get("yearcredit" + type), row.get("credit" + type));
                data[end] = row.get("begin" + type) == null ? BigDecimal.ZERO : row.getBigDecimal("begin" + type);
            }
        }
        return data;
    }
}
