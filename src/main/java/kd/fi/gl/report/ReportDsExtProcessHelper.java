package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data-set extension point of the report forms: after a report has built its rows, every
 * extension registered for the form (through java.util.ServiceLoader, as
 * META-INF/services/kd.fi.gl.report.ReportDsExtProcessHelper$IReportDsExtProcess) reworks them in
 * turn. A form without extensions keeps its rows as they are.
 */
public class ReportDsExtProcessHelper {

    private ReportDsExtProcessHelper() {
    }

    public static DataSet doExtProcess(ReportQueryParam param, DataSet dataSet, String formId) {
        DataSet result = dataSet;
        for (IReportDsExtProcess extension : ServiceLoader.load(IReportDsExtProcess.class)) {
            if (formId.equals(extension.getFormId())) {
                result = extension.process(param, result);
            }
        }
        return result;
    }

    /**
     * The rows with each account's rows (consecutive rows of one accountnumber) ordered by
     * currency and then by the number of their org (rows without org first), the account shown on
     * the first of them; other rows keep their places.
     */
    public static DataSet orderByOrgNumber(DataSet dataSet, FilterInfo filterInfo, Set<Long> orgIds) {
        Map<Object, String> orgNumbers = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, number", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            orgNumbers.put(org.getLong("id"), org.getString("number"));
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        int accountAt = rowMeta.getFieldIndex("accountnumber");
        int shownAt = rowMeta.getFieldIndex("account");
        int orgAt = rowMeta.getFieldIndex("org");
        int currencyAt = rowMeta.getFieldIndex("currency", false);
        Comparator<Object[]> order = Comparator.comparing(row -> currencyAt < 0 ? null : (Long) row[currencyAt],
                Comparator.nullsFirst(Comparator.<Long>naturalOrder()));
        order = order.thenComparing(row -> orgNumbers.get(row[orgAt]), Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        List<Object[]> rows = new ArrayList<>();
        dataSet.forEach(row -> rows.add(RowUtil.toArray(row)));
        for (int from = 0; from < rows.size(); ) {
            Object account = rows.get(from)[accountAt];
            int to = from + 1;
            while (to < rows.size() && account != null && account.equals(rows.get(to)[accountAt])) {
                to++;
            }
            List<Object[]> group = rows.subList(from, to);
            Object shown = group.get(0)[shownAt];
            group.sort(order);
            group.forEach(row -> row[shownAt] = null);
            group.get(0)[shownAt] = shown;
            from = to;
        }
        return Algo.create(ReportDsExtProcessHelper.class.getName()).createDataSet(rows.iterator(), rowMeta);
    }

    /** An extension that reworks the rows of one report form. */
    public interface IReportDsExtProcess {

        /** The report form the extension belongs to, for example gl_rpt_generalledger. */
        String getFormId();

        DataSet process(ReportQueryParam param, DataSet dataSet);
    }
}
