/*
 * Stand-in for the finance base-data module (kd.fi.bd): the options of a balance query run by
 * BalanceQueryExecutor: which currencies and accounts, whether parent accounts get rows, which
 * rows are left out for zero amounts, the account version, the P&L carry-over deduction, extra
 * filters on the balance entity and the balance entity type to query through (set when the query
 * joins assist dimensions).
 */
package kd.fi.bd.service.balance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Only these currencies; null for every currency. */
    private Long[] currencyIds;
    /** A filter on the accounts (entity bd_accountview); rows of other accounts are left out. */
    private QFilter accountFilter;
    /** Only the balances of leaf accounts, as stored; otherwise parent accounts get the sums of their children. */
    private boolean onlyLeafAcctBal;
    /** Leave out rows without debit, credit or entries in the range. */
    private boolean zeroAmtNoDisplay;
    /** Leave out rows whose closing balance is zero. */
    private boolean zeroBalNoDisplay;
    /** Leave out rows on which every amount is zero and no entry was booked. */
    private boolean addAmountFilter = true;
    /** Take the P&L carry-over vouchers (source type "1") out of the amounts. */
    private boolean substractPL;
    /** The period whose account versions give the account columns; 0 for the end period. */
    private long accountVersionPeriodId;
    /** Further filters on the balance entity, applied as they are. */
    private List<QFilter> customFilter = new ArrayList<>();
    /** The balance entity type to query through, or null for the plain gl_balance. */
    private MainEntityType balEntityType;

    public Long[] getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    public QFilter getAccountFilter() {
        return accountFilter;
    }

    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public boolean isZeroAmtNoDisplay() {
        return zeroAmtNoDisplay;
    }

    public void setZeroAmtNoDisplay(boolean zeroAmtNoDisplay) {
        this.zeroAmtNoDisplay = zeroAmtNoDisplay;
    }

    public boolean isZeroBalNoDisplay() {
        return zeroBalNoDisplay;
    }

    public void setZeroBalNoDisplay(boolean zeroBalNoDisplay) {
        this.zeroBalNoDisplay = zeroBalNoDisplay;
    }

    public boolean isAddAmountFilter() {
        return addAmountFilter;
    }

    public void setAddAmountFilter(boolean addAmountFilter) {
        this.addAmountFilter = addAmountFilter;
    }

    public boolean isSubstractPL() {
        return substractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    public long getAccountVersionPeriodId() {
        return accountVersionPeriodId;
    }

    public void setAccountVersionPeriodId(long accountVersionPeriodId) {
        this.accountVersionPeriodId = accountVersionPeriodId;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }

    public MainEntityType getBalEntityType() {
        return balEntityType;
    }

    public void setBalEntityType(MainEntityType balEntityType) {
        this.balEntityType = balEntityType;
    }
}
