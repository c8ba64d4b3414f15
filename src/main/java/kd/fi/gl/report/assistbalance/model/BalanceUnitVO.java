/*
 * Holds one currency type's ten amounts as debit/credit pairs: year-opening balance,
 * period-opening balance, period occurrence, year-to-date occurrence and closing balance. The full
 * constructor derives the year-opening balance from the closing balance and places each signed
 * balance in the debit or credit column, either by a fixed direction or by its sign. Units of the
 * same type are summed field by field with merge, and the adjust methods then net each balance
 * pair back into one column. negate and adaptForPLVoucher flip signs.
 */
package kd.fi.gl.report.assistbalance.model;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Predicate;

import kd.fi.gl.enums.CurrencyType;

public class BalanceUnitVO implements Cloneable, Serializable {

    /**
     * These predicates use compareTo, so scale is ignored and 0.00 counts as zero, unlike the
     * equals checks in negate and equals.
     */
    private static volatile Predicate<BigDecimal> isNotEqZero = x -> BigDecimal.ZERO.compareTo(x) != 0;
	/**
	 * Incremented by both constructors to count every instance built; nothing here reads or resets
	 * it.
	 */
	public static int INIT_COUNT = 0;
	/**
	 * A dc of 1 selects the debit column in the direction-fixed branches; any other value selects
	 * credit.
	 */
	private static final int DC_DEBIT = 1;
	private static volatile   Predicate<BigDecimal> isExceedZero = x -> BigDecimal.ZERO.compareTo(x) < 0;
	private static volatile Predicate<BigDecimal> isLessZero = x -> BigDecimal.ZERO.compareTo(x) > 0;
	private final CurrencyType type;
	// 年初余额
	private BigDecimal yearBeginDebit;
	private BigDecimal yearBeginCredit;

	// 期初余额
	private BigDecimal beginDebit;
	private BigDecimal beginCredit;

	// 本期发生额
	private BigDecimal debit;
	private BigDecimal credit;

	// 本年累计发生额
	private BigDecimal yearDebit;
	private BigDecimal yearCredit;

	// 期末余额
	private BigDecimal endDebit;
	private BigDecimal endCredit;

	/**
	 * Leaves every amount null, so setters or resetToZero must fill them before merge, negate, the
	 * adjust methods or the zero checks, which all dereference them.
	 */
	public BalanceUnitVO(CurrencyType type) {
		INIT_COUNT++;
		this.type = type;
	}

	public BalanceUnitVO(CurrencyType type, boolean isShowByDC, int dc,
			BigDecimal debit, BigDecimal credit,
			BigDecimal begin,
			BigDecimal end,
			BigDecimal yearDebit, BigDecimal yearCredit) {
		INIT_COUNT++;
		this.type = type;
		this.debit = debit;
		this.credit = credit;

		// The year-opening balance is the closing balance minus year debits plus year credits; for
		// example, end 100, yearDebit 30 and yearCredit 10 give 80.
		BigDecimal yearBeginDebitRawVal = end.subtract(yearDebit).add(yearCredit);

		// In the direction-fixed layout the other column is zero and credit values are negated. So
		// with a credit dc, end -50 becomes endCredit 50, while end 50 gives endCredit -50.
		if(isShowByDC) {
			if (dc == DC_DEBIT) {
				yearBeginDebit = yearBeginDebitRawVal;
				yearBeginCredit = BigDecimal.ZERO;

				beginDebit = begin;
				beginCredit = BigDecimal.ZERO;

				endDebit = end;
				endCredit = BigDecimal.ZERO;
			} else {
				yearBeginDebit = BigDecimal.ZERO;
				yearBeginCredit = yearBeginDebitRawVal.negate();

				beginDebit = BigDecimal.ZERO;
				beginCredit = begin.negate();

				endDebit = BigDecimal.ZERO;
				endCredit = end.negate();
			}
		} else {
			// Values are split by sign: a positive value goes to debit, a negative one is negated
			// into credit, and zero leaves both columns zero. For example, begin -20 gives
			// beginDebit 0 and beginCredit 20.
			yearBeginDebit = isExceedZero.test(yearBeginDebitRawVal) ? yearBeginDebitRawVal : BigDecimal.ZERO;
			yearBeginCredit = isLessZero.test(yearBeginDebitRawVal) ? yearBeginDebitRawVal.negate() : BigDecimal.ZERO;

			beginDebit = isExceedZero.test(begin) ? begin : BigDecimal.ZERO;
			beginCredit = isLessZero.test(begin) ? begin.negate() : BigDecimal.ZERO;

			endDebit = isExceedZero.test(end) ? end : BigDecimal.ZERO;
			endCredit = isLessZero.test(end) ? end.negate() : BigDecimal.ZERO;
		}

		// Occurrence amounts, like debit and credit above, are stored as passed in either layout.
		this.yearDebit = yearDebit;
		this.yearCredit = yearCredit;

	}

