/*
 * Builds the columns of the daily report on top of ReportHelper: the base columns, three balance
 * groups for previous day, today's amount and today's balance, integer debit and credit count
 * columns, and the flexorgid column, with the measure unit name column turned off.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

final class DailyHelper extends ReportHelper {
    private static final String CREDIT_COUNT = "creditcount";
    private static final String DEBIT_COUNT = "debitcount";

    private static final String PRE = "pre";
    /**
     * Empty, so startsWith(NOW) is true for every string and any flag other than PRE or TO lands
     * in the today branch; the null branches are never reached.
     */
    private static final String NOW = "";
    private static final String TO = "to";

    private static LocaleString getPreBalance() {
        return new LocaleString(ResManager.loadKDString("上日余额", "DailyHelper_0", "fi-gl-report"));
    }

    private static LocaleString getToBalance() {
        return new LocaleString(ResManager.loadKDString("本日余额", "DailyHelper_1", "fi-gl-report"));
    }

    private static LocaleString getAmount() {
        return new LocaleString(ResManager.loadKDString("本日发生额", "DailyHelper_2", "fi-gl-report"));
    }

    private static LocaleString getDebitCount() {
        return new LocaleString(ResManager.loadKDString("借方笔数", "DailyHelper_3", "fi-gl-report"));
    }

    private static LocaleString getCreditCount() {
        return new LocaleString(ResManager.loadKDString("贷方笔数", "DailyHelper_4", "fi-gl-report"));
    }

    public DailyHelper(MulOrgQPRpt param) {
        super(param);
    }

    @Override
    protected boolean shouldBuildMeasureUnitNameCol() {
        return false;
    }

    @Override
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
        // The base columns are added to the same list in place, so the return value is not needed.
        super.getReportColumn(columns);
        // 定义差异列分组信息
        columns.add(columnCreateHelper(PRE));
        columns.add(columnCreateHelper(NOW));
        columns.add(columnCreateHelper(TO));
        // 定义现有列
        ReportColumn debitCount = createColumn(getDebitCount(), DEBIT_COUNT, "integer");
        columns.add(debitCount);

        ReportColumn creditCount = createColumn(getCreditCount(), CREDIT_COUNT, "integer");
        columns.add(creditCount);
        //配置虚拟核算维度
        columns.add(createFlexOrgidColumn());
        return columns;
    }

    /**
     * Maps "pre" to previousGroup, "to" to endGroup and "" to todayGroup with the matching
     * caption, then getColumnGroup fills the group's children using the flag.
     */
    private ReportColumnGroup columnCreateHelper(String flag) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setCaption(flag.equals(PRE) ? getPreBalance()
                : flag.equals(TO) ? getToBalance() : flag.startsWith(NOW) ? getAmount() : null);
        group.setFieldKey(flag.equals(PRE) ? "previousGroup" : flag.equals(TO) ? "endGroup" : flag.startsWith(NOW) ? "todayGroup" : null);
        return getColumnGroup(group,flag);
    }

}
