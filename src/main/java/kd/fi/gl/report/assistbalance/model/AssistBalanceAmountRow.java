/*
 * The amounts of one row of the assist balance report: local currency always, original currency,
 * quantity and report currency when the query reads them, each a BalanceUnitVO, and the number of
 * voucher entries booked.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.Optional;

public class AssistBalanceAmountRow implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private BalanceUnitVO origin;
    private BalanceUnitVO local;
    private BalanceUnitVO qty;
    private BalanceUnitVO rpt;
    private int ventryCount;

    /** origin, qty and rpt may be null when the query does not read them. */
    public AssistBalanceAmountRow(BalanceUnitVO origin, BalanceUnitVO local, BalanceUnitVO qty, BalanceUnitVO rpt,
            int ventryCount) {
        this.origin = origin;
        this.local = local;
        this.qty = qty;
        this.rpt = rpt;
        this.ventryCount = ventryCount;
    }

    /** A row with the same kinds of amounts as this one, all zero. */
    public AssistBalanceAmountRow emptyLike() {
        try {
            AssistBalanceAmountRow empty = clone();
            empty.ventryCount = 0;
            for (BalanceUnitVO unit : new BalanceUnitVO[]{empty.origin, empty.local, empty.qty, empty.rpt}) {
                if (unit != null) {
                    unit.resetToZero();
                }
            }
            return empty;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sums the other row into this one, kind by kind; with isSkipOriginCurrency the original
     * amounts (of another currency) are left out.
     */
    public void merge(AssistBalanceAmountRow other, boolean isSkipOriginCurrency) {
        if (origin != null && !isSkipOriginCurrency) {
            origin.merge(other.origin);
        }
        local.merge(other.local);
        if (qty != null) {
            qty.merge(other.qty);
        }
        if (rpt != null) {
            rpt.merge(other.rpt);
        }
        ventryCount += other.ventryCount;
    }

    /** Nets each balance pair into one column, by the direction (isShowByDC) or by the sign. */
    public void autoAdjustAmount(boolean isShowByDC, int dc) {
        for (BalanceUnitVO unit : new BalanceUnitVO[]{origin, local, qty, rpt}) {
            if (unit != null) {
                unit.autoAdjustAmount(isShowByDC, dc);
            }
        }
    }

    /** Turns the amounts of a profit-and-loss carry-over into the amounts that take it out. */
    public void adaptForPLVoucher() {
        for (BalanceUnitVO unit : new BalanceUnitVO[]{origin, local, qty, rpt}) {
            if (unit != null) {
                unit.adaptForPLVoucher();
            }
        }
    }

    /** Whether a closing balance (local, original or quantity) is not zero. */
    public boolean isBalanceNotEqZero() {
        return local.isBalanceNotEqZero() || origin != null && origin.isBalanceNotEqZero()
                || qty != null && qty.isBalanceNotEqZero();
    }

    /** Whether a year-to-date amount (local, original or quantity) is not zero. */
    public boolean isNoZeroYearBal() {
        return local.isNoZeroYearBal() || origin != null && origin.isNoZeroYearBal()
                || qty != null && qty.isNoZeroYearBal();
    }

    public Optional<BalanceUnitVO> getOrigin() {
        return Optional.ofNullable(origin);
    }

    public BalanceUnitVO getLocal() {
        return local;
    }

    public Optional<BalanceUnitVO> getQty() {
        return Optional.ofNullable(qty);
    }

    public Optional<BalanceUnitVO> getRpt() {
        return Optional.ofNullable(rpt);
    }

    public int getVentryCount() {
        return ventryCount;
    }

    /** A copy whose amounts change apart from this row's. */
    @Override
    public AssistBalanceAmountRow clone() throws CloneNotSupportedException {
        AssistBalanceAmountRow copy = (AssistBalanceAmountRow) super.clone();
        copy.origin = origin == null ? null : origin.clone();
        copy.local = local.clone();
        copy.qty = qty == null ? null : qty.clone();
        copy.rpt = rpt == null ? null : rpt.clone();
        return copy;
    }

    @Override
    public String toString() {
        return "local{" + local + "}, origin{" + origin + "}, qty{" + qty + "}, rpt{" + rpt + "}, count=" + ventryCount;
    }
}
