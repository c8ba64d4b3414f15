package kd.fi.gl.report;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Builds report query parameters and keeps them per thread, keyed by the filter object and the
 * report form, so that the calls of one report request on one thread share one parameter (and the
 * base data it has looked up); a new filter object drops the parameters of the one before.
 */
public final class QueryParamFactory {

    private static final ThreadLocal<Map<FilterInfo, Map<String, QueryParamRpt>>> CACHE =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private QueryParamFactory() {
    }

    /** The parameter of the filter for the report form. */
    public static QueryParamRpt createOrGetWithThreadCache(FilterInfo filter, String entityId) {
        Map<FilterInfo, Map<String, QueryParamRpt>> cache = CACHE.get();
        if (!cache.containsKey(filter)) {
            cache.clear();
        }
        return cache.computeIfAbsent(filter, f -> new HashMap<>())
                .computeIfAbsent(entityId, k -> new MulOrgQPRpt(filter, entityId));
    }

    /**
     * The parameter of the query's filter for the report form. A MulOrgQPRpt serves one
     * organisation as well as several, so singleOrg makes no other one.
     */
    public static QueryParamRpt createOrGetWithThreadCache(ReportQueryParam param, String entityId, boolean singleOrg) {
        return createOrGetWithThreadCache(param.getFilter(), entityId);
    }
}
