/*
 * Stand-in for the finance base-data module (kd.fi.bd): account queries over the entity store.
 * Account versions are rows of bd_accountview that share a masterid; a version is valid from its
 * start date until its end date. Account use by organisation is not modelled: every account of a
 * table is usable by every organisation, so the organisations do not narrow the result.
 */
package kd.fi.bd.service.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AccLongNum;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.util.PeriodUtil;

public class AccountQueryFacadeServiceImpl implements IAccountQueryFacadeService {

    private static final String ENTITY = "bd_accountview";

    @Override
    public DataSet query(String selectFields, Collection<Long> orgIds, long accountTableId, Date date,
            List<QFilter> filters) {
        List<QFilter> all = tableFilters(accountTableId, filters);
        all.add(new QFilter("startdate", "<", date));
        all.add(new QFilter("enddate", ">=", date));
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, selectFields,
                all.toArray(new QFilter[0]), "number");
    }

    @Override
    public DataSet query(String selectFields, Collection<Long> orgIds, long accountTableId, long periodId,
            List<QFilter> filters) {
        return query(selectFields, orgIds, accountTableId, endDate(periodId), filters);
    }

    @Override
    public DataSet queryAllSubordinateWithFlex(List<String> flexFields, String selectField, Collection<Long> orgIds,
            long accountTableId, long endPeriodId, List<QFilter> filters, Collection<String> longNumbers) {
        java.util.Map<String, java.util.Set<String>> flexesOfAccount = new java.util.HashMap<>();
        try (DataSet checks = queryAllSubordinateWithHistory("longnumber, checkitementry.asstactitem.flexfield flexfield",
                orgIds, accountTableId, endPeriodId, filters, longNumbers)) {
            checks.forEach(row -> flexesOfAccount.computeIfAbsent(row.getString("longnumber"), k -> new java.util.HashSet<>())
                    .add(row.getString("flexfield")));
        }
        List<String> withFlexes = new ArrayList<>();
        flexesOfAccount.forEach((longNumber, flexes) -> {
            if (flexes.containsAll(flexFields)) {
                withFlexes.add(longNumber);
            }
        });
        if (withFlexes.isEmpty()) {
            withFlexes.add("");
        }
        return queryAllSubordinateWithHistory(selectField, orgIds, accountTableId, endPeriodId, null, withFlexes);
    }

    @Override
    public DataSet queryAllSubordinateWithHistory(String selectFields, Collection<Long> orgIds, long accountTableId,
            long endPeriodId, List<QFilter> filters, Collection<String> longNumbers) {
        List<QFilter> all = tableFilters(accountTableId, filters);
        if (endPeriodId != 0L) {
            all.add(new QFilter("startdate", "<=", endDate(endPeriodId)));
        }
        if (longNumbers != null && !longNumbers.isEmpty()) {
            QFilter subordinate = null;
            for (String longNumber : longNumbers) {
                QFilter one = new AccLongNum(longNumber).getChildFilter();
                subordinate = subordinate == null ? one : subordinate.or(one);
            }
            all.add(subordinate);
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, selectFields,
                all.toArray(new QFilter[0]), "number");
    }

    @Override
    public Set<Long> queryAllSubordinateId(Collection<Long> orgIds, long accountTableId, long endPeriodId,
            List<QFilter> filters, Collection<String> longNumbers) {
        Set<Long> ids = new HashSet<>();
        try (DataSet accounts = queryAllSubordinateWithHistory("id", orgIds, accountTableId, endPeriodId, filters, longNumbers)) {
            accounts.forEach(row -> ids.add(row.getLong("id")));
        }
        return ids;
    }

    @Override
    public DataSet queryParentAndSelfAccount(long orgId, long accountTableId, long endPeriodId, String selectFields,
            Collection<Long> orgIds, Collection<Long> accountMasterIds) {
        Date date = endDate(endPeriodId);
        List<QFilter> valid = tableFilters(accountTableId, null);
        valid.add(new QFilter("startdate", "<=", date));
        valid.add(new QFilter("enddate", ">=", date));
        List<QFilter> own = new ArrayList<>(valid);
        own.add(new QFilter("masterid", "in", accountMasterIds));
        // a long number joins the numbers of the account's parents with "_": 1122_01_02 has the
        // parents 1122 and 1122_01
        java.util.Set<String> longNumbers = new java.util.LinkedHashSet<>();
        for (DynamicObject account : QueryServiceHelper.query(ENTITY, "longnumber", own.toArray(new QFilter[0]))) {
            String longNumber = account.getString("longnumber");
            int at = -1;
            while ((at = longNumber.indexOf('_', at + 1)) > 0) {
                longNumbers.add(longNumber.substring(0, at));
            }
            longNumbers.add(longNumber);
        }
        valid.add(new QFilter("longnumber", "in", longNumbers));
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, selectFields,
                valid.toArray(new QFilter[0]), "number");
    }

    /** The last day of the period. */
    private static Date endDate(long periodId) {
        return PeriodUtil.getPeriod(periodId, "enddate").getDate("enddate");
    }

    private static List<QFilter> tableFilters(long accountTableId, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("accounttable", "=", accountTableId));
        if (filters != null) {
            all.addAll(filters);
        }
        return all;
    }
}