	/**
	 * Nets each balance pair into one nonnegative column and leaves the occurrence amounts
	 * untouched. For example, beginDebit 30 and beginCredit 50 give a difference of -20, so
	 * beginDebit becomes 0 and beginCredit 20; a zero difference leaves both zero.
	 */
	public void autoAdjustByAmountDc() {
		BigDecimal beginDiff = beginDebit.subtract(beginCredit);
		if(isExceedZero.test(beginDiff)) {
			setBeginDebit(beginDiff);
			setBeginCredit(BigDecimal.ZERO);
		} else {
			setBeginDebit(BigDecimal.ZERO);
			setBeginCredit(beginDiff.abs());
		}
		BigDecimal endDiff = endDebit.subtract(endCredit);
		if(isExceedZero.test(endDiff)) {
			setEndDebit(endDiff);
			setEndCredit(BigDecimal.ZERO);
		} else {
			setEndDebit(BigDecimal.ZERO);
			setEndCredit(endDiff.abs());
		}
		BigDecimal yearBeginDiff = yearBeginDebit.subtract(yearBeginCredit);
		if(isExceedZero.test(yearBeginDiff)) {
			setYearBeginDebit(yearBeginDiff);
			setYearBeginCredit(BigDecimal.ZERO);
		} else {
			setYearBeginDebit(BigDecimal.ZERO);
			setYearBeginCredit(yearBeginDiff.abs());
		}

	}

	/**
	 * Flips the sign of all ten amounts, including zeros, unlike negate.
	 */
	public void adaptForPLVoucher() {
		this.yearBeginDebit = yearBeginDebit.negate();
		this.yearBeginCredit = yearBeginCredit.negate();
		this.debit = debit.negate();
		this.credit = credit.negate();
		this.beginDebit = beginDebit.negate();
		this.beginCredit = beginCredit.negate();
		this.yearDebit = yearDebit.negate();
		this.yearCredit = yearCredit.negate();
		this.endDebit = endDebit.negate();
		this.endCredit = endCredit.negate();
	}

	@Override
	protected  BalanceUnitVO clone() throws CloneNotSupportedException {
		return (BalanceUnitVO) super.clone();
	}

	public void resetToZero() {
		this.setDebit(BigDecimal.ZERO);
		this.setCredit(BigDecimal.ZERO);
		this.setBeginDebit(BigDecimal.ZERO);
		this.setBeginCredit(BigDecimal.ZERO);
		this.setEndDebit(BigDecimal.ZERO);
		this.setEndCredit(BigDecimal.ZERO);
		this.setYearBeginDebit(BigDecimal.ZERO);
		this.setYearBeginCredit(BigDecimal.ZERO);
		this.setYearDebit(BigDecimal.ZERO);
		this.setYearCredit(BigDecimal.ZERO);
	}

