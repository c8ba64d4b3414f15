/*
 * Stand-in for the finance base-data module (kd.fi.bd): account look-ups over the accounts of an
 * account table (entity bd_accountview). Account versions share a masterid and are valid from
 * their start date to their end date; long numbers join the numbers of an account's parents
 * with "_", so the subordinates of 1122 have long numbers 1122_... . Account use by organisation
 * is not modelled: every account of a table serves every organisation.
 */
package kd.fi.bd.util;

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

public class AccountUtils {

    private static final String ENTITY = "bd_accountview";

    private AccountUtils() {
    }

    /**
     * The accounts with the given numbers and every account below them, down to the leaves, in the
     * versions valid at the end of the period: id, masterid, number, longnumber, level, isleaf.
     */
    public static DataSet getAllLeafAcct(Set<String> numbers, long endPeriodId, long orgId, long accountTableId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(getAccountDataFilter(orgId, accountTableId));
        filters.addAll(validAt(endPeriodId));
        Set<String> longNumbers = new HashSet<>();
        if (numbers != null && !numbers.isEmpty()) {
            List<QFilter> own = new ArrayList<>(filters);
            own.add(new QFilter("number", "in", numbers));
            for (DynamicObject account : QueryServiceHelper.query(ENTITY, "longnumber", own.toArray(new QFilter[0]))) {
                longNumbers.add(account.getString("longnumber"));
            }
            QFilter subordinate = new QFilter("number", "in", numbers);
            for (String longNumber : longNumbers) {
                subordinate = subordinate.or(new QFilter("longnumber", "like", longNumber + "\\_%"));
            }
            filters.add(subordinate);
        }
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), ENTITY,
                "id, masterid, number, longnumber, level, isleaf", filters.toArray(new QFilter[0]), "number");
    }

    /** The ids of the organisation's accounts of the table that pass the filters. */
    public static Set<Long> queryAccountIds(long orgId, long accountTableId, Collection<QFilter> filters) {
        List<QFilter> all = new ArrayList<>();
        all.add(getAccountDataFilter(orgId, accountTableId));
        if (filters != null) {
            all.addAll(filters);
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query(ENTITY, "id", all.toArray(new QFilter[0]))) {
            ids.add(account.getLong("id"));
        }
        return ids;
    }

    /** The selected fields of the organisation's accounts of the table that pass the filters. */
    public static DataSet queryAccountDataSet(long orgId, long accountTableId, String selectFields,
            Collection<QFilter> filters) {
        List<QFilter> all = new ArrayList<>();
        all.add(getAccountDataFilter(orgId, accountTableId));
        if (filters != null) {
            all.addAll(filters);
        }
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), ENTITY, selectFields,
                all.toArray(new QFilter[0]), null);
    }

    /** The filter of the accounts the organisation uses from the table: the table's accounts. */
    public static QFilter getAccountDataFilter(long orgId, long accountTableId) {
        return new QFilter("accounttable", "=", accountTableId);
    }

    /** The versions valid on the last day of the period (no filter when there is no such period). */
    private static List<QFilter> validAt(long periodId) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject period = PeriodUtil.getPeriod(periodId, "enddate");
        Date date = period == null ? null : period.getDate("enddate");
        if (date != null) {
            filters.add(new QFilter("startdate", "<=", date));
            filters.add(new QFilter("enddate", ">=", date));
        }
        return filters;
    }
}
