/*
 * Stand-in for the finance base-data module (kd.fi.bd): account queries that the general ledger
 * asks the base-data module for (entity bd_accountview).
 */
package kd.fi.bd.interfaces.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IAccountQueryService {

    /**
     * The versions of the table's accounts that were valid at some time between the two dates
     * (start date on or before endDate, end date on or after startDate), with the selected
     * fields; filters (may be null) narrow them further.
     */
    DataSet queryHistoryAccount(String selectFields, Collection<Long> orgIds, long accountTableId, Date startDate,
            Date endDate, List<QFilter> filters);

    /**
     * The table's accounts with the selected fields: the versions valid at the end date of the
     * period, or every version when the period is 0; filters (may be null) narrow them further.
     */
    DataSet queryAccount(Collection<Long> orgIds, long periodId, long accountTableId, List<QFilter> filters,
            String selectFields);
}
