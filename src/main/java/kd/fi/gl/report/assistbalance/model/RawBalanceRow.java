/*
 * One row of the balance (gl_balance) or balance-log (gl_balance_log) data set of the assist
 * balance report, read by field position, and what it adds to the figures of the queried period
 * range. A balance row holds the figures of its period and stays the balance until its end
 * period: it gives the opening balance when it is in force at the start period, its movement when
 * its period is in the range, and the closing balance (with the year-to-date movement of the end
 * period's year) when it is in force at the end period. A log row holds movement not yet taken
 * into the balances (debit and credit of its period).
 */
package kd.fi.gl.report.assistbalance.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.fi.gl.enums.CurrencyType;
import kd.fi.gl.util.GLUtil;

public class RawBalanceRow {

    /** The figures of each kind of amount, in this order. */
    protected static final int BEGIN = 0;
    protected static final int DEBIT = 1;
    protected static final int CREDIT = 2;
    protected static final int YEAR_DEBIT = 3;
    protected static final int YEAR_CREDIT = 4;
    protected static final int END = 5;
    private static final String[] KINDS = {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"};
    /** The field suffix of each kind of amount, in the order of CurrencyType. */
    private static final String[] UNITS = {"for", "local", "rpt", "qty"};

    public final long orgId;
    /** The account master id (balances keep the master, not the version). */
    public final long accMid;
    private final Row row;
    private final List<String> fieldNames;
    protected final long period;
    private final long currencyId;
    private final long measureUnitId;
    private final List<Long> comAssistVals = new ArrayList<>();
    private final List<Object> assistValues = new ArrayList<>();
    /** The range figures by CurrencyType ordinal; null for a kind the query does not read. */
    protected final BigDecimal[][] amounts = new BigDecimal[UNITS.length][];
    protected int count;

    public RawBalanceRow(Row row, List<String> fieldNames, List<Tuple<String, Integer>> assistFields,
            List<Tuple<String, Integer>> comAssistFields) {
        this.row = row;
        this.fieldNames = fieldNames;
        orgId = toLong(value("orgid"));
        accMid = toLong(value("account"));
        period = toLong(value("period"));
        currencyId = toLong(value("currencyid"));
        measureUnitId = toLong(value("measureunit"));
        for (Tuple<String, Integer> field : assistFields) {
            assistValues.add(row.get(field.item2));
        }
        for (Tuple<String, Integer> field : comAssistFields) {
            comAssistVals.add(toLong(row.get(field.item2)));
        }
    }

    /** The field's value, or null when the data set has no such field. */
    protected Object value(String field) {
        int index = fieldNames.indexOf(field);
        return index < 0 ? null : row.get(index);
    }

    protected boolean hasField(String field) {
        return fieldNames.contains(field);
    }

    protected BigDecimal amount(String field) {
        Object value = value(field);
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    private static long toLong(Object value) {
        return value == null ? 0L : ((Number) value).longValue();
    }

    protected static boolean sameYear(long period, long otherPeriod) {
        return period / GLUtil.YEAR_PERIOD_L == otherPeriod / GLUtil.YEAR_PERIOD_L;
    }

    /** Whether the kind of amount is read: the query selected its fields and, for some, asked for it. */
    protected boolean reads(CurrencyType type, boolean isShowOrigin, boolean isShowQty) {
        return hasField("debit" + UNITS[type.ordinal()])
                && (type != CurrencyType.ORIGINAL || isShowOrigin) && (type != CurrencyType.QUANTITY || isShowQty);
    }

    protected String field(int kind, CurrencyType type) {
        return KINDS[kind] + UNITS[type.ordinal()];
    }

    /** Works out the balance row's figures for the range from the start to the end period. */
    public void preprocess(long startPeriod, long endPeriod, boolean isShowOrigin, boolean isShowQty) {
        long rowEnd = toLong(value("endperiod"));
        boolean atStart = period <= startPeriod && startPeriod < rowEnd;
        boolean inRange = startPeriod <= period && period <= endPeriod;
        boolean atEnd = period <= endPeriod && endPeriod < rowEnd;
        count = inRange ? (int) toLong(value("count")) : 0;
        for (CurrencyType type : CurrencyType.values()) {
            if (!reads(type, isShowOrigin, isShowQty)) {
                continue;
            }
            BigDecimal[] figures = zeros();
            if (atStart) {
                figures[BEGIN] = amount(field(period == startPeriod ? BEGIN : END, type));
            }
            if (inRange) {
                figures[DEBIT] = amount(field(DEBIT, type));
                figures[CREDIT] = amount(field(CREDIT, type));
            }
            if (atEnd) {
                figures[END] = amount(field(END, type));
                if (sameYear(period, endPeriod)) {
                    figures[YEAR_DEBIT] = amount(field(YEAR_DEBIT, type));
                    figures[YEAR_CREDIT] = amount(field(YEAR_CREDIT, type));
                }
            }
            amounts[type.ordinal()] = figures;
        }
    }

    /**
     * Works out the log row's figures for the range: its movement is opening balance before the
     * start period, movement within the range, closing balance up to the end period and
     * year-to-date movement in the end period's year.
     */
    public void preprocessLog(long startPeriod, long endPeriod, boolean isShowOrigin, boolean isShowQty) {
        boolean inRange = startPeriod <= period && period <= endPeriod;
        count = inRange ? (int) toLong(value("count")) : 0;
        for (CurrencyType type : CurrencyType.values()) {
            if (!reads(type, isShowOrigin, isShowQty)) {
                continue;
            }
            BigDecimal debit = amount(field(DEBIT, type));
            BigDecimal credit = amount(field(CREDIT, type));
            amounts[type.ordinal()] = movement(debit, credit, period < startPeriod, inRange, period <= endPeriod,
                    period <= endPeriod && sameYear(period, endPeriod));
        }
    }

    /** Figures of a movement: as opening balance, as movement of the range, as closing balance, as year movement. */
    protected static BigDecimal[] movement(BigDecimal debit, BigDecimal credit, boolean toBegin, boolean toRange,
            boolean toEnd, boolean toYear) {
        BigDecimal[] figures = zeros();
        BigDecimal net = debit.subtract(credit);
        if (toBegin) {
            figures[BEGIN] = net;
        }
        if (toRange) {
            figures[DEBIT] = debit;
            figures[CREDIT] = credit;
        }
        if (toEnd) {
            figures[END] = net;
        }
        if (toYear) {
            figures[YEAR_DEBIT] = debit;
            figures[YEAR_CREDIT] = credit;
        }
        return figures;
    }

    private static BigDecimal[] zeros() {
        BigDecimal[] figures = new BigDecimal[KINDS.length];
        java.util.Arrays.fill(figures, BigDecimal.ZERO);
        return figures;
    }

    /** The worked-out figures as amounts, placed by the account's direction (isShowByDC) or by sign. */
    public AssistBalanceAmountRow toAmountRow(boolean isShowByDC, int dc) {
        BalanceUnitVO[] units = new BalanceUnitVO[UNITS.length];
        for (CurrencyType type : CurrencyType.values()) {
            BigDecimal[] f = amounts[type.ordinal()];
            if (f != null) {
                units[type.ordinal()] = new BalanceUnitVO(type, isShowByDC, dc, f[DEBIT], f[CREDIT], f[BEGIN], f[END],
                        f[YEAR_DEBIT], f[YEAR_CREDIT]);
            }
        }
        return new AssistBalanceAmountRow(units[CurrencyType.ORIGINAL.ordinal()], units[CurrencyType.LOCAL.ordinal()],
                units[CurrencyType.QUANTITY.ordinal()], units[CurrencyType.REPORT.ordinal()], count);
    }

    /** Whether the row has a value of at least one of the asked assist dimensions. */
    public boolean hasAssistValue() {
        return assistValues.stream().anyMatch(java.util.Objects::nonNull);
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getMeasureUnitId() {
        return measureUnitId;
    }

    public List<Long> getComAssistVals() {
        return comAssistVals;
    }

    public List<Object> getAssistValues() {
        return assistValues;
    }

    @Override
    public String toString() {
        return "RawBalanceRow{org=" + orgId + ", accMid=" + accMid + ", period=" + period + ", currency=" + currencyId
                + ", unit=" + measureUnitId + ", comassist=" + comAssistVals + ", assist=" + assistValues + "}";
    }
}
