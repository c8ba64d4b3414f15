package kd.fi.gl.interfaces.service.rpt;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.db.SqlBuilder;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.business.service.rpt.ReportAccountServiceImpl;

/**
 * Narrows the accounts of the reports to those with data, and gives the accounts of voucher
 * queries (the leaf account versions in use during a period range under the chosen long numbers).
 */
public interface RptVchAccountFilterService {

    /**
     * The master ids of the accounts with a balance (gl_balance) of the orgs valid at the end
     * period, of the currencies (null: all).
     */
    Set<Long> filterAcctMIdsByBalance(Collection<Long> orgIds, long endPeriodId, Collection<Long> currencyIds);

    /**
     * The ids of the leaf account versions of the orgs' table in use from the start to the end
     * period, under the long numbers (all when null), narrowed to the given ids and master ids where
     * these are not null.
     */
    static Set<Long> getAcctIds(List<Long> orgIds, long accountTableId, long startPeriodId, long endPeriodId,
            Collection<Long> acctIds, Collection<Long> acctMasterIds, Set<String> longNumbers) {
        SqlBuilder where = new SqlBuilder().append(" a.fisleaf = '1' ");
        if (acctIds != null) {
            where.append(" and ").appendIn("a.fid", acctIds);
        }
        if (acctMasterIds != null) {
            where.append(" and ").appendIn("a.fmasterid", acctMasterIds);
        }
        return ReportAccountServiceImpl.getLongs(RptAccountServiceHelper.queryHistoryAccountData(orgIds, accountTableId,
                startPeriodId, endPeriodId, "a.fid id", longNumbers, where), "id");
    }
}
