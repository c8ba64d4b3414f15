/*
 * Stand-in for the finance base-data module (kd.fi.bd): accounting periods (entity bd_period).
 * Period ids are the period type, the year and a four-digit number (1_2024_0001 = 120240001), so the
 * periods of one type sort by id. A balance row that is still open carries the end period
 * 99999999999, which the end-period lists below include.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {

    /** The end period of a balance row that has no later row. */
    private static final long OPEN_END_PERIOD = 99999999999L;

    private PeriodUtil() {
    }

    /** The period with the given fields, or null. */
    public static DynamicObject getPeriod(long periodId, String selectFields) {
        return BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", selectFields);
    }

    public static DynamicObject getPeriodByPeriodId(long periodId, String selectFields) {
        return getPeriod(periodId, selectFields);
    }

    /** The year of the period, 0 when there is no such period. */
    public static int getYear(long periodId) {
        DynamicObject period = getPeriod(periodId, "periodyear");
        return period == null ? 0 : period.getInt("periodyear");
    }

    /** The ids of the periods of the start period's type from the start to the end period. */
    public static List<Long> getPeriodIds(long startPeriodId, long endPeriodId) {
        DynamicObject start = getPeriod(startPeriodId, "periodtype");
        List<QFilter> filters = new ArrayList<>();
        if (start != null) {
            filters.add(new QFilter("periodtype", "=", start.getLong("periodtype")));
        }
        filters.add(new QFilter("id", ">=", startPeriodId));
        filters.add(new QFilter("id", "<=", endPeriodId));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filters.toArray(new QFilter[0]), "id")) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }

    /**
     * The ids of the periods of the period's type that compare to it as cp says ("&gt;", "&gt;=",
     * "&lt;", "&lt;=", "="); for "&gt;" and "&gt;=" the open end period comes last, so the list serves
     * as the end periods of balance rows still in force after the period.
     */
    public static List<Long> getPeriodIds(String cp, long periodId) {
        return getAvailableEndPeriodIds(cp, periodId, null);
    }

    /**
     * Like getPeriodIds(cp, periodId), over the period types of the organisations' books (and the
     * period's own type): the end periods a balance row of these organisations can have.
     */
    public static List<Long> getAvailableEndPeriodIds(String cp, long periodId, Long[] orgIds) {
        Set<Long> types = new LinkedHashSet<>();
        DynamicObject period = getPeriod(periodId, "periodtype");
        if (period != null) {
            types.add(period.getLong("periodtype"));
        }
        if (orgIds != null && orgIds.length > 0) {
            for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "periodtype",
                    new QFilter[]{new QFilter("org", "in", java.util.Arrays.asList(orgIds))})) {
                types.add(book.getLong("periodtype"));
            }
        }
        return periodIds(cp, periodId, types);
    }

    private static List<Long> periodIds(String cp, long periodId, Set<Long> types) {
        List<QFilter> filters = new ArrayList<>();
        if (!types.isEmpty()) {
            filters.add(new QFilter("periodtype", "in", types));
        }
        filters.add(new QFilter("id", cp, periodId));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject p : QueryServiceHelper.query("bd_period", "id", filters.toArray(new QFilter[0]), "id")) {
            ids.add(p.getLong("id"));
        }
        if (">".equals(cp) || ">=".equals(cp)) {
            ids.add(OPEN_END_PERIOD);
        }
        return ids;
    }

    /** The period of the type that holds the date (not an adjustment period), or null. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        return QueryServiceHelper.queryOne("bd_period", "id, number, name, periodyear, periodnumber, begindate, enddate",
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date),
                        new QFilter("enddate", ">=", date), new QFilter("isadjustperiod", "=", false)});
    }

    /** The first period of the year of the given period, in its type, or null. */
    public static DynamicObject getCurYearMinPeriod(long periodId) {
        DynamicObject period = getPeriod(periodId, "periodtype, periodyear");
        if (period == null) {
            return null;
        }
        DynamicObject first = null;
        for (DynamicObject p : QueryServiceHelper.query("bd_period", "id, number, name, periodyear, periodnumber, begindate, enddate",
                new QFilter[]{new QFilter("periodtype", "=", period.getLong("periodtype")),
                        new QFilter("periodyear", "=", period.getInt("periodyear"))}, "id")) {
            if (first == null) {
                first = p;
            }
        }
        return first;
    }
}
