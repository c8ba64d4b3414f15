package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.vo.RateBean;
import kd.sdk.fi.gl.extpoint.report.IReportAccountFilterProcess;

/**
 * Helpers of the collector-built reports: null-safe amount arithmetic, report-currency amounts,
 * filter batches and the account filter of the report extensions.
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
        int at = -1;
        for (int i = 0; i < filters.length && at < 0; i++) {
            if (filters[i] != null && Objects.equals(splitField, filters[i].getProperty())
                    && "in".equalsIgnoreCase(filters[i].getCP()) && filters[i].getValue() instanceof Collection) {
                at = i;
            }
        }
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
}
