package kd.fi.gl.report.common;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;

/**
 * Helpers shared by the report queries: accounts by long number and the entities behind the assist
 * dimensions.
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
}
