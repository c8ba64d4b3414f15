package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.enums.AssistBalBatchQueryType;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subledger.SubLedgerBalSelector;
import kd.fi.gl.report.subsidiary.v2.core.ds.impl.SubsidiaryVoucherDS;
import kd.fi.gl.util.MulCurReportUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * Builds the data of the subsidiary-ledger style reports; initPeriodMap reads the periods a query
 * spans. The auxiliary sub-ledger (whose query parameter the report query holds as "queryParamRpt")
 * reads its groups of balances or vouchers, and per batch its opening balances and voucher entries,
 * of the accounts that keep every assist dimension of the filter; the assist values come as
 * assval, assval1, ... in the order of the filter's flex items, and the currency as 0 where the
 * currencies are merged into the local one.
 */
public class SubsidiaryReportDatasetBuilder {

    private SubsidiaryReportDatasetBuilder() {
    }

    /**
     * The periods of the start period's type from the start to the end period, by id, in order.
     */
    public static Map<Long, SubsidiaryPeriod> initPeriodMap(long startPeriodId, long endPeriodId) {
        Map<Long, SubsidiaryPeriod> periods = new LinkedHashMap<>();
        DynamicObject start = QueryServiceHelper.queryOne("bd_period", "periodtype",
                new QFilter[]{new QFilter("id", "=", startPeriodId)});
        if (start == null) {
            return periods;
        }
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id, periodyear, enddate",
                new QFilter[]{new QFilter("periodtype", "=", start.getLong("periodtype")),
                        new QFilter("id", ">=", startPeriodId), new QFilter("id", "<=", endPeriodId)}, "id")) {
            long id = period.getLong("id");
            periods.put(id, new SubsidiaryPeriod(id, period.getInt("periodyear"), period.getDate("enddate")));
        }
        return periods;
    }

    /**
     * The groups of the auxiliary sub-ledger's balances: a row per balance row that is the balance
     * at the start period or was written up to the end period (org, account master, currency,
     * assist values, period and count, its number of entries), by org, assist values, account,
     * currency and period; at most limit rows (all when limit is below 0).
     */
    public static DataSet queryBalanceGroupDataSet(ReportQueryParam reportQueryParam, int limit) {
        QueryParamRpt qpRpt = auxQueryParam(reportQueryParam);
        FlexDynamicOrmVO flex = FlexDynamicOrmBuildHelper.build("gl_balance", FlexUtils.buildAssistFilterInfo(reportQueryParam),
                OrmJoinType.FORCE_INNER, false);
        List<QFilter> filters = new ArrayList<>(flex.getFilters());
        filters.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        filters.add(new QFilter("endperiod", ">", qpRpt.getStartPeriod()));
        // a balance's account is the account master, the id of the master's first version
        filters.add(new QFilter("account", "in", masterIds(auxAccountIds(reportQueryParam, qpRpt.getAllEntityOrgs()))));
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            filters.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        filters.addAll(qpRpt.getComAssistFiltersForBal());
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_balance", flex.getMainEntityType());
        DataSet groups = orm.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName(), "gl_balance",
                String.join(", ", groupFields(qpRpt, "", "account", flex)) + ", period, count", filters.toArray(new QFilter[0]));
        List<String> order = groupOrder(flex);
        order.add("period");
        groups = groups.orderBy(order.toArray(new String[0]));
        return limit < 0 ? groups : groups.top(limit);
    }

    /**
     * The groups of the auxiliary sub-ledger's vouchers of the periods (org, account master,
     * currency, assist values), by org, assist values, account and currency; at most limit rows.
     */
    public static DataSet queryVoucherGroupDataSet(ReportQueryParam reportQueryParam, int limit) {
        QueryParamRpt qpRpt = auxQueryParam(reportQueryParam);
        FlexDynamicOrmVO flex = FlexDynamicOrmBuildHelper.build("gl_voucher", FlexUtils.buildAssistFilterInfo(reportQueryParam),
                OrmJoinType.FORCE_INNER, false);
        List<QFilter> filters = new ArrayList<>(flex.getFilters());
        filters.addAll(SubsidiaryVoucherDS.getVoucherFilters(qpRpt));
        filters.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        filters.add(new QFilter("entries.account", "in", auxAccountIds(reportQueryParam, qpRpt.getAllEntityOrgs())));
        DataSet groups = VoucherQueryUtils.ormQueryDataSet(flex.getMainEntityType(),
                String.join(", ", groupFields(qpRpt, "entries.", "entries.account.masterid", flex)),
                filters.toArray(new QFilter[0]), null, -1).distinct().orderBy(groupOrder(flex).toArray(new String[0]));
        return limit < 0 ? groups : groups.top(limit);
    }

    /**
     * The opening balances of a batch of the auxiliary sub-ledger, of its org (and for a group
     * batch of its account master and currency) and the assist values given by flex field (none:
     * any value): per ledger (org, account, currency, assist values) its balance at the start
     * period and what it moved in that year before (begin, debit, credit, yeardebit, yearcredit of
     * local and, unless merged, original currency), and the number of its entries within the
     * periods (count, on rows of zero amounts).
     */
    public static DataSet queryPeriodBeginByBatch(ReportQueryParam reportQueryParam, BalanceGroupRow balanceGroupRow,
            AssistBalBatchQueryType batchType, Map<String, Set<Object>> flexValueMap) {
        QueryParamRpt qpRpt = auxQueryParam(reportQueryParam);
        FlexDynamicOrmVO flex = FlexDynamicOrmBuildHelper.build("gl_balance", assistEntries(flexValueMap),
                OrmJoinType.FORCE_INNER, false);
        QueryParam param = new QueryParam();
        param.setSubstractPL(qpRpt.isSubstractPL());
        param.setBalEntityType(flex.getMainEntityType());
        param.getCustomFilter().addAll(flex.getFilters());
        param.getCustomFilter().addAll(qpRpt.getComAssistFiltersForBal());
        if (batchType == AssistBalBatchQueryType.GROUP) {
            param.getCustomFilter().add(new QFilter("account", "=", balanceGroupRow.getAccountMasterId()));
            if (qpRpt.isQueryCurrency()) {
                param.getCustomFilter().add(new QFilter("currency", "=", balanceGroupRow.getCurrencyId()));
            }
        } else {
            param.getCustomFilter().add(new QFilter("account", "in",
                    masterIds(auxAccountIds(reportQueryParam, Collections.singletonList(balanceGroupRow.getOrgId())))));
        }
        List<String> keys = new ArrayList<>();
        keys.add("org");
        keys.add("account");
        keys.add("account.masterid acctmid");
        keys.add("account.number accountnumber");
        keys.add(qpRpt.isQueryCurrency() ? "currency" : "0L currency");
        keys.addAll(flex.getSelectFields());
        List<String> amounts = new ArrayList<>();
        for (String type : qpRpt.isQueryCurrency() ? new String[]{"local", "for"} : new String[]{"local"}) {
            for (String kind : new String[]{"begin", "debit", "credit", "yeardebit", "yearcredit"}) {
                amounts.add(kind + type);
            }
        }
        Long[] orgs = {balanceGroupRow.getOrgId()};
        DataSet opening = SubLedgerBalSelector.queryOpening(qpRpt, orgs, param, keys, amounts).addField("0", "count");
        List<String> counted = new ArrayList<>();
        for (String field : opening.getRowMeta().getFieldNames()) {
            counted.add(amounts.contains(field) ? "0.0 " + field : field);
        }
        return opening.union(BalanceQueryExecutor.getInstance().getBalance(String.join(", ", keys) + ", count", orgs,
                qpRpt.getBookType(), qpRpt.getAccountTable(), qpRpt.getStartPeriod(), qpRpt.getEndPeriod(), param)
                .select(counted.toArray(new String[0])));
    }

    /**
     * The voucher entries of a batch of the auxiliary sub-ledger: of its org, the accounts of
     * accountFilter (and for a group batch its currency) and the assist values given by flex field
     * (none: any value), in period, date and number order; at most limit entries, none when limit
     * is 0 or below.
     */
    public static DataSet queryVoucherByBatch(ReportQueryParam reportQueryParam, BalanceGroupRow balanceGroupRow, int limit,
            AssistBalBatchQueryType batchType, Map<String, Set<Object>> flexValueMap, QFilter accountFilter) {
        QueryParamRpt qpRpt = auxQueryParam(reportQueryParam);
        FlexDynamicOrmVO flex = FlexDynamicOrmBuildHelper.build("gl_voucher", assistEntries(flexValueMap),
                OrmJoinType.FORCE_INNER, false);
        List<QFilter> filters = new ArrayList<>(flex.getFilters());
        filters.addAll(SubsidiaryVoucherDS.getVoucherFilters(qpRpt));
        filters.add(new QFilter("org", "=", balanceGroupRow.getOrgId()));
        filters.add(accountFilter);
        if (batchType == AssistBalBatchQueryType.GROUP && qpRpt.isQueryCurrency()) {
            filters.add(new QFilter("entries.currency", "=", balanceGroupRow.getCurrencyId()));
        }
        String select = "org, id voucherid, entries.id fentryid, entries.seq fseq, bookeddate, period, "
                + "vouchertype.number vtnumber, billno, entries.account account, entries.account.masterid acctmid, "
                + "entries.account.number accountnumber, " + (qpRpt.isQueryCurrency() ? "entries.currency" : "0L") + " currency, "
                + "entries.debitlocal debitlocal, entries.creditlocal creditlocal, entries.debitori debitfor, "
                + "entries.creditori creditfor, " + String.join(", ", flex.getSelectFields());
        // none once the limit is used up (a query's top of 0 reads every row)
        return VoucherQueryUtils.ormQueryDataSet(flex.getMainEntityType(),
                MulCurReportUtil.mulCurVoucherAmountToLocalAlias(select, qpRpt.getMulCur()), filters.toArray(new QFilter[0]),
                "period, bookeddate, billno", Math.max(limit, 1)).top(Math.max(limit, 0));
    }

    private static QueryParamRpt auxQueryParam(ReportQueryParam reportQueryParam) {
        return (QueryParamRpt) reportQueryParam.getCustomParam().get("queryParamRpt");
    }

    private static Set<Long> auxAccountIds(ReportQueryParam reportQueryParam, List<Long> orgs) {
        QueryParamRpt qpRpt = auxQueryParam(reportQueryParam);
        return SubsiDiaryHelper.getAcctIdsForAux(reportQueryParam.getFilter(), orgs, qpRpt.getAccountTable(), qpRpt.getEndPeriod());
    }

    private static Set<Long> masterIds(Set<Long> accountIds) {
        Set<Long> masterIds = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "masterid",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            masterIds.add(account.getLong("masterid"));
        }
        return masterIds;
    }

    private static List<AssistFilterEntry> assistEntries(Map<String, Set<Object>> flexValueMap) {
        List<AssistFilterEntry> entries = new ArrayList<>();
        flexValueMap.forEach((flexField, values) -> entries.add(new AssistFilterEntry(flexField, values)));
        return entries;
    }

    /** The select items of a group: org, account master, currency (0 when merged), assist values. */
    private static List<String> groupFields(QueryParamRpt qpRpt, String entryPrefix, String accountMaster,
            FlexDynamicOrmVO flex) {
        List<String> fields = new ArrayList<>();
        fields.add("org");
        fields.add(accountMaster + " account");
        fields.add((qpRpt.isQueryCurrency() ? entryPrefix + "currency" : "0L") + " currency");
        fields.addAll(flex.getSelectFields());
        return fields;
    }

    /** The order of groups: org, assist values, account, currency. */
    private static List<String> groupOrder(FlexDynamicOrmVO flex) {
        List<String> order = new ArrayList<>();
        order.add("org");
        flex.getSelectFields().forEach(field -> order.add(field.substring(field.lastIndexOf(' ') + 1)));
        order.add("account");
        order.add("currency");
        return order;
    }
}
