/*
 * Reads profit-and-loss opening balances for the current query context and streams them as report
 * rows. getData takes the context, getDs builds the columns and filters from the query parameters
 * and state chart and runs one query on gl_initbalance, and StreamPLInitBalRow wraps each record.
 * The column list and filters are protected steps, so a subclass can change them without touching
 * the query flow.
 */
package kd.fi.gl.report.accbalance.v2.ds.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.accbalance.v2.model.StreamPLInitBalRow;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * The profit-and-loss opening balances (gl_initbalance, accounts with a profit-and-loss type) of the
 * batch's accounts in the books that started in the query's year, as the rows that take their
 * carried-over year-to-date amounts out (StreamPLInitBalRow), for the report without profit-and-loss
 * carry-over.
 */
public class PLInitBalanceDS {

    /**
     * Returns a new instance on each call; the class keeps no state, because every input comes
     * from the context.
     */
    public static PLInitBalanceDS getInstance() {
        return new PLInitBalanceDS();
    }

    public Iterator<IBalanceRow> getData() {
        AccBalQueryContext context = AccBalQueryContext.getCurrent();
        return AccBalQueryUtil.createItr(getDs(context), StreamPLInitBalRow::new);
    }

    protected DataSet getDs(AccBalQueryContext context) {
        MulOrgQPRpt qpRpt = context.getQueryParam();
        List<QFilter> filters = getFilters(qpRpt, context.getPLInitOrgs(), context.getAcctMids());
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initbalance",
                String.join(",", getSelectFields(qpRpt, context.getStateChart())), filters.toArray(new QFilter[0]), null);
    }

    protected List<String> getSelectFields(MulOrgQPRpt queryParam, StateChart stateChart) {
        List<String> fields = new ArrayList<>();
        // The account is read as its master id under the alias account, the same id that the
        // acctMids filter matches.
        fields.add("account.masterid account");
        if (stateChart.isQueryCurrency()) {
            fields.add("currency");
        }
        if (stateChart.isShowOrg()) {
            fields.add("org");
        }
        if (stateChart.isShowAssist()) {
            fields.add("assgrp");
        }
        if (stateChart.isShowQty()) {
            fields.add("measureunit");
        }
        fields.addAll(queryParam.getCommonAssistKeys());
        String mulcur = queryParam.getMulCur();
        // For each of the four year-to-date types, the local column name gives the foreign column
        // ("local" replaced by "for") and, when quantities are shown, the quantity column;
        // MulCurReportUtil picks the local column for the mulcur setting.
        MCT[] types = {MCT.YEAR_DEBIT, MCT.YEAR_CREDIT, MCT.YEAR_PROFIT_DEBIT, MCT.YEAR_PROFIT_CREDIT};
        for (MCT type : types) {
            String local = type.getLocalField();
            fields.add(MulCurReportUtil.getSingleInitBalanceLocalField(mulcur, type, local, local));
            fields.add(local.replace("local", "for"));
            if (stateChart.isShowQty()) {
                fields.add(local.replace("local", "qty"));
            }
        }
        return fields;
    }

    protected List<QFilter> getFilters(MulOrgQPRpt qpRpt, List<Long> orgIds, List<Long> acctMids) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        filters.add(new QFilter("account.pltype", "!=", "0"));
        // A null list adds no account filter, so every account is read; an empty list still adds
        // an "in" filter.
        if (acctMids != null) {
            filters.add(new QFilter("account.masterid", "in", acctMids));
        }
        // Only one chosen currency is filtered on; synthesized or all-currency queries read every
        // currency.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            filters.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        filters.addAll(qpRpt.getComAssistFiltersForBill(key -> key));
        return filters;
    }
}
