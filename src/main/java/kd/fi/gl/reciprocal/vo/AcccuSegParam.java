package kd.fi.gl.reciprocal.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * A segment of the current-account (gl_acccurrent) query: accounts (by master id) whose account
 * version in force at the query's end period spans the same periods. Current-account records
 * count from the period in which that version began to the period in which it ended; a period id
 * of 0 leaves that side open (the version is the account's first, or it is still in force), and
 * its date is then null.
 */
public class AcccuSegParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Long> acctMasterIds;
    private final Long startPeriodId;
    private final Date startDate;
    private final Long endPeriodId;
    private final Date endDate;

    public AcccuSegParam(Set<Long> acctMasterIds, Long startPeriodId, Date startDate, Long endPeriodId, Date endDate) {
        this.acctMasterIds = acctMasterIds;
        this.startPeriodId = startPeriodId;
        this.startDate = startDate;
        this.endPeriodId = endPeriodId;
        this.endDate = endDate;
    }

    public Set<Long> getAcctMasterIds() {
        return acctMasterIds;
    }

    /** The period in which the segment begins, or 0. */
    public Long getStartPeriodId() {
        return startPeriodId;
    }

    /** The first day of the start period, or null. */
    public Date getStartDate() {
        return startDate;
    }

    /** The period in which the segment ends, or 0. */
    public Long getEndPeriodId() {
        return endPeriodId;
    }

    /** The last day of the end period, or null. */
    public Date getEndDate() {
        return endDate;
    }
}
