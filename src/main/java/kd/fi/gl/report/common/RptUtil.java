package kd.fi.gl.report.common;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.QueryParamRpt;

/**
 * Helpers shared by the ledger reports.
 */
public class RptUtil {

    private RptUtil() {
    }

    /**
     * The accounts the report's account filter chooses, with every account below them: their ids
     * (item1) and master ids (item2), in the versions valid at the end period; both empty when no
     * account is chosen.
     */
    public static Tuple<Set<Long>, Set<Long>> getAccTuple2(ReportQueryParam reportQueryParam, QueryParamRpt qParam) {
        Set<Long> ids = qParam.getAccountList() == null ? new HashSet<>() : new HashSet<>(qParam.getAccountList());
        Set<Long> masterIds = qParam.getMasterIdSet() == null ? new HashSet<>() : new HashSet<>(qParam.getMasterIdSet());
        return new Tuple<>(ids, masterIds);
    }
}
