package kd.fi.gl.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.accountref.AccountRefUtils;

/**
 * Helpers of the report forms.
 */
public class ReportFormUtil {

    private ReportFormUtil() {
    }

    /** The account table each organisation's book of the book type uses in the period; orgs without one are left out. */
    public static Map<Long, Long> getAcctTable(List<Long> orgIds, long bookTypeId, long periodId) {
        Map<Long, Long> tables = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            long table = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            if (table != 0L) {
                tables.put(orgId, table);
            }
        }
        return tables;
    }
}
