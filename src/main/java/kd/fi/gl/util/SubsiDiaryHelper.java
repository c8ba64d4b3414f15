package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.business.service.rpt.ReportAccountServiceImpl;
import kd.fi.gl.report.QueryParamRpt;

/**
 * Helpers of the ledger reports (subsidiary ledger, account check, auxiliary sub-ledger): the
 * accounts a query covers (for the auxiliary sub-ledger those that keep the filter's assist
 * dimensions), leaf accounts below given accounts, the organisations below the filter's
 * organisation, the balances of the chosen account, the export switches of the filter and the
 * export's columns.
 */
public class SubsiDiaryHelper {

    private static final String ACCOUNT = "bd_accountview";

    private SubsiDiaryHelper() {
    }

    /** Whether the report is being exported (filter item isexport). */
    public static boolean isExport(FilterInfo filterInfo) {
        return filterInfo != null && filterInfo.getBoolean("isexport");
    }

    /**
     * Whether an export covers every assist value at once (filter item exportall) instead of the
     * selected one.
     */
    public static boolean isExportAll(FilterInfo filterInfo) {
        return filterInfo != null && filterInfo.getBoolean("exportall");
    }

    /**
     * The master ids of the accounts the query covers: the chosen accounts with every account below
     * them, or every account of the table when none is chosen (versions valid at the end period).
     */
    public static Set<Long> getAcctMasterIdsNew(QueryParamRpt param) {
        Set<Long> chosen = param.getMasterIdSet();
        if (chosen != null) {
            return new LinkedHashSet<>(chosen);
        }
        Set<Long> mids = new LinkedHashSet<>();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accounttable", "=", param.getAccountTable()));
        DynamicObject period = param.getEndPeriod() == 0L ? null
                : kd.fi.bd.util.PeriodUtil.getPeriod(param.getEndPeriod(), "enddate");
        if (period != null && period.getDate("enddate") != null) {
            filters.add(new QFilter("startdate", "<=", period.getDate("enddate")));
            filters.add(new QFilter("enddate", ">=", period.getDate("enddate")));
        }
        for (DynamicObject account : QueryServiceHelper.query(ACCOUNT, "id, masterid", filters.toArray(new QFilter[0]))) {
            long mid = account.getLong("masterid");
            mids.add(mid == 0L ? account.getLong("id") : mid);
        }
        return mids;
    }

    /** The ids of every version of the accounts with the given master ids. */
    public static Object[] getAcctIdByMasterId(Set<Long> masterIds) {
        return QueryServiceHelper.query(ACCOUNT, "id", new QFilter[]{new QFilter("masterid", "in", masterIds)}).stream()
                .map(account -> account.getLong("id")).toArray();
    }

    /**
     * The ids of every version (started by the end period) of the accounts that keep every assist
     * dimension the filter names, with their subordinate accounts: of the filter's accounts, or of
     * the whole account table when it names none.
     */
    public static Set<Long> getAcctIdsForAux(FilterInfo filterInfo, List<Long> orgIds, Long accountTableId, Long endPeriodId) {
        List<QFilter> filters = new ArrayList<>(1);
        Set<Long> masterIds = new QueryParamRpt(filterInfo).getMasterIdSet();
        if (masterIds != null) {
            filters.add(new QFilter("masterid", "in", masterIds));
        }
        List<String> flexFields = new ArrayList<>();
        filterInfo.getFlexFilterItems().forEach(item -> flexFields.add(item.getPropName()));
        return ReportAccountServiceImpl.getLongs(BDGLServiceFactory.getService(IAccountQueryFacadeService.class)
                .queryAllSubordinateWithFlex(flexFields, "id", orgIds, accountTableId, endPeriodId, filters, null), "id");
    }

