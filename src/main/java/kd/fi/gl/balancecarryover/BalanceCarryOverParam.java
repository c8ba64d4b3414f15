package kd.fi.gl.balancecarryover;

import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.QueryParamRpt;

/**
 * The filter of the balance carry-over check: the checks asked for (required assist added, assist
 * deleted, tree value got subordinates), the book, account table and period, the book's local
 * currency and whether amounts show by the account's direction.
 */
public class BalanceCarryOverParam {

    private boolean hasAddMustInputAssType;
    private boolean hasDeleteAssType;
    private boolean hasTreeBaseAddLeafType;
    private long org;
    private long bookType;
    private long period;
    private long accountTable;
    private long currencyLocal;
    private boolean showByActDC;
    private FilterInfo filterInfo;

    public boolean isHasAddMustInputAssType() {
        return hasAddMustInputAssType;
    }

    public void setHasAddMustInputAssType(boolean hasAddMustInputAssType) {
        this.hasAddMustInputAssType = hasAddMustInputAssType;
    }

    public boolean isHasDeleteAssType() {
        return hasDeleteAssType;
    }

    public void setHasDeleteAssType(boolean hasDeleteAssType) {
        this.hasDeleteAssType = hasDeleteAssType;
    }

    public boolean isHasTreeBaseAddLeafType() {
        return hasTreeBaseAddLeafType;
    }

    public void setHasTreeBaseAddLeafType(boolean hasTreeBaseAddLeafType) {
        this.hasTreeBaseAddLeafType = hasTreeBaseAddLeafType;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(long accountTable) {
        this.accountTable = accountTable;
    }

    public long getCurrencyLocal() {
        return currencyLocal;
    }

    public void setCurrencyLocal(long currencyLocal) {
        this.currencyLocal = currencyLocal;
    }

    public boolean isShowByActDC() {
        return showByActDC;
    }

    public void setShowByActDC(boolean showByActDC) {
        this.showByActDC = showByActDC;
    }

    public void setFilterInfo(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    /** One filter on the balance column per common assist (comassist1, ...) the filter chose values for. */
    public List<QFilter> getComAssistFiltersForBal() {
        return new QueryParamRpt(filterInfo).getComAssistFiltersForBal();
    }
}
