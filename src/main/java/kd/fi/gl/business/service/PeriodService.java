package kd.fi.gl.business.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.Tuple;

/**
 * Reads accounting periods (bd_period).
 */
public class PeriodService {

    private PeriodService() {
    }

    /** The first (item1) and last (item2) day of each period found, by period id. */
    public static Map<Long, Tuple<Date, Date>> getPeriodDates(Collection<Long> periodIds) {
        Map<Long, Tuple<Date, Date>> dates = new HashMap<>();
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,begindate,enddate",
                new QFilter[]{new QFilter("id", "in", periodIds)})) {
            dates.put(period.getLong("id"), Tuple.create(period.getDate("begindate"), period.getDate("enddate")));
        }
        return dates;
    }

    /** The last day of the period, or null for an unknown period. */
    public static Date getEndDate(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[]{new QFilter("id", "=", periodId)});
        return period == null ? null : period.getDate("enddate");
    }
}
