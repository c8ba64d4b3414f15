package kd.fi.gl.report;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * The columns of the account balance report: the designed columns as ReportHelper sets them, then
 * the amount groups year-begin balance, opening balance, period amount, year-to-date amount and
 * closing balance, each with its debit and credit columns per amount type shown.
 */
public class AccBalanceHelper extends ReportHelper {

    private static final String[][] GROUPS = {
            {"yearb", "yearBeginGroup", "年初余额", "AccBalanceHelper_0"},
            {"begin", "beginGroup", "期初余额", "AccBalanceHelper_1"},
            {"", "amountGroup", "本期发生额", "AccBalanceHelper_2"},
            {"year", "yearGroup", "本年累计", "AccBalanceHelper_3"},
            {"end", "endGroup", "期末余额", "AccBalanceHelper_4"}};

    public AccBalanceHelper(MulOrgQPRpt param) {
        super(param);
    }

    @Override
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
        super.getReportColumn(columns);
        for (String[] group : GROUPS) {
            ReportColumnGroup columnGroup = new ReportColumnGroup();
            columnGroup.setFieldKey(group[1]);
            columnGroup.setCaption(new LocaleString(ResManager.loadKDString(group[2], group[3], "fi-gl-report")));
            columns.add(getColumnGroup(columnGroup, group[0]));
        }
        return columns;
    }
}
