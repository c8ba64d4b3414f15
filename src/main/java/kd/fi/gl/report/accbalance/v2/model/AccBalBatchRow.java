package kd.fi.gl.report.accbalance.v2.model;

import java.io.Serializable;
import java.util.List;

/**
 * One batch of the account balance report (v2): the accounts (first-level or leaf long numbers and
 * their master ids), orgs and currencies it covers (null: all), and what kind of batch it is: one
 * batch for the whole report, a batch without data (its accounts get empty rows), a summary batch
 * or one of the detail sub-batches that follow it (the last one flagged), or the total batch.
 */
public class AccBalBatchRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> acctNums;
    private List<Long> acctMids;
    private List<Long> orgIds;
    private List<Long> currencyIds;
    private boolean singleBatchRow;
    private boolean noDataBatch;
    private boolean summaryBatch;
    private boolean lastSubBatch;
    private boolean enableSubBatch;
    private boolean totalBatch;

    public List<String> getAcctNums() {
        return acctNums;
    }

    public void setAcctNums(List<String> acctNums) {
        this.acctNums = acctNums;
    }

    public List<Long> getAcctMids() {
        return acctMids;
    }

    public void setAcctMids(List<Long> acctMids) {
        this.acctMids = acctMids;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public boolean isSingleBatchRow() {
        return singleBatchRow;
    }

    public void setSingleBatchRow(boolean singleBatchRow) {
        this.singleBatchRow = singleBatchRow;
    }

    public boolean isNoDataBatch() {
        return noDataBatch;
    }

    public void setNoDataBatch(boolean noDataBatch) {
        this.noDataBatch = noDataBatch;
    }

    public boolean isSummaryBatch() {
        return summaryBatch;
    }

    public void setSummaryBatch(boolean summaryBatch) {
        this.summaryBatch = summaryBatch;
    }

    public boolean isLastSubBatch() {
        return lastSubBatch;
    }

    public void setLastSubBatch(boolean lastSubBatch) {
        this.lastSubBatch = lastSubBatch;
    }

    public boolean isEnableSubBatch() {
        return enableSubBatch;
    }

    public void setEnableSubBatch(boolean enableSubBatch) {
        this.enableSubBatch = enableSubBatch;
    }

    public boolean isTotalBatch() {
        return totalBatch;
    }

    public void setTotalBatch(boolean totalBatch) {
        this.totalBatch = totalBatch;
    }
}
