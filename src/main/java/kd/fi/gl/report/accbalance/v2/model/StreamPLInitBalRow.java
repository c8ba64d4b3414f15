/*
 * Reads one row in the constructor: the keys are copied, and for each amount kind the year-to-date
 * debit and credit are stored as the profit amount less the entered one. Every getter then answers
 * from these fields, with no period movement and no voucher count, so opening and closing come out
 * the same. All year and balance figures go through year, so a subclass that overrides it changes
 * every one of them together.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A profit-and-loss opening balance (gl_initbalance row) as the balance that takes its carried-over
 * year-to-date amounts out: the year-to-date debit and credit become the actual profit-and-loss
 * amounts (yearprofitdebit, yearprofitcredit) instead of the entered ones, and the opening and
 * closing balances move by the difference. Keys the row does not carry are 0.
 */
public class StreamPLInitBalRow implements IBalanceRow {

    private final long orgId;
    private final long accountMid;
    private final long currencyId;
    private final long measureUnit;
    private final long assgrpId;
    private final long[] comAssistIds;
    /**
     * Indexes 0, 1 and 2 follow the order of the types array in the constructor; year and balance
     * read them by the same index.
     */
    private final BigDecimal[] yearDebit = new BigDecimal[3];
    private final BigDecimal[] yearCredit = new BigDecimal[3];

    public StreamPLInitBalRow(Row row) {
        RowMeta meta = row.getRowMeta();
        // A key field that is absent from the row meta or null reads as 0.
        this.orgId = key(row, "org");
        this.accountMid = key(row, "account");
        this.currencyId = key(row, "currency");
        this.measureUnit = key(row, "measureunit");
        this.assgrpId = key(row, "assgrp");
        List<Long> comAssists = new ArrayList<>();
        // Every field whose name starts with comassist is taken, in the row meta's field order, so
        // that order is also the order of getComAssistIds.
        for (String name : meta.getFieldNames()) {
            if (name.startsWith("comassist")) {
                comAssists.add(key(row, name));
            }
        }
        this.comAssistIds = comAssists.stream().mapToLong(Long::longValue).toArray();
        String[] types = {"qty", "for", "local"};
        for (int i = 0; i < types.length; i++) {
            // Missing or null amounts count as 0: yearprofitdebitlocal 500 and yeardebitlocal 300
            // give a local year debit of 200, and a row with only yeardebitlocal 300 gives -300.
            yearDebit[i] = amount(row, "yearprofitdebit" + types[i]).subtract(amount(row, "yeardebit" + types[i]));
            yearCredit[i] = amount(row, "yearprofitcredit" + types[i]).subtract(amount(row, "yearcredit" + types[i]));
        }
    }

    private static long key(Row row, String field) {
        int index = row.getRowMeta().getFieldIndex(field, false);
        // A negative index is treated as an absent field and gives 0, the same as a null value.
        Long value = index < 0 ? null : row.getLong(index);
        return value == null ? 0L : value;
    }

    private static BigDecimal amount(Row row, String field) {
        int index = row.getRowMeta().getFieldIndex(field, false);
        BigDecimal value = index < 0 ? null : row.getBigDecimal(index);
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The year-to-date debit (debit true) or credit of an amount type: 0 quantity, 1 original, 2 local. */
    protected BigDecimal year(int type, boolean debit) {
        return debit ? yearDebit[type] : yearCredit[type];
    }

    private BigDecimal balance(int type) {
        // Debit less credit: a year debit of 200 and a year credit of 50 give 150, which serves as
        // both the opening and the closing balance.
        return year(type, true).subtract(year(type, false));
    }

    @Override
    public long getOrgId() {
        return orgId;
    }

    @Override
    public long getAccountMid() {
        return accountMid;
    }

    @Override
    public long getCurrencyId() {
        return currencyId;
    }

    @Override
    public long getMeasureUnit() {
        return measureUnit;
    }

    @Override
    public long getAssgrpId() {
        return assgrpId;
    }

    @Override
    public long[] getComAssistIds() {
        // Returns the array held by the row itself, not a copy.
        return comAssistIds;
    }

    @Override
    public BigDecimal getBeginQty() {
        return balance(0);
    }

    @Override
    public BigDecimal getBeginFor() {
        return balance(1);
    }

    @Override
    public BigDecimal getBeginLocal() {
        return balance(2);
    }

    @Override
    public BigDecimal getDebitQty() {
        // The row has no period movement; its figures sit only in the year-to-date and balance
        // amounts.
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getDebitFor() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getDebitLocal() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCreditQty() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCreditFor() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCreditLocal() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getYearDebitQty() {
        return year(0, true);
    }

    @Override
    public BigDecimal getYearDebitFor() {
        return year(1, true);
    }

    @Override
    public BigDecimal getYearDebitLocal() {
        return year(2, true);
    }

    @Override
    public BigDecimal getYearCreditQty() {
        return year(0, false);
    }

    @Override
    public BigDecimal getYearCreditFor() {
        return year(1, false);
    }

    @Override
    public BigDecimal getYearCreditLocal() {
        return year(2, false);
    }

    @Override
    public BigDecimal getEndQty() {
        return balance(0);
    }

    @Override
    public BigDecimal getEndFor() {
        return balance(1);
    }

    @Override
    public BigDecimal getEndLocal() {
        return balance(2);
    }

    @Override
    public int getCount() {
        // No vouchers stand behind this row, so it adds nothing to the count.
        return 0;
    }
}
