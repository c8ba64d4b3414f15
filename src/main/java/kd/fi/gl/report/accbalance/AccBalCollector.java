package kd.fi.gl.report.accbalance;

import kd.fi.gl.report.common.AbstractCollector;

/**
 * The account balance report's collector: the shared collector over the account balance report
 * query, its schemas and accounts.
 */
public class AccBalCollector extends AbstractCollector {

    public AccBalCollector(AccBalReportQuery reportQuery) {
        super(reportQuery);
    }
}
