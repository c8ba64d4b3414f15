package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.subsidiary.v2.SubsidiaryReportListPluginNew;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

/**
 * Ledger rows of the auxiliary sub-ledger from its data sets: the rows a converter makes of a data
 * set, those rows summed per ledger, and the ledgers with their running balances (opening row,
 * entries, period and year-to-date rows, as the subsidiary ledger lays them out).
 */
public class ReportBalanceUtil {

    private ReportBalanceUtil() {
    }

    /** The converted rows of the data set, in its order. */
    public static List<SubsidiaryRow> convertDataSetToList(ReportQueryParam reportQueryParam, DataSet dataSet,
            IDatasetRowTypeConverter<SubsidiaryRow> converter) {
        List<SubsidiaryRow> rows = new ArrayList<>();
        for (Row row : dataSet) {
            rows.add(converter.convertTo(reportQueryParam, row));
        }
        return rows;
    }

    /** The converted rows summed per ledger (amounts and entry counts), in the order the ledgers come. */
    public static List<SubsidiaryRow> convertAndSumDataSetToList(ReportQueryParam reportQueryParam, DataSet dataSet,
            IDatasetRowTypeConverter<SubsidiaryRow> converter) {
        Map<List<Object>, SubsidiaryRow> sums = new LinkedHashMap<>();
        for (SubsidiaryRow row : convertDataSetToList(reportQueryParam, dataSet, converter)) {
            SubsidiaryRow sum = sums.putIfAbsent(row.getLedgerKey(), row);
            if (sum != null) {
                for (int i = 0; i < sum.getEnd().length; i++) {
                    sum.getDebit()[i] = sum.getDebit()[i].add(row.getDebit()[i]);
                    sum.getCredit()[i] = sum.getCredit()[i].add(row.getCredit()[i]);
                    sum.getEnd()[i] = sum.getEnd()[i].add(row.getEnd()[i]);
                }
                sum.setCount(sum.getCount() + row.getCount());
            }
        }
        return new ArrayList<>(sums.values());
    }

    /**
     * Each ledger of the opening rows and entries: its opening row, then per period of the query
     * its entries in date and voucher order with the running balance, the period total and the
     * year-to-date row.
     */
    public static List<SubsidiaryRow> calculateWithPeriodBegin(ReportQueryParam reportQueryParam,
            List<SubsidiaryRow> beginList, List<SubsidiaryRow> voucherList) {
        QueryParamRpt qpRpt = (QueryParamRpt) reportQueryParam.getCustomParam().get("queryParamRpt");
        return SubsidiaryReportListPluginNew.getLedgers(qpRpt, Collections.emptyList(), Collections.emptyList(),
                Integer.MAX_VALUE, beginList, voucherList);
    }
}
