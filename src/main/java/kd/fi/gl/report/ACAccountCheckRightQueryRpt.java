package kd.fi.gl.report;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * The right-hand report plug-in of the account check report: for the row of assist values picked
 * in the left-hand list (ACAccountCheckLeftQueryRpt), which the platform hands over as the selected
 * object, the detail of the filter's account (account1) that ACAccountCheckRightQueryRptOld builds:
 * opening, voucher, period-total and year-to-date rows per currency with running balances.
 */
public class ACAccountCheckRightQueryRpt extends AbstractReportListDataPlugin {

    /** What the detail query registers for later steps (e.g. the filters of a cut voucher list). */
    private final Context context = new Context();

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        return new ACAccountCheckRightQueryRptOld(param, selectedObj, context).query();
    }
}
