package kd.fi.gl.report.common;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.QueryParamRpt;

/**
 * Helpers shared by the report queries: accounts by long number and by the account filter, and
 * the entities behind the assist dimensions.
 */
public class RptUtil {

    private RptUtil() {
    }

    /**
     * The leaf accounts of the table at or below the long numbers, as account id to master id: the
     * versions that started by the end of the period, or every version when no period is given.
     */
    public static Map<Long, Long> getAllLeafAccountByNums(Collection<String> longNumbers, long accountTableId,
            List<Long> orgIds, Long endPeriodId) {
        IAccountQueryFacadeService accounts = BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
        Map<Long, Long> idToMasterId = new LinkedHashMap<>();
        try (DataSet leaves = accounts.queryAllSubordinateWithHistory("id, masterid", orgIds, accountTableId,
                endPeriodId == null ? 0L : endPeriodId, Collections.singletonList(new QFilter("isleaf", "=", "1")),
                longNumbers)) {
            leaves.forEach(row -> idToMasterId.put(row.getLong("id"), row.getLong("masterid")));
        }
        return idToMasterId;
    }

    /**
     * The entity whose objects are the values of the assist dimension (assist type bd_asstacttype
     * by flex field): the value source for base data (value type "1"), bos_assistantdata_detail for
     * assistant data ("2"); null for a text dimension or an unknown flex field.
     */
    public static String fillAssistTypeName(String flexField) {
        DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "valuetype, valuesource.number valuesource",
                new QFilter[]{new QFilter("flexfield", "=", flexField)});
        if (type == null) {
            return null;
        }
        switch (String.valueOf(type.getString("valuetype"))) {
            case "1":
                return type.getString("valuesource");
            case "2":
                return "bos_assistantdata_detail";
            default:
                return null;
        }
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
