package kd.fi.gl.constant.closeperiod;

import java.io.Serializable;

/**
 * The result of one period-close request for one org and books type: whether it succeeded, the
 * period it closed, the period it reached (null or 0 when the close did not move the period on),
 * the request's id (its check log is cached under "CLOSE_PERIOD." + requestId + "_" + org + "_" +
 * booksType) and the subsystem's close setup. The close operation caches a list of these, each
 * serialized with SerializationUtils.serializeToBase64, under the page id + "closeresult".
 */
public class ClosePeriodResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long org;
    private Long booksType;
    private Long period;
    private Long reachPeriodId;
    private boolean success;
    private String requestId;
    private ClosePeriodInfo closePeriodInfo;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getBooksType() {
        return booksType;
    }

    public void setBooksType(Long booksType) {
        this.booksType = booksType;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getReachPeriodId() {
        return reachPeriodId;
    }

    public void setReachPeriodId(Long reachPeriodId) {
        this.reachPeriodId = reachPeriodId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public ClosePeriodInfo getClosePeriodInfo() {
        return closePeriodInfo;
    }

    public void setClosePeriodInfo(ClosePeriodInfo closePeriodInfo) {
        this.closePeriodInfo = closePeriodInfo;
    }
}
