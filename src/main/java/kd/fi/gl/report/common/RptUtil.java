package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.FilterInfo;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.util.BaseDataUtil;
import kd.fi.gl.vo.NameHistoryVO;
import kd.fi.gl.vo.RateBean;
import kd.sdk.fi.gl.extpoint.report.IReportAccountFilterProcess;

/**
 * Helpers shared by the report queries: null-safe amount arithmetic, report-currency amounts,
 * filter batches, the account filter of the report extensions, accounts by long number and by the
 * report's account filter, and the entities behind the assist dimensions.
 */
public class RptUtil {

    private RptUtil() {
    }

    /** a - b, an absent amount counting as zero; null when both are absent. */
    public static Object subtract(Object a, Object b) {
        if (a == null && b == null) {
            return null;
        }
        return toDecimal(a).subtract(toDecimal(b));
    }

    /** a + b, an absent amount counting as zero. */
    public static BigDecimal sum(BigDecimal a, Object b) {
        return toDecimal(a).add(toDecimal(b));
    }

    private static BigDecimal toDecimal(Object value) {
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    /**
     * Fills each report-currency column (key of rptLocalIndexMap) from its local column (value) at
     * the rate of the row's org (read at orgIndex of the source row).
     */
    public static void setRptAmount(Row row, Object[] result, Map<Integer, Integer> rptLocalIndexMap,
            Map<Long, RateBean> orgRateMap, int orgIndex) {
        if (rptLocalIndexMap.isEmpty()) {
            return;
        }
        RateBean rate = orgRateMap.get(row.getLong(orgIndex));
        for (Map.Entry<Integer, Integer> entry : rptLocalIndexMap.entrySet()) {
            Object local = result[entry.getValue()];
            if (local != null && rate != null) {
                BigDecimal amount = (BigDecimal) local;
                result[entry.getKey()] = rate.isDirect()
                        ? amount.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP)
                        : amount.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
            }
        }
    }

    /**
     * The filters in batches: the "in" filter on splitField is cut into parts of at most size
     * values, each part with all other filters; without such a filter the filters are the only batch.
     */
    public static List<QFilter[]> splitQFilterByFixedSize(QFilter[] filters, String splitField, int size) {
        List<QFilter[]> batches = new ArrayList<>();
        int at = indexOfSplitFilter(filters, splitField);
        if (at < 0 || size <= 0) {
            batches.add(filters);
            return batches;
        }
        List<Object> values = new ArrayList<>((Collection<?>) filters[at].getValue());
        for (int from = 0; from == 0 || from < values.size(); from += size) {
            QFilter[] batch = filters.clone();
            batch[at] = new QFilter(splitField, "in", new ArrayList<>(values.subList(from, Math.min(from + size, values.size()))));
            batches.add(batch);
        }
        return batches;
    }

    /**
     * The position of the first "in" filter on splitField over a collection of values and without
     * nested filters (a part would lose them); -1 when there is none.
     */
    public static int indexOfSplitFilter(QFilter[] filters, String splitField) {
        for (int i = 0; i < filters.length; i++) {
            QFilter filter = filters[i];
            if (filter != null && Objects.equals(splitField, filter.getProperty()) && "in".equalsIgnoreCase(filter.getCP())
                    && filter.getValue() instanceof Collection && filter.getNests().isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The account filter (on bd_accountview) of the account balance report: the filters of every
     * registered IReportAccountFilterProcess joined with and; null when none filters.
     */
    public static QFilter filterAccbalAccount(FilterInfo filterInfo) {
        PluginProxy<IReportAccountFilterProcess> proxy = PluginProxy.create(IReportAccountFilterProcess.class,
                IReportAccountFilterProcess.class.getName());
        QFilter result = null;
        for (QFilter filter : proxy.callReplace(plugin -> plugin.filterAccbalAccount(filterInfo))) {
            if (filter != null) {
                result = result == null ? filter : result.and(filter);
            }
        }
        return result;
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

    /**
     * The names of the values of each assist group (gl_assist_bd): by group id and flex field, the
     * value's name (key name), read from the entity of the flex field's assist type (kept in
     * flexEntities) as of the name request's date for its org; values of other dimensions are
     * left out.
     */
    public static Map<Long, Map<String, Map<String, String>>> getAssgrpNameById(Set<Long> assgrpIds,
            Map<Object, Object> flexEntities, NameHistoryVO nameHistory) {
        List<DynamicObject> values = QueryServiceHelper.query("gl_assist_bd", "hg, asstype, assval",
                new QFilter[]{new QFilter("hg", "in", assgrpIds)});
        Map<String, NameHistoryVO> requests = new LinkedHashMap<>();
        for (DynamicObject value : values) {
            String flexField = value.getString("asstype");
            Object entity = flexEntities.computeIfAbsent(flexField, key -> fillAssistTypeName(flexField));
            if (entity != null) {
                requests.computeIfAbsent(flexField, key -> new NameHistoryVO((String) entity, nameHistory.getOrgId(),
                        "id, name", nameHistory.getNameCtrlDate())).addAssId(value.getLong("assval"));
            }
        }
        BaseDataUtil.queryBaseDataByDate(requests.values());
        Map<Long, Map<String, Map<String, String>>> names = new LinkedHashMap<>();
        for (DynamicObject value : values) {
            NameHistoryVO request = requests.get(value.getString("asstype"));
            if (request != null) {
                names.computeIfAbsent(value.getLong("hg"), key -> new LinkedHashMap<>()).put(value.getString("asstype"),
                        Collections.singletonMap("name", request.getAssIdNameMap().get(value.getLong("assval"))));
            }
        }
        return names;
    }
}
