package kd.fi.gl.report.subsidiary;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds the data of the subsidiary-ledger style reports; initPeriodMap reads the periods a query
 * spans.
 */
public class SubsidiaryReportDatasetBuilder {

    private SubsidiaryReportDatasetBuilder() {
    }

    /**
     * The periods of the start period's type from the start to the end period, by id, in order.
     */
    public static Map<Long, SubsidiaryPeriod> initPeriodMap(long startPeriodId, long endPeriodId) {
        Map<Long, SubsidiaryPeriod> periods = new LinkedHashMap<>();
        DynamicObject start = QueryServiceHelper.queryOne("bd_period", "periodtype",
                new QFilter[]{new QFilter("id", "=", startPeriodId)});
        if (start == null) {
            return periods;
        }
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id, periodyear, enddate",
                new QFilter[]{new QFilter("periodtype", "=", start.getLong("periodtype")),
                        new QFilter("id", ">=", startPeriodId), new QFilter("id", "<=", endPeriodId)}, "id")) {
            long id = period.getLong("id");
            periods.put(id, new SubsidiaryPeriod(id, period.getInt("periodyear"), period.getDate("enddate")));
        }
        return periods;
    }
}
