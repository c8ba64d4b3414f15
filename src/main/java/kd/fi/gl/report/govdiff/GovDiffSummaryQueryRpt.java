/*
 * Report data plugin for the summary government budget difference report. query builds a
 * GovDiffQueryParam for entity gl_rpt_govdiff_sum, stores it, and runs GovDiffParalleQuery.
 * getColumns then reads that stored parameter to show or hide the organisation column.
 */
package kd.fi.gl.report.govdiff;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.exception.GLErrorCode;

/**
 * Description:政府预算对比表（汇总）报表
 */
public class GovDiffSummaryQueryRpt extends AbstractReportListDataPlugin {

    private static final Log LOGGER = LogFactory.getLog(GovDiffSummaryQueryRpt.class);

    /**
     * Set by query and read by getColumns, so getColumns relies on query having run first on this
     * instance.
     */
    public GovDiffQueryParam queryParam;

    @Override
    public DataSet query(ReportQueryParam param, Object sortAndPage) throws Throwable {
        try {
            queryParam = new GovDiffQueryParam(param.getFilter(), "gl_rpt_govdiff_sum");
            return new GovDiffParalleQuery(queryParam).execute();
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            // A KDBizException, such as one reporting difference item errors, passes through; any other
            // exception is logged and rewrapped with GLErrorCode.SYS_ERR, keeping the original as the cause.
            LOGGER.error("query report failed", e);
            throw new KDBizException(e, GLErrorCode.SYS_ERR);
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        super.getColumns(columns);

        for (AbstractReportColumn col : columns) {
            String fieldKey = ((ReportColumn) col).getFieldKey();
            // The orgid column is shown only when the query parameter requests organisations,
            // matching the conditional orgid field in the output layout.
            if ("orgid".equals(fieldKey)) {
                ((ReportColumn) col).setHide(!queryParam.isShowOrg());
            }
        }
        return columns;
    }
}
