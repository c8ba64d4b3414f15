/*
 * Collects the distinct account ids that have gl_balance rows for the given orgs whose period span
 * covers the end period, optionally limited to some currencies; ReportAccountServiceImpl.getLongs
 * reads the query's data set to its end and closes it.
 */
package kd.fi.gl.business.service.rpt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.interfaces.service.rpt.RptVchAccountFilterService;

/**
 * Narrows the accounts of the reports to those with balances.
 */
public class RptVchAccountFilterServiceImpl implements RptVchAccountFilterService {

    @Override
    public Set<Long> filterAcctMIdsByBalance(Collection<Long> orgIds, long endPeriodId, Collection<Long> currencyIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        // A balance row counts only when it starts at or before the end period and its endperiod
        // lies after it.
        filters.add(new QFilter("period", "<=", endPeriodId));
        filters.add(new QFilter("endperiod", ">", endPeriodId));
        // A null currency collection leaves currencies unfiltered.
        if (currencyIds != null) {
            filters.add(new QFilter("currency", "in", currencyIds));
        }
        return ReportAccountServiceImpl.getLongs(QueryServiceHelper.queryDataSet(getClass().getName(), "gl_balance",
                "account", filters.toArray(new QFilter[0]), null), "account");
    }
}
