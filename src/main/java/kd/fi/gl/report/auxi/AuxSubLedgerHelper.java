package kd.fi.gl.report.auxi;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportHelper;

/**
 * The columns of the auxiliary sub-ledger: the designed columns as ReportHelper sets them (org,
 * currency, unit), a column per assist type of the filter after the org column, and the
 * original-currency amounts shown only where the currencies are not merged.
 */
public class AuxSubLedgerHelper extends ReportHelper {

    private static final List<String> FOR_COLUMNS = Arrays.asList("debitfor", "creditfor", "endfor");

    private final List<Tuple<String, String>> assTypenameList;

    public AuxSubLedgerHelper(MulOrgQPRpt param, List<Tuple<String, String>> assTypenameList) {
        super(param);
        this.assTypenameList = assTypenameList;
    }

    @Override
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
        super.getReportColumn(columns);
        int org = 0;
        for (int i = 0; i < columns.size(); i++) {
            ReportColumn column = (ReportColumn) columns.get(i);
            if ("org".equals(column.getFieldKey())) {
                org = i + 1;
            }
            if (FOR_COLUMNS.contains(column.getFieldKey())) {
                column.setHide(!qParam.isQueryCurrency());
            }
        }
        columns.addAll(org, ReportHelper.buildAssColumn(assTypenameList, null));
        return columns;
    }
}
