/*
 * Stand-in for the general ledger's SDK (kd.sdk.fi.gl.extpoint.report): the scope of an account
 * balance report handed to the deduct extensions (IAccountBalanceDeduct).
 */
package kd.sdk.fi.gl.extpoint.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.FilterInfo;

public class AccBalDeductParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> orgIds;
    private long bookTypeId;
    private long accountTableId;
    /** Null: every currency. */
    private List<Long> currencyIds;
    private List<Long> periodIds;
    /** Chosen values per common assist field; null when none is chosen. */
    private Map<String, Set<Long>> comAssistValueMap;
    private FilterInfo filterInfo;
    /** Null: every account. */
    private List<Long> accountMasterIds;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Map<String, Set<Long>> getComAssistValueMap() {
        return comAssistValueMap;
    }

    public void setComAssistValueMap(Map<String, Set<Long>> comAssistValueMap) {
        this.comAssistValueMap = comAssistValueMap;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public void setFilterInfo(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public List<Long> getAccountMasterIds() {
        return accountMasterIds;
    }

    public void setAccountMasterIds(List<Long> accountMasterIds) {
        this.accountMasterIds = accountMasterIds;
    }
}
