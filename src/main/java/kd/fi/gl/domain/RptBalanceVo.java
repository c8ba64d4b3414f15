package kd.fi.gl.domain;

import java.math.BigDecimal;

import kd.fi.gl.enums.BalDirection;

/**
 * A running balance of a report: debit amounts add to it, credit amounts take from it. Its
 * direction is the side the balance lies on (flat at zero) with the amount as a positive figure,
 * until convertToDirection fixes a side; from then on the amount is stated on that side, negative
 * when the balance lies on the other one (a debit balance of 50 on the credit side is -50).
 */
public class RptBalanceVo {

    private BigDecimal balance = BigDecimal.ZERO;
    private BalDirection fixedDirection;

    public void addDebitAmount(BigDecimal amount) {
        if (amount != null) {
            balance = balance.add(amount);
        }
    }

    public void addCreditAmount(BigDecimal amount) {
        if (amount != null) {
            balance = balance.subtract(amount);
        }
    }

    /** States the balance on that side from now on; a null or flat side leaves it as it is. */
    public void convertToDirection(BalDirection direction) {
        if (direction == BalDirection.DEBIT || direction == BalDirection.CREDIT) {
            fixedDirection = direction;
        }
    }

    public BalDirection getDirection() {
        if (fixedDirection != null) {
            return fixedDirection;
        }
        int sign = balance.signum();
        return sign > 0 ? BalDirection.DEBIT : sign < 0 ? BalDirection.CREDIT : BalDirection.FLAT;
    }

    public BigDecimal getAmount() {
        if (fixedDirection != null) {
            return fixedDirection == BalDirection.DEBIT ? balance : balance.negate();
        }
        return balance.abs();
    }
}
