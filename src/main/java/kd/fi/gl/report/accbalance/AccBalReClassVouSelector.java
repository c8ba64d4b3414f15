package kd.fi.gl.report.accbalance;

import kd.bos.orm.query.QFilter;

/**
 * Reads the reclassification vouchers (source type reclass) of the account balance report, to be
 * taken off the balances as the profit-and-loss carry-over vouchers are: the voucher selector with
 * its source type filter replaced.
 */
public class AccBalReClassVouSelector extends AccBalVouSelector {

    static final String RECLASS_SOURCE_TYPE = "reclass";

    public AccBalReClassVouSelector(AccBalReportQuery accBalQuery) {
        super(accBalQuery);
        QFilter[] filters = getQFilters().clone();
        for (int i = 0; i < filters.length; i++) {
            if ("sourcetype".equals(filters[i].getProperty())) {
                filters[i] = new QFilter("sourcetype", "=", RECLASS_SOURCE_TYPE);
            }
        }
        setQFilters(filters);
    }
}
