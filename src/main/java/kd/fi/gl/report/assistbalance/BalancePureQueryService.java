/*
 * The queries of the assist balance report on the balance entities: the filters of the balances
 * (with the account tree model of the accounts they cover) and of the balance-log rows, and the
 * balance query by assist dimensions.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.GLUtil;

public class BalancePureQueryService {

    /** The account fields of the tree model's rows. */
    private static final String ACCOUNT_FIELDS = "id, masterid, parent, number, name, level, isleaf, dc";

    private BalancePureQueryService() {
    }

    /**
     * The filters of the balances of the orgs, book type and account table that are in force in
     * some period from the start to the end period, of the currencies, measure units and accounts
     * asked for (none asked: all) and the common-assist values the query asks for; with the tree
     * model of the table's accounts in the versions valid at the end period (allAccountVersions:
     * valid at some time in the range). With accounts asked for, the filter on account holds
     * their master ids (balances keep the master), and the model's filter accounts are those
     * accounts (only the leaves with isShowLeafAccount); the model's tree holds their parents too.
     */
    public static Tuple<List<QFilter>, IAccountTreeModel> buildBalanceQFilters(Long[] orgIds, long bookType,
            long accountTable, long startPeriod, long endPeriod, boolean allAccountVersions, Set<Long> currencyIds,
            Set<Long> measureUnitIds, Set<Long> accountIds, boolean isShowLeafAccount, MulOrgQPRpt qParam) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", Arrays.asList(orgIds)));
        filters.add(new QFilter("booktype", "=", bookType));
        filters.add(new QFilter("accounttable", "=", accountTable));
        filters.add(new QFilter("period", "<=", endPeriod));
        filters.add(new QFilter("endperiod", ">", startPeriod));
        if (!currencyIds.isEmpty()) {
            filters.add(new QFilter("currency", "in", currencyIds));
        }
        if (!measureUnitIds.isEmpty()) {
            filters.add(new QFilter("measureunit", "in", measureUnitIds));
        }
        filters.addAll(qParam.getComAssistFiltersForBal());

        Date endDate = PeriodUtil.getPeriod(endPeriod, "enddate").getDate("enddate");
        Date startDate = allAccountVersions ? PeriodUtil.getPeriod(startPeriod, "begindate").getDate("begindate") : endDate;
        IAccountQueryService accountService = BDGLServiceFactory.getService(IAccountQueryService.class);
        Map<Long, Object[]> accounts = new HashMap<>();
        try (DataSet accountSet = accountService.queryHistoryAccount(ACCOUNT_FIELDS, Arrays.asList(orgIds), accountTable,
                startDate, endDate, null)) {
            for (Row row : accountSet) {
                accounts.put(row.getLong("id"), new Object[]{row.getLong("id"), row.getLong("masterid"),
                        row.getLong("parent"), null, row.getString("number"), row.getString("name"),
                        row.getInteger("level"), row.getBoolean("isleaf"), "-1".equals(row.getString("dc")) ? -1 : 1});
            }
        }
        Set<Long> filterAccountIds = new LinkedHashSet<>();
        for (Object[] account : accounts.values()) {
            long id = (Long) account[0];
            if ((accountIds.isEmpty() || accountIds.contains(id)) && (!isShowLeafAccount || (Boolean) account[7])) {
                filterAccountIds.add(id);
            }
        }
        if (!accountIds.isEmpty()) {
            Set<Long> masterIds = new LinkedHashSet<>();
            filterAccountIds.forEach(id -> masterIds.add((Long) accounts.get(id)[1]));
            filters.add(new QFilter("account", "in", masterIds));
        }
        // the filter accounts with their parents, for each org
        Set<Long> treeAccountIds = new LinkedHashSet<>();
        for (Long id : filterAccountIds) {
            Object[] account = accounts.get(id);
            while (account != null && treeAccountIds.add((Long) account[0])) {
                account = accounts.get((Long) account[2]);
            }
        }
        List<Object[]> treeData = new ArrayList<>();
        for (Long orgId : orgIds) {
            for (Long id : treeAccountIds) {
                Object[] data = accounts.get(id).clone();
                data[3] = orgId;
                treeData.add(data);
            }
        }
        return new Tuple<>(filters, new AccountTreeModel(filterAccountIds, treeData));
    }

    /**
     * The filters of the balance-log rows not yet taken into the balances, booked from the first
     * period of the end period's year up to the end period.
     */
    public static List<QFilter> buildBalanceLogQFilters(long endPeriod) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("period", ">=", endPeriod / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        filters.add(new QFilter("period", "<=", endPeriod));
        filters.add(new QFilter("calculated", "=", "0"));
        return filters;
    }

    /** Queries the balance entity in the type built for its assist dimensions; top <= 0 gives every row. */
    public static DataSet queryBalanceByAssist(MainEntityType entityType, String selectFields, QFilter[] filters,
            String orderBy, int top, String entityName) {
        ORM orm = ORM.create();
        orm.setDataEntityType(entityName, entityType);
        return orm.queryDataSet(BalancePureQueryService.class.getName(), entityName, selectFields, filters,
                orderBy == null || orderBy.isEmpty() ? null : orderBy, top);
    }

    /** The accounts of a balance query, as built above. */
    private static class AccountTreeModel implements IAccountTreeModel {

        private final Set<Long> filterAccountIds;
        private final List<Object[]> accountTreeData;

        AccountTreeModel(Set<Long> filterAccountIds, List<Object[]> accountTreeData) {
            this.filterAccountIds = filterAccountIds;
            this.accountTreeData = accountTreeData;
        }

        @Override
        public Set<Long> getFilterAccountIds() {
            return filterAccountIds;
        }

        @Override
        public List<Object[]> getAccountTreeData() {
            return accountTreeData;
        }
    }
}
