/*
 * Stand-in for the platform SDK's extension point of the general ledger (kd.sdk.fi.gl): gives a
 * report's columns, built by the report, to an implementation that returns the columns to show.
 */
package kd.sdk.fi.gl.extpoint.report;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public interface IReportColumnExtProcess {

    List<AbstractReportColumn> getColumns(ReportQueryParam reportQueryParam, List<AbstractReportColumn> columns);
}
