/*
 * Stand-in for the platform SDK's extension point of the general ledger (kd.sdk.fi.gl): how the
 * ledger's reports narrow the accounts they read. filterAccbalAccount gives the filter on the
 * accounts of the account balance report; filterAccount lets an implementation rewrite a report's
 * query param before the report reads it, and leaves it as chosen unless overridden.
 */
package kd.sdk.fi.gl.extpoint.report;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public interface IReportAccountFilterProcess {

    QFilter filterAccbalAccount(FilterInfo filterInfo);

    default void filterAccount(ReportQueryParam reportQueryParam) {
    }
}
