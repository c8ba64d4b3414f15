/*
 * Holds one report row as a key plus its amount row. Merging and visibility filtering both act
 * only on the amount, and neither of them reads the key.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;

public class BalanceRow implements Serializable {
	private AssistBalanceKey balanceKey;
	private AssistBalanceAmountRow amount;

	public BalanceRow(AssistBalanceKey balanceKey, AssistBalanceAmountRow amount) {
		this.balanceKey = balanceKey;
		this.amount = amount;
	}

	/**
	 * Sums the other row's amount into this one. The argument's key is ignored, so this row keeps
	 * its own key.
	 */
	public void merge(BalanceRow balanceRow, boolean isSkipOriginCurrency) {
		amount.merge(balanceRow.amount, isSkipOriginCurrency);
	}

	public boolean filterNoDisplay(boolean isNoZeroBalance, boolean isZeroAmtNoDisplay, boolean isNoZeroYearBal) {
	    // 期末余额不为0、发生额不为0、本年累计不为0，三个条件满足其中任意一个，就返回true。
	    boolean result = false;
	    // 当前三个不显示复选框都没有启用时，默认显示。
        boolean noFilter = true;
	    if(isNoZeroBalance) {
	        result = amount.isBalanceNotEqZero();
	        noFilter = false;
        }
	    if(isZeroAmtNoDisplay) {
	        result = result || amount.getVentryCount() > 0;
	        noFilter = false;
        }
	    if(isNoZeroYearBal) {
	        result = result || amount.isNoZeroYearBal();
	        noFilter = false;
        }
		// With only isZeroAmtNoDisplay set, a row with a voucher count of 0 returns false and is
		// hidden; with none of the three flags set, noFilter keeps the result true.
		return result || noFilter;
	}

	public AssistBalanceKey getBalanceKey() {
		return balanceKey;
	}

	public void setBalanceKey(AssistBalanceKey balanceKey) {
		this.balanceKey = balanceKey;
	}

	public AssistBalanceAmountRow getAmount() {
		return amount;
	}

	public void setAmount(AssistBalanceAmountRow amount) {
		this.amount = amount;
	}

	@Override
	public String toString() {
		return "BalanceRow{" +
				"balanceKey=" + balanceKey +
				", amount=" + amount +
				'}';
	}
}
