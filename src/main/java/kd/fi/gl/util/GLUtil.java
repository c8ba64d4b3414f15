package kd.fi.gl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.ForwardingLoadingCache;
import com.google.common.cache.LoadingCache;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.assistbalance.BalancePureQueryService;

/**
 * Common helpers of the general ledger.
 */
public class GLUtil {

    /**
     * Period ids are the period type, the year and a four-digit period number (1_2024_0001 =
     * 120240001): the quotient by YEAR_PERIOD_L is the type and year (two periods are of one year
     * when the quotients agree; % 10000 gives the year, as period/10000 % 10000 does in the
     * reports' own expressions), and id / TYPE_PERIOD_L * TYPE_PERIOD_L lies just below the year's
     * first period.
     */
    public static final long YEAR_PERIOD_L = 10000L;
    public static final long TYPE_PERIOD_L = 10000L;
    /** The end period of a balance or cash flow record that has no later record. */
    public static final long MAX_PERIOD = 99999999999L;

    private GLUtil() {
    }

    /** A data set without fields and rows, for a report of the class that has nothing to show. */
    public static DataSet getEmptyDS(Class<?> reportClass) {
        return DataSetHelper.createEmptyDataSet();
    }

    /** A data set of the given fields without rows, for a report of the class that has nothing to show. */
    public static DataSet getEmptyDS(Class<?> reportClass, RowMeta rowMeta) {
        return Algo.create(reportClass.getName()).createDataSetBuilder(rowMeta).build();
    }

    /** The year of the period id (120240001 is of 2024). */
    public static long getYear(long periodId) {
        return periodId / YEAR_PERIOD_L % 10000;
    }

    /** The first period of the year of the given period, in its type, or null. */
    public static DynamicObject getCurYearMinPeriod(long periodId) {
        return PeriodUtil.getCurYearMinPeriod(periodId);
    }

    /** The ids of the periods of the start period's type from the start to the end period, in order. */
    public static List<Long> getPeriodIds(long startPeriodId, long endPeriodId) {
        return PeriodUtil.getPeriodIds(startPeriodId, endPeriodId);
    }

    /** The object as JSON text. */
    public static String toJsonStr(Object object) {
        return SerializationUtils.toJsonString(object);
    }

    /** The field names of the data set, in order. */
    public static List<String> getDataSetCols(DataSet dataSet) {
        List<String> cols = new ArrayList<>();
        for (Field field : dataSet.getRowMeta().getFields()) {
            cols.add(field.getName());
        }
        return cols;
    }

    /**
     * The general ledger's system parameter of the organisation (entity gl_sysparam), or null when
     * it is not set; "true" and "false" read as booleans.
     */
    public static Object getSystemParam(String key, long orgId) {
        DynamicObject param = QueryServiceHelper.queryOne("gl_sysparam", "value",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("key", "=", key)});
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }

    /**
     * The period before this one: the latest period of the same period type that ends before it
     * begins; null for the first period or an unknown one. Carries id, periodyear, begindate and
     * enddate.
     */
    public static DynamicObject getPreviousPeriod(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype,begindate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            return null;
        }
        DynamicObjectCollection earlier = QueryServiceHelper.query("bd_period",
                "id,periodyear,periodnumber,begindate,enddate", new QFilter[]{new QFilter("periodtype", "=", period.getLong("periodtype")),
                        new QFilter("enddate", "<", period.getDate("begindate"))}, "enddate desc", 1);
        return earlier.isEmpty() ? null : earlier.get(0);
    }

    /** The values of that property of each object, in order. */
    public static List<Object> getIdsFromDynCollection(DynamicObjectCollection objects, String property) {
        List<Object> ids = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            ids.add(object.get(property));
        }
        return ids;
    }

    /** The error with its stack trace, as printed. */
    public static String printError(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** The deepest level of the cash-flow items the organisation may use (0 when it may use none). */
    public static int getCFItemMaxLevel(long orgId) {
        int level = 0;
        for (DynamicObject item : QueryServiceHelper.query("gl_cashflowitem", "level",
                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId)})) {
            level = Math.max(level, item.getInt("level"));
        }
        return level;
    }

    /** Queries the entity in the type built for its assist dimensions; top <= 0 gives every row. */
    public static DataSet queryBalanceByAssist(MainEntityType entityType, String selectFields, QFilter[] filters,
            String orderBy, int top, String entityName) {
        return BalancePureQueryService.queryBalanceByAssist(entityType, selectFields, filters, orderBy, top, entityName);
    }

    /**
     * The account name field that the org's reports show: fullname when the org's general-ledger
     * parameter showfullname is set, else name.
     */
    public static String getAcctNameBySysParam(long orgId) {
        return Boolean.TRUE.equals(getSystemParam("showfullname", orgId)) ? "fullname" : "name";
    }

    /** The filters that SerializationUtils.serializeToBase64 wrote. */
    public static QFilter[] deserializeQFilter(String serialized) {
        return (QFilter[]) SerializationUtils.deSerializeFromBase64(serialized);
    }

    /**
     * A cache of at most maxSize objects of the entity by id, each loaded with the selected fields
     * when first asked for, among those that pass the filters. An id that is unknown or filtered
     * out gives null, and is looked up again when next asked for.
     */
    public static LoadingCache<Long, DynamicObject> getDyoLoadingCache(String entityName, String selectFields,
            long maxSize, QFilter[] filters) {
        LoadingCache<Long, DynamicObject> cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(CacheLoader.from(id -> {
            List<QFilter> all = new ArrayList<>(java.util.Arrays.asList(filters));
            all.add(new QFilter("id", "=", id));
            return QueryServiceHelper.queryOne(entityName, selectFields, all.toArray(new QFilter[0]));
        }));
        return new ForwardingLoadingCache.SimpleForwardingLoadingCache<Long, DynamicObject>(cache) {
            @Override
            public DynamicObject get(Long id) throws ExecutionException {
                try {
                    return super.get(id);
                } catch (CacheLoader.InvalidCacheLoadException e) {
                    return null;
                }
            }

            @Override
            public DynamicObject getUnchecked(Long id) {
                try {
                    return super.getUnchecked(id);
                } catch (CacheLoader.InvalidCacheLoadException e) {
                    return null;
                }
            }
        };
    }
}
