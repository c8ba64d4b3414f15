package kd.fi.gl.report.subledger;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.common.OutPutFunction;

/**
 * The profit-and-loss carry-over entries (voucher source type "1") booked in the start period's
 * year before the start period. When the report takes these vouchers out, the balances it starts
 * from still hold them; the collector takes their amounts back out of the opening, period and year
 * rows (collectPLVoucher).
 */
public class SubLedgerPLVouSelector extends SubLedgerVouSelector {

    public SubLedgerPLVouSelector(SubLedgerReportQuery reportQuery) {
        super(reportQuery);
    }

    @Override
    public QFilter[] getQFilters() {
        List<QFilter> filters = getBaseFilters();
        filters.add(new QFilter("period", ">=", PeriodUtil.getCurYearMinPeriod(qpRpt.getStartPeriod()).getLong("id")));
        filters.add(new QFilter("period", "<", qpRpt.getStartPeriod()));
        filters.add(new QFilter("sourcetype", "=", "1"));
        return filters.toArray(new QFilter[0]);
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return (row, collector) -> ((SubLedgerCollector) collector).collectPLVoucher(toData(row));
    }
}
