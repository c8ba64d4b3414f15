/*
 * Stand-in for the finance base-data module (kd.fi.bd): queries over the accounts of an account
 * table (entity bd_accountview), as of a date or a period.
 */
package kd.fi.bd.interfaces.service.account;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IAccountQueryFacadeService {

    /**
     * The account versions of the table that are valid on the date (start date before it, end date
     * on or after it), with the selected fields; filters narrow them further.
     */
    DataSet query(String selectFields, Collection<Long> orgIds, long accountTableId, Date date, List<QFilter> filters);

    /** As query by date, on the last day of the period. */
    DataSet query(String selectFields, Collection<Long> orgIds, long accountTableId, long periodId, List<QFilter> filters);

    /**
     * Every version of the table's accounts that started before the end of the period, with the
     * selected fields; filters narrow them, and long numbers, where given, keep only those
     * accounts and their subordinates.
     */
    DataSet queryAllSubordinateWithHistory(String selectFields, Collection<Long> orgIds, long accountTableId,
            long endPeriodId, List<QFilter> filters, Collection<String> longNumbers);

    /**
     * The ids of the same versions as queryAllSubordinateWithHistory; an end period of 0 sets no
     * bound, so every version counts.
     */
    Set<Long> queryAllSubordinateId(Collection<Long> orgIds, long accountTableId, long endPeriodId,
            List<QFilter> filters, Collection<String> longNumbers);

    /**
     * The accounts with the given master ids and all their parent accounts, in the versions valid
     * at the end of the period, with the selected fields.
     */
    DataSet queryParentAndSelfAccount(long orgId, long accountTableId, long endPeriodId, String selectFields,
            Collection<Long> orgIds, Collection<Long> accountMasterIds);

    /**
     * The accounts (every version started before the end of the period) that pass the filters and
     * keep every one of the flex fields among their assist dimensions, with all their subordinate
     * accounts, giving the selected field; long numbers, where given, keep only those accounts and
     * their subordinates.
     */
    DataSet queryAllSubordinateWithFlex(List<String> flexFields, String selectField, Collection<Long> orgIds,
            long accountTableId, long endPeriodId, List<QFilter> filters, Collection<String> longNumbers);
}
