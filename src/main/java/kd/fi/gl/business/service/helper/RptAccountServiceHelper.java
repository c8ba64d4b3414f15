package kd.fi.gl.business.service.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;

/**
 * Account look-ups of the general ledger's reports, over the base-data module's account query.
 */
public class RptAccountServiceHelper {

    private RptAccountServiceHelper() {
    }

    /**
     * The selected fields of the account table's accounts in force at the end of the end period
     * whose long number is one of longNumbers or lies below one of them (1122 takes in 1122_01);
     * null longNumbers keeps every account. extFilter (may be null) narrows them further.
     */
    public static DataSet queryAccountData(List<Long> orgIds, long accountTableId, long endPeriodId,
            String selectFields, Set<String> longNumbers, QFilter extFilter) {
        List<QFilter> filters = new ArrayList<>(2);
        if (longNumbers != null) {
            QFilter range = new QFilter("longnumber", "in", longNumbers);
            for (String longNumber : longNumbers) {
                range.or(new QFilter("longnumber", "like", longNumber + "\\_%"));
            }
            filters.add(range);
        }
        if (extFilter != null) {
            filters.add(extFilter);
        }
        return BDGLServiceFactory.getService(IAccountQueryService.class).queryAccount(orgIds, endPeriodId,
                accountTableId, filters, selectFields);
    }

    /** The ids of the accounts queryAccountData gives. */
    public static Set<Long> queryAccountIds2(List<Long> orgIds, long accountTableId, long endPeriodId,
            Set<String> longNumbers, QFilter extFilter) {
        Set<Long> ids = new HashSet<>();
        try (DataSet accounts = queryAccountData(orgIds, accountTableId, endPeriodId, "id", longNumbers, extFilter)) {
            accounts.forEach(row -> ids.add(row.getLong("id")));
        }
        return ids;
    }
}
