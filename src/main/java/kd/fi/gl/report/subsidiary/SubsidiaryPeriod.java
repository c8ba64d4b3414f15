package kd.fi.gl.report.subsidiary;

import java.io.Serializable;
import java.util.Date;

/**
 * One accounting period as the ledger reports read it: its id, year and last day.
 */
public class SubsidiaryPeriod implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long period;
    private final int periodyear;
    private final Date enddate;

    public SubsidiaryPeriod(long period, int periodyear, Date enddate) {
        this.period = period;
        this.periodyear = periodyear;
        this.enddate = enddate;
    }

    /** The period id. */
    public long getPeriod() {
        return period;
    }

    public int getPeriodyear() {
        return periodyear;
    }

    public Date getEnddate() {
        return enddate;
    }
}
