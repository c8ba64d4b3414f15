package kd.fi.gl.report;

import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Builds report query parameters and keeps them per thread, keyed by the filter object and the
 * report form, so that the calls of one report request on one thread share one parameter (and the
 * base data it has looked up).
 */
public final class QueryParamFactory {

    private static final ThreadLocal<Map<FilterInfo, Map<String, QueryParamRpt>>> CACHE =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private QueryParamFactory() {
    }

    /** The single-organisation parameter of the filter for the report form. */
    public static QueryParamRpt createOrGetWithThreadCache(FilterInfo filter, String entityId) {
        return CACHE.get().computeIfAbsent(filter, f -> new java.util.HashMap<>())
                .computeIfAbsent(entityId + "#single", k -> new MulOrgQPRpt(filter, entityId));
    }

    /**
     * The parameter of the query's filter for the report form: a MulOrgQPRpt unless singleOrg asks
     * for a single-organisation QueryParamRpt.
     */
    public static QueryParamRpt createOrGetWithThreadCache(ReportQueryParam param, String entityId, boolean singleOrg) {
        FilterInfo filter = param.getFilter();
        if (singleOrg) {
            return createOrGetWithThreadCache(filter, entityId);
        }
        return CACHE.get().computeIfAbsent(filter, f -> new java.util.HashMap<>())
                .computeIfAbsent(entityId + "#mulorg", k -> new MulOrgQPRpt(filter, entityId));
    }
}