	public void negate() {
		// Fields equal to BigDecimal.ZERO by equals are skipped. Because equals also compares
		// scale, a value such as 0.00 is still negated, and its value stays zero.
		if(!BigDecimal.ZERO.equals(this.getDebit())) {
			this.setDebit(this.getDebit().negate());
		}
		if(!BigDecimal.ZERO.equals(this.getCredit())) {
			this.setCredit(this.getCredit().negate());
		}
		if(!BigDecimal.ZERO.equals(this.getBeginDebit())) {
			this.setBeginDebit(this.getBeginDebit().negate());
		}
		if(!BigDecimal.ZERO.equals(this.getBeginCredit())) {
			this.setBeginCredit(this.getBeginCredit().negate());
		}
		if(!BigDecimal.ZERO.equals(this.getEndDebit())) {
			this.setEndDebit(this.getEndDebit().negate());
		}
		if(!BigDecimal.ZERO.equals(this.getEndCredit())) {
			this.setEndCredit(this.getEndCredit().negate());
		}
		if(!BigDecimal.ZERO.equals(this.getYearBeginDebit())) {
			this.setYearBeginDebit(this.getYearBeginDebit().negate());
		}
		if(!BigDecimal.ZERO.equals(this.getYearBeginCredit())) {
			this.setYearBeginCredit(this.getYearBeginCredit().negate());
		}
		if(!BigDecimal.ZERO.equals(this.getYearDebit())) {
			this.setYearDebit(this.getYearDebit().negate());
		}
		if(!BigDecimal.ZERO.equals(this.getYearCredit())) {
			this.setYearCredit(this.getYearCredit().negate());
		}
	}


	/**
	 * 合并另外一个balance，各金额逐项相加
	 */
	public void merge(BalanceUnitVO anotherUnit) {
		// Preconditions throws IllegalArgumentException for a null unit and IllegalStateException
		// for a different currency type. Pairs are summed without netting, so both columns of a
		// balance may be nonzero until an adjust method runs.
		Preconditions.checkArgument(null != anotherUnit);
		Preconditions.checkState(this.type == anotherUnit.type);
		this.yearBeginDebit = this.yearBeginDebit.add(anotherUnit.yearBeginDebit);
		this.yearBeginCredit = this.yearBeginCredit.add(anotherUnit.yearBeginCredit);
		this.beginDebit = this.beginDebit.add(anotherUnit.beginDebit);
		this.beginCredit = this.beginCredit.add(anotherUnit.beginCredit);
		this.debit = this.debit.add(anotherUnit.debit);
		this.credit = this.credit.add(anotherUnit.credit);
		this.yearDebit = this.yearDebit.add(anotherUnit.yearDebit);
		this.yearCredit = this.yearCredit.add(anotherUnit.yearCredit);
		this.endDebit = this.endDebit.add(anotherUnit.endDebit);
		this.endCredit = this.endCredit.add(anotherUnit.endCredit);
	}


	@Override
	public String toString() {
		return "type: " + type +
				": yearBeginDebit=" + yearBeginDebit +
				", yearBeginCredit=" + yearBeginCredit +
				", beginDebit=" + beginDebit +
				", beginCredit=" + beginCredit +
				", debit=" + debit +
				", credit=" + credit +
				", yearDebit=" + yearDebit +
				", yearCredit=" + yearCredit +
				", endDebit=" + endDebit +
				", endCredit=" + endCredit;
	}

	public BigDecimal getYearBeginDebit() {
		return yearBeginDebit;
	}

	public void setYearBeginDebit(BigDecimal yearBeginDebit) {
		this.yearBeginDebit = yearBeginDebit;
	}

	public BigDecimal getYearBeginCredit() {
		return yearBeginCredit;
	}

	public void setYearBeginCredit(BigDecimal yearBeginCredit) {
		this.yearBeginCredit = yearBeginCredit;
	}

	public BigDecimal getBeginDebit() {
		return beginDebit;
	}

	public void setBeginDebit(BigDecimal beginDebit) {
		this.beginDebit = beginDebit;
	}

	public BigDecimal getBeginCredit() {
		return beginCredit;
	}

	public void setBeginCredit(BigDecimal beginCredit) {
		this.beginCredit = beginCredit;
	}

	public BigDecimal getDebit() {
		return debit;
	}

	public void setDebit(BigDecimal debit) {
		this.debit = debit;
	}

	public BigDecimal getCredit() {
		return credit;
	}

	public void setCredit(BigDecimal credit) {
		this.credit = credit;
	}

	public BigDecimal getYearDebit() {
		return yearDebit;
	}

