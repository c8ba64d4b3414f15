/*
 * Holds one ledger row. Its ledger identity is fixed at construction, while the voucher and
 * display details are set one by one afterwards. Amounts are three arrays of length three, indexed
 * by LOCAL, FOR and QTY, which start at zero. They are handed out by reference, so callers such as
 * SubsidiaryBalanceDS write each kind's value into them in place. getLedgerKey groups rows of the
 * same ledger.
 */
package kd.fi.gl.report.subsidiary.v2.core.model;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of the v2 subsidiary ledger: what it is (RowType), the ledger it belongs to (account
 * master, currency, measure unit, assist values) and its period, the voucher entry it shows, and
 * its amounts by kind (local, original currency, quantity: debit, credit and balance). The
 * auxiliary sub-ledger also keeps the row's organisation and, on an opening row, the number of
 * entries its ledger has within the query's periods.
 */
public class SubsidiaryRow {

    /** Positions of the amount kinds in the debit, credit and end arrays. */
    public static final int LOCAL = 0;
    /**
     * These indices are the same positions the balance data source uses for its "local", "for" and
     * "qty" column suffixes.
     */
    public static final int FOR = 1;
    public static final int QTY = 2;

    /**
     * The identity fields are final, so a row's ledger key cannot change after it is created.
     */
    private final RowType rowType;
    private final AssistValueGroup assistValueGroup;
    private final String accountNumber;
    private final long currencyId;
    private final long unitId;
    private final long accountMid;
    private final long accountId;
    /**
     * Period is mutable and not part of the ledger key; opening rows start at 0 and can be given a
     * period later.
     */
    private long periodId;
    private long orgId;
    private int count;
    /**
     * Null until set; there is no default sequence.
     */
    private Integer seq;
    /**
     * These ids are stored as primitives: their setters turn null into 0, so 0 means none.
     */
    private long forCurrency;
    private long voucherId;
    private long voucherEntryId;
    /**
     * Starts as an empty map rather than null; the setter stores the given map itself, without
     * copying it.
     */
    private Map<String, Object> extSortVoucherFields = new HashMap<>();
    /**
     * Starts as an empty array, so readers need no null check until the setter is given null.
     */
    private long[] comAssistValues = new long[0];
    private Date bookedDate;
    private String vtNum;
    private String voucherNo;
    /**
     * These stay null until set, unlike the long ids, which have no null state.
     */
    private Integer endDC;
    private Long descAssgrp;
    private Long descFlexes;
    /**
     * Final arrays, each filled with ZERO, so amount arithmetic never meets a null element; only
     * their elements change.
     */
    private final BigDecimal[] debit = zeros();
    private final BigDecimal[] credit = zeros();
    private final BigDecimal[] end = zeros();

    public SubsidiaryRow(RowType rowType, AssistValueGroup assistValueGroup, String accountNumber, long currencyId,
            long unitId, long periodId, long accountMid, long accountId) {
        this.rowType = rowType;
        this.assistValueGroup = assistValueGroup;
        this.accountNumber = accountNumber;
        this.currencyId = currencyId;
        this.unitId = unitId;
        this.periodId = periodId;
        this.accountMid = accountMid;
        this.accountId = accountId;
    }

    /**
     * Each call makes a new array, so no two rows or amount kinds share storage.
     */
    private static BigDecimal[] zeros() {
        BigDecimal[] amounts = new BigDecimal[3];
        Arrays.fill(amounts, BigDecimal.ZERO);
        return amounts;
    }

    /** The ledger the row belongs to: account master, currency, unit and assist values. */
    public List<Object> getLedgerKey() {
        // List equality and hash compare element by element, and AssistValueGroup compares its
        // values, so the key works in maps. For example, two rows of master 7 with currency 0,
        // unit 0 and equal empty groups get equal keys. The list has a fixed size.
        return Arrays.asList(accountMid, currencyId, unitId, assistValueGroup);
    }

    public RowType getRowType() {
        return rowType;
    }

    public AssistValueGroup getAssistValueGroup() {
        return assistValueGroup;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getUnitId() {
        return unitId;
    }

    public long getAccountMid() {
        return accountMid;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public long getForCurrency() {
        return forCurrency;
    }

    /**
     * A null id is stored as 0.
     */
    public void setForCurrency(Long forCurrency) {
        this.forCurrency = forCurrency == null ? 0L : forCurrency;
    }

    public long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId == null ? 0L : voucherId;
    }

    public long getVoucherEntryId() {
        return voucherEntryId;
    }

    public void setVoucherEntryId(Long voucherEntryId) {
        this.voucherEntryId = voucherEntryId == null ? 0L : voucherEntryId;
    }

    public Map<String, Object> getExtSortVoucherFields() {
        return extSortVoucherFields;
    }

    public void setExtSortVoucherFields(Map<String, Object> extSortVoucherFields) {
        this.extSortVoucherFields = extSortVoucherFields;
    }

    public long[] getComAssistValues() {
        return comAssistValues;
    }

    public void setComAssistValues(long[] comAssistValues) {
        this.comAssistValues = comAssistValues;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public String getVtNum() {
        return vtNum;
    }

    public void setVtNum(String vtNum) {
        this.vtNum = vtNum;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    /** The entry's side: 1 debit, -1 credit. */
    public Integer getEndDC() {
        return endDC;
    }

    public void setEndDC(Integer endDC) {
        this.endDC = endDC;
    }

    public Long getDescAssgrp() {
        return descAssgrp;
    }

    public void setDescAssgrp(Long descAssgrp) {
        this.descAssgrp = descAssgrp;
    }

    public Long getDescFlexes() {
        return descFlexes;
    }

    public void setDescFlexes(Long descFlexes) {
        this.descFlexes = descFlexes;
    }

    /**
     * Returns the live array; writing an index changes the row, and such writes skip the
     * null-to-zero rule of the setters below.
     */
    public BigDecimal[] getDebit() {
        return debit;
    }

    public BigDecimal[] getCredit() {
        return credit;
    }

    /** The balance after the row (for an entry: the running balance of its ledger). */
    public BigDecimal[] getEnd() {
        return end;
    }

    /**
     * Each setter stores ZERO for null, which keeps the arrays free of nulls.
     */
    public void setDebitLocal(BigDecimal value) {
        debit[LOCAL] = orZero(value);
    }

    public void setCreditLocal(BigDecimal value) {
        credit[LOCAL] = orZero(value);
    }

    public void setDebitFor(BigDecimal value) {
        debit[FOR] = orZero(value);
    }

    public void setCreditFor(BigDecimal value) {
        credit[FOR] = orZero(value);
    }

    public void setDebitQty(BigDecimal value) {
        debit[QTY] = orZero(value);
    }

    public void setCreditQty(BigDecimal value) {
        credit[QTY] = orZero(value);
    }

    /**
     * The shared null-to-zero rule for every amount setter.
     */
    private static BigDecimal orZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
