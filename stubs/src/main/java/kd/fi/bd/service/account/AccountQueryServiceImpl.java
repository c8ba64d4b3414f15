/*
 * Stand-in for the finance base-data module (kd.fi.bd): account queries over the entity store.
 * Account versions are rows of bd_accountview that share a masterid, each valid from its start
 * date until its end date. As in AccountQueryFacadeServiceImpl, account use by organisation is not
 * modelled, so the organisations do not narrow the result.
 */
package kd.fi.bd.service.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.PeriodUtil;

public class AccountQueryServiceImpl implements IAccountQueryService {

    private static final String ENTITY = "bd_accountview";

    @Override
    public DataSet queryHistoryAccount(String selectFields, Collection<Long> orgIds, long accountTableId,
            Date startDate, Date endDate, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("accounttable", "=", accountTableId));
        all.add(new QFilter("startdate", "<=", endDate));
        all.add(new QFilter("enddate", ">=", startDate));
        if (filters != null) {
            all.addAll(filters);
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, selectFields,
                all.toArray(new QFilter[0]), "number,startdate");
    }

    @Override
    public DataSet queryAccount(Collection<Long> orgIds, long periodId, long accountTableId, List<QFilter> filters,
            String selectFields) {
        if (periodId == 0L) {
            List<QFilter> all = new ArrayList<>();
            all.add(new QFilter("accounttable", "=", accountTableId));
            if (filters != null) {
                all.addAll(filters);
            }
            return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, selectFields,
                    all.toArray(new QFilter[0]), "number,startdate");
        }
        Date date = PeriodUtil.getPeriod(periodId, "enddate").getDate("enddate");
        return queryHistoryAccount(selectFields, orgIds, accountTableId, date, date, filters);
    }
}