	public void setYearDebit(BigDecimal yearDebit) {
		this.yearDebit = yearDebit;
	}

	public BigDecimal getYearCredit() {
		return yearCredit;
	}

	public void setYearCredit(BigDecimal yearCredit) {
		this.yearCredit = yearCredit;
	}

	public BigDecimal getEndDebit() {
		return endDebit;
	}

	public void setEndDebit(BigDecimal endDebit) {
		this.endDebit = endDebit;
	}

	public BigDecimal getEndCredit() {
		return endCredit;
	}

	public void setEndCredit(BigDecimal endCredit) {
		this.endCredit = endCredit;
	}

	public boolean isBalanceNotEqZero() {
        // Tests the net closing balance, so endDebit 50 with endCredit 50 counts as zero.
        BigDecimal endDiff = endDebit.subtract(endCredit);
        return isNotEqZero.test(endDiff);
    }

	public boolean isNoZeroYearBal() {
		// True when either year-to-date occurrence column is nonzero, regardless of the balances.
		return isNotEqZero.test(yearDebit) || isNotEqZero.test(yearCredit);
	}

	public void autoAdjustAmount(boolean isShowByDC, int dc) {
		// All three differences are taken before any field is overwritten, so each branch works
		// from the original pairs.
		BigDecimal beginDiff = beginDebit.subtract(beginCredit);
		BigDecimal endDiff = endDebit.subtract(endCredit);
		BigDecimal yearBeginDiff = yearBeginDebit.subtract(yearBeginCredit);

		if(isShowByDC) {
			// With a credit dc the netted value is negated into credit even when the result is
			// negative: beginDebit 80 and beginCredit 20 give beginCredit -60.
			if (dc == DC_DEBIT) {
				yearBeginDebit = yearBeginDiff;
				yearBeginCredit = BigDecimal.ZERO;

				beginDebit = beginDiff;
				beginCredit = BigDecimal.ZERO;

				endDebit = endDiff;
				endCredit = BigDecimal.ZERO;
			} else {
				yearBeginDebit = BigDecimal.ZERO;
				yearBeginCredit = yearBeginDiff.negate();

				beginDebit = BigDecimal.ZERO;
				beginCredit = beginDiff.negate();

				endDebit = BigDecimal.ZERO;
				endCredit = endDiff.negate();
			}
		} else {
			// Uses the same sign-based netting as autoAdjustByAmountDc.
			if(isExceedZero.test(beginDiff)) {
				setBeginDebit(beginDiff);
				setBeginCredit(BigDecimal.ZERO);
			} else {
				setBeginDebit(BigDecimal.ZERO);
				setBeginCredit(beginDiff.abs());
			}

			if(isExceedZero.test(endDiff)) {
				setEndDebit(endDiff);
				setEndCredit(BigDecimal.ZERO);
			} else {
				setEndDebit(BigDecimal.ZERO);
				setEndCredit(endDiff.abs());
			}

			if(isExceedZero.test(yearBeginDiff)) {
				setYearBeginDebit(yearBeginDiff);
				setYearBeginCredit(BigDecimal.ZERO);
			} else {
				setYearBeginDebit(BigDecimal.ZERO);
				setYearBeginCredit(yearBeginDiff.abs());
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BalanceUnitVO that = (BalanceUnitVO) o;
		// Objects.equals on BigDecimal also compares scale, so amounts of 1.0 and 1.00 make two
		// units unequal.
		return type == that.type &&
				Objects.equals(yearBeginDebit, that.yearBeginDebit) &&
				Objects.equals(yearBeginCredit, that.yearBeginCredit) &&
				Objects.equals(beginDebit, that.beginDebit) &&
				Objects.equals(beginCredit, that.beginCredit) &&
				Objects.equals(debit, that.debit) &&
				Objects.equals(credit, that.credit) &&
				Objects.equals(yearDebit, that.yearDebit) &&
				Objects.equals(yearCredit, that.yearCredit) &&
				Objects.equals(endDebit, that.endDebit) &&
				Objects.equals(endCredit, that.endCredit);
	}
}
