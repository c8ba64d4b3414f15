package kd.fi.gl.business.service.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;

/**
 * The accounts the reports read: those of the orgs' account table valid at the end period, within
 * a range of long numbers (the accounts with those long numbers and their subordinates; null for
 * all) and an extra filter.
 */
public class RptAccountServiceHelper {

    private RptAccountServiceHelper() {
    }

    /** The selected fields of the accounts. */
    public static DataSet queryAccountData(List<Long> orgIds, long accountTableId, long endPeriodId, String selectFields,
            Set<String> longNumRange, QFilter extFilter) {
        List<QFilter> filters = new ArrayList<>(2);
        if (extFilter != null) {
            filters.add(extFilter);
        }
        if (longNumRange != null) {
            QFilter range = new QFilter("longnumber", "in", longNumRange);
            for (String longNumber : longNumRange) {
                range.or(new QFilter("longnumber", "like", longNumber + "\\_%"));
            }
            filters.add(range);
        }
        return BDGLServiceFactory.getService(IAccountQueryFacadeService.class)
                .query(selectFields, orgIds, accountTableId, endPeriodId, filters);
    }

    /** The ids of the accounts. */
    public static Set<Long> queryAccountIds2(List<Long> orgIds, long accountTableId, long endPeriodId,
            Set<String> longNumRange, QFilter extFilter) {
        Set<Long> ids = new HashSet<>();
        try (DataSet accounts = queryAccountData(orgIds, accountTableId, endPeriodId, "id", longNumRange, extFilter)) {
            accounts.forEach(row -> ids.add(row.getLong("id")));
        }
        return ids;
    }
}
