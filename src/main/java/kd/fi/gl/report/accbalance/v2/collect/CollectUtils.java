package kd.fi.gl.report.accbalance.v2.collect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

/**
 * Amount helpers of the account balance report (v2): which side a balance shows on, whether a row
 * has the amounts the zero filters ask for, and adding one row's amounts to another's.
 */
public class CollectUtils {

    private CollectUtils() {
    }

    /**
     * The balance (debit less credit) on the debit or the credit column: by the account's direction
     * when the report shows balances by direction (debit accounts keep it on the debit side, the
     * others as credit less debit on the credit side), else on the side of its sign.
     */
    public static BigDecimal balAdjust(BigDecimal balance, String accountDc, boolean showByDc, boolean debit) {
        boolean onDebit = showByDc ? "1".equals(accountDc) : balance.signum() >= 0;
        if (onDebit != debit) {
            return BigDecimal.ZERO;
        }
        return debit ? balance : balance.negate();
    }

    /**
     * The amounts the report's zero filters look at: period amounts (nodisplayforzero), closing
     * balances (balancezero), year-to-date amounts (yearbalancezero); every amount when none is set.
     */
    public static List<Function<BalanceRow, BigDecimal>> getCheckAmtGetters(MulOrgQPRpt qpRpt) {
        List<Function<BalanceRow, BigDecimal>> getters = new ArrayList<>();
        boolean all = !qpRpt.isNoZeroAmount() && !qpRpt.isNoZeroBalance() && !qpRpt.isNoZeroYearBal();
        if (all) {
            getters.add(BalanceRow::getBeginLocal);
            getters.add(BalanceRow::getBeginFor);
            getters.add(BalanceRow::getBeginQty);
        }
        if (all || qpRpt.isNoZeroAmount()) {
            getters.add(BalanceRow::getDebitLocal);
            getters.add(BalanceRow::getCreditLocal);
            getters.add(BalanceRow::getDebitFor);
            getters.add(BalanceRow::getCreditFor);
            getters.add(BalanceRow::getDebitQty);
            getters.add(BalanceRow::getCreditQty);
            getters.add(row -> BigDecimal.valueOf(row.getCount()));
        }
        if (all || qpRpt.isNoZeroBalance()) {
            getters.add(BalanceRow::getEndLocal);
            getters.add(BalanceRow::getEndFor);
            getters.add(BalanceRow::getEndQty);
        }
        if (all || qpRpt.isNoZeroYearBal()) {
            getters.add(BalanceRow::getYearDebitLocal);
            getters.add(BalanceRow::getYearCreditLocal);
            getters.add(BalanceRow::getYearDebitFor);
            getters.add(BalanceRow::getYearCreditFor);
        }
        return getters;
    }

    /** Whether one of the amounts is not zero. */
    public static boolean hasAmt(BalanceRow row, List<Function<BalanceRow, BigDecimal>> getters) {
        return getters.stream().anyMatch(getter -> getter.apply(row).signum() != 0);
    }

    /**
     * Adds the source's amounts and count to the target; report-currency amounts too when the
     * source is a row of the report, and a target without group yet (a sum row) takes the source
     * row's group and account.
     */
    public static void sumTo(BalanceRow target, IBalanceRow source, StateChart stateChart) {
        target.addBeginLocal(source.getBeginLocal());
        target.addDebitLocal(source.getDebitLocal());
        target.addCreditLocal(source.getCreditLocal());
        target.addYearDebitLocal(source.getYearDebitLocal());
        target.addYearCreditLocal(source.getYearCreditLocal());
        target.addEndLocal(source.getEndLocal());
        target.addBeginFor(source.getBeginFor());
        target.addDebitFor(source.getDebitFor());
        target.addCreditFor(source.getCreditFor());
        target.addYearDebitFor(source.getYearDebitFor());
        target.addYearCreditFor(source.getYearCreditFor());
        target.addEndFor(source.getEndFor());
        if (stateChart.isShowQty()) {
            target.addBeginQty(source.getBeginQty());
            target.addDebitQty(source.getDebitQty());
            target.addCreditQty(source.getCreditQty());
            target.addYearDebitQty(source.getYearDebitQty());
            target.addYearCreditQty(source.getYearCreditQty());
            target.addEndQty(source.getEndQty());
        }
        if (source instanceof BalanceRow) {
            BalanceRow row = (BalanceRow) source;
            if (BalSumGroup.EMPTY.equals(target.getBalSumGroup())) {
                target.setBalSumGroup(row.getBalSumGroup());
                target.setAcctLongNum(row.getAcctLongNum());
                target.setAcctNum(row.getAcctNum());
                target.setAccountLevel(row.getAccountLevel());
                target.setLeafAcctRow(row.isLeafAcctRow());
            }
            target.addBeginRpt(row.getBeginRpt());
            target.addDebitRpt(row.getDebitRpt());
            target.addCreditRpt(row.getCreditRpt());
            target.addYearDebitRpt(row.getYearDebitRpt());
            target.addYearCreditRpt(row.getYearCreditRpt());
            target.addEndRpt(row.getEndRpt());
        }
        target.addCount(source.getCount());
    }
}