    /** Adds to ids the leaf accounts at or below the given accounts, following each account's children. */
    public static void getLeafIds(Set<Long> acctIds, Set<Long> ids) {
        if (acctIds == null || acctIds.isEmpty()) {
            return;
        }
        Set<Long> children = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query(ACCOUNT, "id, isleaf",
                new QFilter[]{new QFilter("id", "in", acctIds)})) {
            if (account.getBoolean("isleaf")) {
                ids.add(account.getLong("id"));
            }
        }
        for (DynamicObject child : QueryServiceHelper.query(ACCOUNT, "id",
                new QFilter[]{new QFilter("parent", "in", acctIds)})) {
            long id = child.getLong("id");
            if (!acctIds.contains(id)) {
                children.add(id);
            }
        }
        getLeafIds(children, ids);
    }

    /** The leaf accounts at or below the given accounts, found by their long numbers. */
    public static Set<Long> getLeafAcct(Collection<Long> acctIds) {
        Set<Long> leaves = new LinkedHashSet<>();
        if (acctIds == null || acctIds.isEmpty()) {
            return leaves;
        }
        DynamicObjectCollection accounts = QueryServiceHelper.query(ACCOUNT, "id, longnumber, accounttable, isleaf",
                new QFilter[]{new QFilter("id", "in", acctIds)});
        for (DynamicObject account : accounts) {
            if (account.getBoolean("isleaf")) {
                leaves.add(account.getLong("id"));
                continue;
            }
            QFilter below = new QFilter("longnumber", "like", account.getString("longnumber") + "\\_%");
            for (DynamicObject leaf : QueryServiceHelper.query(ACCOUNT, "id", new QFilter[]{below,
                    new QFilter("accounttable", "=", account.getLong("accounttable")), new QFilter("isleaf", "=", true)})) {
                leaves.add(leaf.getLong("id"));
            }
        }
        return leaves;
    }

    /** The organisations below the filter's organisation (not itself), at any depth. */
    public static Set<Long> getChildOrgId(FilterInfo filterInfo) {
        QueryParamRpt param = new QueryParamRpt(filterInfo);
        Set<Long> children = new LinkedHashSet<>(param.getChildOrg());
        children.removeAll(param.getOrgs());
        return children;
    }

    /**
     * The balances of the filter's organisation (with those below it), book type, account table
     * and currency for the chosen account (account1, else the chosen accounts), leaf accounts only,
     * restricted to the given assist groups, over the periods from start to end.
     */
    public static DataSet getBalance(FilterInfo filterInfo, String selectFields, Collection<Long> assgrpIds,
            long startPeriodId, long endPeriodId) {
        QueryParamRpt param = new QueryParamRpt(filterInfo);
        QueryParam queryParam = new QueryParam();
        queryParam.setOnlyLeafAcctBal(true);
        queryParam.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        queryParam.setAccountVersionPeriodId(filterInfo.getLong("endperiod"));
        DynamicObject account = filterInfo.getDynamicObject("account1");
        if (account != null) {
            queryParam.setAccountFilter(new QFilter("id", "=", account.getLong("id")));
        } else if (param.getAccountList() != null) {
            queryParam.setAccountFilter(new QFilter("id", "in", param.getAccountList()));
        }
        if (!param.isSynCurrency() && !param.isAllCurrency()) {
            queryParam.setCurrencyIds(new Long[]{param.getCurrency()});
        }
        if (assgrpIds != null) {
            queryParam.getCustomFilter().add(new QFilter("assgrp", "in", assgrpIds));
        }
        Set<Long> orgs = new LinkedHashSet<>(param.getChildOrg());
        long bookType = param.getBookType();
        return BalanceQueryExecutor.getInstance().getBalance(selectFields, orgs.toArray(new Long[0]), bookType,
                param.getAccountTable(), startPeriodId, endPeriodId, queryParam);
    }

    /**
     * Adds the columns that tell which books and account an exported row belongs to: the
     * organisation and the account.
     */
    public static void createAccountancyTypeColumns2(List<AbstractReportColumn> columns, FilterInfo filterInfo) {
        String module = GLApp.instance.reportModule();
        ReportColumn org = ReportColumn.createBaseDataColumn("org", "bos_org");
        org.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "SubsiDiaryHelper_0", module)));
        columns.add(org);
        ReportColumn account = ReportColumn.createBaseDataColumn("account", ACCOUNT);
        account.setCaption(new LocaleString(ResManager.loadKDString("科目", "SubsiDiaryHelper_1", module)));
        columns.add(account);
    }

    /**
     * Completes a column built for an assist dimension: a base-data or assistant-data column shows
     * the name unless a display property is set, and an assistant-data column points at the
     * assistant data entity.
     */
    public static void initFieldProperty(ReportColumn column) {
        String type = column.getFieldType();
        if ("assistant".equals(type) && (column.getEntityId() == null || column.getEntityId().isEmpty())) {
            column.setEntityId("bos_assistantdata_detail");
        }
        if (("basedata".equals(type) || "assistant".equals(type))
                && (column.getDisplayProp() == null || column.getDisplayProp().isEmpty())) {
            column.setDisplayProp("name");
        }
    }
}
