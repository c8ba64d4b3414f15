/*
 * Stand-in for the general ledger's SDK (kd.sdk.fi.gl.extpoint.report): the extension point by which
 * a customer narrows the accounts the reports show. filterAccount lets an implementation rewrite a
 * report's query param before the report reads it; it leaves the param as chosen unless overridden.
 */
package kd.sdk.fi.gl.extpoint.report;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public interface IReportAccountFilterProcess {

    /** The filter (on bd_accountview) of the accounts the account balance report shows; null keeps all. */
    QFilter filterAccbalAccount(FilterInfo filterInfo);

    default void filterAccount(ReportQueryParam reportQueryParam) {
    }
}
