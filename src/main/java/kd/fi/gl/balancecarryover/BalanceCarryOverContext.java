/*
 * Holds one flagged balance as a mutable, serializable record. Plain setters fill its scalar keys
 * and amounts. The common-assist list and the three multi-currency maps are created with the
 * object and filled one entry at a time through add and set methods. The three maps share one key,
 * the configuration number, so a configuration's currency and its debit and credit amounts are
 * read back with the same string. Nothing here checks that amounts, currencies or periods agree
 * with each other; every value is kept as given.
 */
package kd.fi.gl.balancecarryover;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One balance flagged by the balance carry-over check: the balance's keys and end amounts (split
 * into debit and credit), its account's current assist setup (flex field to name, required,
 * detail), its common-assist values, its amounts in each multi-currency configuration (by
 * configuration number) and how its assist values differ.
 */
public class BalanceCarryOverContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private long balanceId;
    private long orgId;
    private long bookTypeId;
    private long accountTableId;
    private long accountMasterId;
    private String accountNumber;
    private long assgrpId;
    private long periodId;
    private long searchPeriodId;
    private long currencyId;
    private long localCurrencyId;
    private long measureunit;
    /**
     * This and the four amounts below start as null, not zero, and stay null until their setters
     * run. A reader must not treat an unset amount as 0.
     */
    private BigDecimal endqty;
    private BigDecimal debitFor;
    private BigDecimal creditFor;
    private BigDecimal debitLocal;
    private BigDecimal creditLocal;
    /**
     * Each value array follows the order in the class comment: name, required, detail. It stays
     * null until set, unlike the collections below.
     */
    private Map<String, Object[]> curAccountAssist;
    /**
     * Null until set; a balance with no assist difference can keep it null.
     */
    private AssistDifferentMsgContext assistDifferentMsg;
    /**
     * Final and created with the object, so getComassistIds never returns null. The capacity of 2
     * is only a sizing hint; the list grows with each addComassistId.
     */
    private final List<Long> comassistIds = new ArrayList<>(2);
    /**
     * Keyed by configuration number. A later setMulCurrencyId for the same number replaces the
     * earlier currency.
     */
    private final Map<String, Long> mulCurrencyIds = new HashMap<>(4);
    private final Map<String, BigDecimal> debitMulCurAmounts = new HashMap<>(4);
    private final Map<String, BigDecimal> creditMulCurAmounts = new HashMap<>(4);

    public long getBalanceId() {
        return balanceId;
    }

    public void setBalanceId(long balanceId) {
        this.balanceId = balanceId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getAccountMasterId() {
        return accountMasterId;
    }

    public void setAccountMasterId(long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    /** The period the check was run for. */
    public void setSearchPeriodId(long searchPeriodId) {
        this.searchPeriodId = searchPeriodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getLocalCurrencyId() {
        return localCurrencyId;
    }

    public void setLocalCurrencyId(long localCurrencyId) {
        this.localCurrencyId = localCurrencyId;
    }

    public long getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(long measureunit) {
        this.measureunit = measureunit;
    }

    public BigDecimal getEndqty() {
        return endqty;
    }

    public void setEndqty(BigDecimal endqty) {
        this.endqty = endqty;
    }

    public BigDecimal getDebitFor() {
        return debitFor;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = debitFor;
    }

    public BigDecimal getCreditFor() {
        return creditFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = creditFor;
    }

    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal;
    }

    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal;
    }

    public Map<String, Object[]> getCurAccountAssist() {
        return curAccountAssist;
    }

    public void setCurAccountAssist(Map<String, Object[]> curAccountAssist) {
        this.curAccountAssist = curAccountAssist;
    }

    public AssistDifferentMsgContext getAssistDifferentMsg() {
        return assistDifferentMsg;
    }

    public void setAssistDifferentMsg(AssistDifferentMsgContext assistDifferentMsg) {
        this.assistDifferentMsg = assistDifferentMsg;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show in this object.
     */
    public List<Long> getComassistIds() {
        return comassistIds;
    }

    public void addComassistId(long comassistId) {
        comassistIds.add(comassistId);
    }

    /**
     * Returns a boxed Long so that a configuration number never set gives null rather than 0.
     */
    public Long getMulCurrencyId(String mulCurNumber) {
        return mulCurrencyIds.get(mulCurNumber);
    }

    public void setMulCurrencyId(String mulCurNumber, long currencyId) {
        mulCurrencyIds.put(mulCurNumber, currencyId);
    }

    /**
     * Null when no debit amount was stored for that configuration number; the credit getter below
     * behaves the same.
     */
    public BigDecimal getDebitMulCurAmountByKey(String mulCurNumber) {
        return debitMulCurAmounts.get(mulCurNumber);
    }

    public void setDebitMulCurAmount(String mulCurNumber, BigDecimal amount) {
        debitMulCurAmounts.put(mulCurNumber, amount);
    }

    public BigDecimal getCreditMulCurAmountByKey(String mulCurNumber) {
        return creditMulCurAmounts.get(mulCurNumber);
    }

    public void setCreditMulCurAmount(String mulCurNumber, BigDecimal amount) {
        creditMulCurAmounts.put(mulCurNumber, amount);
    }

    @Override
    public String toString() {
        // Prints the word null for any of these three values that were never set.
        return "balance " + balanceId + " of account " + accountNumber + " in period " + periodId;
    }
}
