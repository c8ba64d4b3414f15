package kd.fi.gl.report.subsidiary;

import java.io.Serializable;

import kd.fi.gl.common.Tuple;

/**
 * One group of ledger data as a batch of the auxiliary sub-ledger describes it (written as JSON
 * into the batch plan): the organisation, account master and currency, the period of the balance
 * row it was read from, the assist values (flex field, value) in the order of the filter's flex
 * items, and the key that tells groups apart. An organisation batch sets only the org and the key.
 */
public class BalanceGroupRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long accountMasterId;
    private Long currencyId;
    private long periodId;
    private Tuple<String, Object>[] flexTuple;
    private String groupKey;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAccountMasterId() {
        return accountMasterId;
    }

    public void setAccountMasterId(Long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public Tuple<String, Object>[] getFlexTuple() {
        return flexTuple;
    }

    public void setFlexTuple(Tuple<String, Object>[] flexTuple) {
        this.flexTuple = flexTuple;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }
}
