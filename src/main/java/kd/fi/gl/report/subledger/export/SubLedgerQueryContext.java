package kd.fi.gl.report.subledger.export;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.report.QueryParamRpt;

/**
 * The state of one sub-ledger export on the current thread: its filter, organisations, common
 * assist table, date range and the dimensions its rows are ordered by, with a timer of its steps.
 * open() sets it for the thread, close() clears it.
 */
public class SubLedgerQueryContext implements AutoCloseable {

    private static final ThreadLocal<SubLedgerQueryContext> CURRENT = new ThreadLocal<>();

    public final TimerFactory.Timer timer = TimerFactory.getTimer(SubLedgerQueryContext.class);

    private final FilterInfo filterInfo;
    private final QueryParamRpt qpRpt;
    private final ComAssistTable comAssistTable;

    private SubLedgerQueryContext(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
        this.qpRpt = new QueryParamRpt(filterInfo);
        this.comAssistTable = ComAssistTable.load(qpRpt.getPorg(), qpRpt.getBookType());
    }

    public static SubLedgerQueryContext open(FilterInfo filterInfo) {
        CURRENT.set(new SubLedgerQueryContext(filterInfo));
        return CURRENT.get();
    }

    public static SubLedgerQueryContext getCurrent() {
        return CURRENT.get();
    }

    @Override
    public void close() {
        CURRENT.remove();
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    /** The accounting organisations of the filter's organisations. */
    public Long[] getOrgIDs() {
        return qpRpt.getAllEntityOrgs().toArray(new Long[0]);
    }

    public ComAssistTable getComAssistTable() {
        return comAssistTable;
    }

    public Date getStartDate() {
        return qpRpt.getStartDate();
    }

    public Date getEndDate() {
        return qpRpt.getEndDate();
    }

    /**
     * The dimensions the exported rows are grouped and ordered by, as the report shows them: org,
     * the common assists the filter names, account number, currency when kept apart, measure unit
     * when quantities are shown, and period.
     */
    public List<String> getOrderDimensions() {
        List<String> dimensions = new ArrayList<>();
        dimensions.add("org");
        dimensions.addAll(qpRpt.getCommonAssistsForGroup());
        dimensions.add("accountnumber");
        if (qpRpt.isQueryCurrency()) {
            dimensions.add("currency");
        }
        if (qpRpt.isShowQty()) {
            dimensions.add("measureunit");
        }
        dimensions.add("period");
        return dimensions;
    }
}
