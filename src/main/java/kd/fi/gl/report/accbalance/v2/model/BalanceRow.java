/*
 * Mutable row of the account balance report. It holds tree links (rowId and pid), grouping keys,
 * display flags and amounts for begin, period debit and credit, year debit and credit, and end.
 * Each amount exists in quantity, foreign, local and report currency. Amounts start at zero and
 * grow only through the add methods. Report amounts can also be set by converting the local amount
 * with a RateBean. Year-begin values are derived lazily from end and year amounts, and org,
 * account, currency, unit and assist ids are read from the two group objects.
 */
package kd.fi.gl.report.accbalance.v2.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

public class BalanceRow implements IBalanceRow, Serializable {

  private static final long serialVersionUID = 8028656156612308683L;

  /**
   * Stays 0 unless set; create assigns it from the context.
   */
  private int rowId = 0;

  /**
   * Parent row id; 0 is used for top-level rows.
   */
  private int pid = 0;

  private boolean sumRow = false;

  private RowType rowType = RowType.DEFAULT;

  /**
   * Source of the org, account and currency ids; the EMPTY default stands until a group is set.
   */
  private BalSumGroup balSumGroup = BalSumGroup.EMPTY;

  /**
   * Source of the measure unit, assist group and common assist ids.
   */
  private BalDetailGroup balDetailGroup = BalDetailGroup.EMPTY;

  private long localCurr;

  private String orgLongNum = "";

  private String acctLongNum = "";

  private String acctNum = "";

  private int count = 0;

  private int orgLevel = 0;

  private BigDecimal beginLocal = BigDecimal.ZERO;

  private BigDecimal debitLocal = BigDecimal.ZERO;

  private BigDecimal creditLocal = BigDecimal.ZERO;

  private BigDecimal yearDebitLocal = BigDecimal.ZERO;

  private BigDecimal yearCreditLocal = BigDecimal.ZERO;

  private BigDecimal endLocal = BigDecimal.ZERO;

  private BigDecimal beginFor = BigDecimal.ZERO;

  private BigDecimal debitFor = BigDecimal.ZERO;

  private BigDecimal creditFor = BigDecimal.ZERO;

  private BigDecimal yearDebitFor = BigDecimal.ZERO;

  private BigDecimal yearCreditFor = BigDecimal.ZERO;

  private BigDecimal endFor = BigDecimal.ZERO;

  private BigDecimal beginQty = BigDecimal.ZERO;

  private BigDecimal debitQty = BigDecimal.ZERO;

  private BigDecimal creditQty = BigDecimal.ZERO;

  private BigDecimal yearDebitQty = BigDecimal.ZERO;

  private BigDecimal yearCreditQty = BigDecimal.ZERO;

  private BigDecimal endQty = BigDecimal.ZERO;

  private BigDecimal beginRpt = BigDecimal.ZERO;

  private BigDecimal debitRpt = BigDecimal.ZERO;

  private BigDecimal creditRpt = BigDecimal.ZERO;

  private BigDecimal yearDebitRpt = BigDecimal.ZERO;

  private BigDecimal yearCreditRpt = BigDecimal.ZERO;

  private BigDecimal endRpt = BigDecimal.ZERO;

  // 期初余额组成：期末余额 - （本年借方发生额 - 本年贷方发生额）= 期末余额 - 本年发生额 = 期初余额
  private BigDecimal yearBeginQty = null;

  private BigDecimal yearBeginFor = null;

  private BigDecimal yearBeginLocal = null;

  private BigDecimal yearBeginRpt = null;

  private String accountDc = "0";

  /**
   * Starts at Integer.MAX_VALUE until an account level is set.
   */
  private int accountLevel = Integer.MAX_VALUE;

  private boolean detailOrg = false;
  // 是否核算维度合计行
  private boolean detailSumRow = false;

  private boolean leafAcctRow = false;

  private boolean link = true;

  private boolean detailRow = false;

  /**
   * Read by QtyResultField; when false, quantity columns output zero.
   */
  private boolean shouldShowQty = true;

  /**
   * Rows built with the plain constructor keep rowId 0; this factory takes the id from
   * context.nextRowId.
   */
  public static BalanceRow create(AccBalQueryContext context) {
    BalanceRow newRow = new BalanceRow();
    newRow.setRowId(context.nextRowId());
    return newRow;
  }

  public BalSumGroup getBalSumGroup() {
    return balSumGroup;
  }

  public void setBalSumGroup(BalSumGroup balSumGroup) {
    this.balSumGroup = balSumGroup;
  }

  public BalDetailGroup getBalDetailGroup() {
    return balDetailGroup;
  }

  public void setBalDetailGroup(BalDetailGroup balDetailGroup) {
    this.balDetailGroup = balDetailGroup;
  }

  /**
   * These getters delegate to the group objects and are marked JsonIgnore, so the JSON from
   * toString leaves them out.
   */
  @JsonIgnore
  @Override
  public long getOrgId() {
    return balSumGroup.getOrgId();
  }

  @JsonIgnore
  @Override
  public long getAccountMid() {
    return balSumGroup.getAccountId();
  }

  @JsonIgnore
  @Override
  public long getCurrencyId() {
    return balSumGroup.getCurrencyId();
  }

  @JsonIgnore
  @Override
  public long getMeasureUnit() {
    return balDetailGroup.getMeasureUnit();
  }

  @JsonIgnore
  @Override
  public long getAssgrpId() {
    return balDetailGroup.getAssgrpId();
  }

  @JsonIgnore
  @Override
  public long[] getComAssistIds() {
    return balDetailGroup.getComAssistIds();
  }

  @Override
  public BigDecimal getBeginQty() {
    return beginQty;
  }

  /**
   * Each add replaces the field with a new BigDecimal sum; a null argument throws from
   * BigDecimal.add.
   */
  public void addBeginQty(BigDecimal beginQty) {
    this.beginQty = this.beginQty.add(beginQty);
  }

  @Override
  public BigDecimal getBeginFor() {
    return beginFor;
  }

  public void addBeginFor(BigDecimal beginFor) {
    this.beginFor = this.beginFor.add(beginFor);
  }

  @Override
  public BigDecimal getBeginLocal() {
    return beginLocal;
  }

  public void addBeginLocal(BigDecimal beginLocal) {
    this.beginLocal = this.beginLocal.add(beginLocal);
  }

  @Override
  public BigDecimal getDebitQty() {
    return debitQty;
  }

  public void addDebitQty(BigDecimal debitQty) {
    this.debitQty = this.debitQty.add(debitQty);
  }

  @Override
  public BigDecimal getDebitFor() {
    return debitFor;
  }

  public void addDebitFor(BigDecimal debitFor) {
    this.debitFor = this.debitFor.add(debitFor);
  }

  @Override
  public BigDecimal getDebitLocal() {
    return debitLocal;
  }

  public void addDebitLocal(BigDecimal debitLocal) {
    this.debitLocal = this.debitLocal.add(debitLocal);
  }

  @Override
  public BigDecimal getCreditQty() {
    return creditQty;
  }

  public void addCreditQty(BigDecimal creditQty) {
    this.creditQty = this.creditQty.add(creditQty);
  }

  @Override
  public BigDecimal getCreditFor() {
    return creditFor;
  }

  public void addCreditFor(BigDecimal creditFor) {
    this.creditFor = this.creditFor.add(creditFor);
  }

  @Override
  public BigDecimal getCreditLocal() {
    return creditLocal;
  }

  public void addCreditLocal(BigDecimal creditLocal) {
    this.creditLocal = this.creditLocal.add(creditLocal);
  }

  @Override
  public BigDecimal getEndQty() {
    return endQty;
  }

  public void addEndQty(BigDecimal endQty) {
    this.endQty = this.endQty.add(endQty);
  }

  @Override
  public BigDecimal getEndFor() {
    return endFor;
  }

  public void addEndFor(BigDecimal endFor) {
    this.endFor = this.endFor.add(endFor);
  }

  @Override
  public BigDecimal getEndLocal() {
    return endLocal;
  }

  public void addEndLocal(BigDecimal endLocal) {
    this.endLocal = this.endLocal.add(endLocal);
  }

  @Override
  public BigDecimal getYearDebitQty() {
    return yearDebitQty;
  }

  public void addYearDebitQty(BigDecimal yearDebitQty) {
    this.yearDebitQty = this.yearDebitQty.add(yearDebitQty);
  }

  @Override
  public BigDecimal getYearDebitFor() {
    return yearDebitFor;
  }

  public void addYearDebitFor(BigDecimal yearDebitFor) {
    this.yearDebitFor = this.yearDebitFor.add(yearDebitFor);
  }

  @Override
  public BigDecimal getYearDebitLocal() {
    return yearDebitLocal;
  }

  public void addYearDebitLocal(BigDecimal yearDebitLocal) {
    this.yearDebitLocal = this.yearDebitLocal.add(yearDebitLocal);
  }

  @Override
  public BigDecimal getYearCreditQty() {
    return yearCreditQty;
  }

  public void addYearCreditQty(BigDecimal yearCreditQty) {
    this.yearCreditQty = this.yearCreditQty.add(yearCreditQty);
  }

  @Override
  public BigDecimal getYearCreditFor() {
    return yearCreditFor;
  }

  public void addYearCreditFor(BigDecimal yearCreditFor) {
    this.yearCreditFor = this.yearCreditFor.add(yearCreditFor);
  }

  @Override
  public BigDecimal getYearCreditLocal() {
    return yearCreditLocal;
  }

  public void addYearCreditLocal(BigDecimal yearCreditLocal) {
    this.yearCreditLocal = this.yearCreditLocal.add(yearCreditLocal);
  }

  @Override
  public String toString() {
    // Builds the text with GLUtil.toJsonStr rather than listing the fields by hand.
    return GLUtil.toJsonStr(this);
  }

  public String getOrgLongNum() {
    return orgLongNum;
  }

  public void setOrgLongNum(String orgLongNum) {
    this.orgLongNum = orgLongNum;
  }

  public String getAcctLongNum() {
    return acctLongNum;
  }

  public void setAcctLongNum(String acctLongNum) {
    this.acctLongNum = acctLongNum;
  }

  public String getAcctNum() {
    return acctNum;
  }

  public void setAcctNum(String acctNum) {
    this.acctNum = acctNum;
  }

  public int getRowId() {
    return rowId;
  }

  public void setRowId(int rowId) {
    this.rowId = rowId;
  }

  public int getPid() {
    return pid;
  }

  public void setPid(int pid) {
    this.pid = pid;
  }

  public boolean isSumRow() {
    return sumRow;
  }

  public void setSumRow(boolean sumRow) {
    this.sumRow = sumRow;
  }


  public boolean isDetailOrg() {
    return detailOrg;
  }

  public void setDetailOrg(boolean detailOrg) {
    this.detailOrg = detailOrg;
  }

  public boolean isDetailSumRow() {
    return detailSumRow;
  }

  public void setDetailSumRow(boolean detailSumRow) {
    this.detailSumRow = detailSumRow;
  }


  public boolean isLeafAcctRow() {
    return leafAcctRow;
  }

  public void setLeafAcctRow(boolean leafAcctRow) {
    this.leafAcctRow = leafAcctRow;
  }

  /**
   * End minus net year movement. End 100, year debit 30 and year credit 10 give 100 - (30 - 10) =
   * 80.
   */
  public BigDecimal getYearBeginQty() {
    if (yearBeginQty == null) {
      yearBeginQty = getEndQty().subtract(getYearDebitQty().subtract(getYearCreditQty()));
    }
    return yearBeginQty;
  }

  /**
   * Same derivation as the quantity version, using the foreign amounts.
   */
  public BigDecimal getYearBeginFor() {
    if (yearBeginFor == null) {
      yearBeginFor = getEndFor().subtract(getYearDebitFor().subtract(getYearCreditFor()));
    }
    return yearBeginFor;
  }

  /**
   * Same derivation, using the local amounts.
   */
  public BigDecimal getYearBeginLocal() {
    if (yearBeginLocal == null) {
      yearBeginLocal = getEndLocal().subtract(getYearDebitLocal().subtract(getYearCreditLocal()));
    }
    return yearBeginLocal;
  }

  /**
   * Uses the report amounts, so any setXxxRpt or addXxxRpt calls must come before the first read.
   */
  public BigDecimal getYearBeginRpt() {
    if (yearBeginRpt == null) {
      yearBeginRpt = getEndRpt().subtract(getYearDebitRpt().subtract(getYearCreditRpt()));
    }
    return yearBeginRpt;
  }

  public String getAccountDc() {
    return accountDc;
  }

  public void setAccountDc(String accountDc) {
    this.accountDc = accountDc;
  }

  public RowType getRowType() {
    return rowType;
  }

  public void setRowType(RowType rowType) {
    this.rowType = rowType;
  }

  public BigDecimal getBeginRpt() {
    return beginRpt;
  }

  public void addBeginRpt(BigDecimal beginRpt) {
    this.beginRpt = this.beginRpt.add(beginRpt);
  }

  /**
   * For a direct rate, local is multiplied by the rate, e.g. 100 × 7.2 at precision 2 gives
   * 720.00. Otherwise local is divided, e.g. 100 ÷ 8 gives 12.50. Both round HALF_UP, and a zero
   * indirect rate throws ArithmeticException.
   */
  public void setBeginRpt(RateBean rate) {
    BigDecimal localB = getBeginLocal();
    // Replaces any earlier report amount instead of adding to it.
    this.beginRpt =
            rate.isDirect() ? localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) :
                    localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
  }

  public BigDecimal getDebitRpt() {
    return debitRpt;
  }

  public void addDebitRpt(BigDecimal debitRpt) {
    this.debitRpt = this.debitRpt.add(debitRpt);
  }

  /**
   * Same conversion as setBeginRpt, applied to the period debit local amount.
   */
  public void setDebitRpt(RateBean rate) {
    BigDecimal localB = getDebitLocal();
    this.debitRpt =
            rate.isDirect() ? localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) :
                    localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
  }

  public BigDecimal getCreditRpt() {
    return creditRpt;
  }

  public void addCreditRpt(BigDecimal creditRpt) {
    this.creditRpt = this.creditRpt.add(creditRpt);
  }

  /**
   * Same conversion, applied to the period credit local amount.
   */
  public void setCreditRpt(RateBean rate) {
    BigDecimal localB = getCreditLocal();
    this.creditRpt =
            rate.isDirect() ? localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) :
                    localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
  }

  public BigDecimal getYearDebitRpt() {
    return yearDebitRpt;
  }

  public void addYearDebitRpt(BigDecimal yearDebitRpt) {
    this.yearDebitRpt = this.yearDebitRpt.add(yearDebitRpt);
  }

  /**
   * Same conversion, applied to the year debit local amount.
   */
  public void setYearDebitRpt(RateBean rate) {
    BigDecimal localB = getYearDebitLocal();
    this.yearDebitRpt =
            rate.isDirect() ? localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) :
                    localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
  }

  public BigDecimal getYearCreditRpt() {
    return yearCreditRpt;
  }

  public void addYearCreditRpt(BigDecimal yearCreditRpt) {
    this.yearCreditRpt = this.yearCreditRpt.add(yearCreditRpt);
  }

  /**
   * Same conversion, applied to the year credit local amount.
   */
  public void setYearCreditRpt(RateBean rate) {
    BigDecimal localB = getYearCreditLocal();
    this.yearCreditRpt =
            rate.isDirect() ? localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) :
                    localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
  }

  public BigDecimal getEndRpt() {
    return endRpt;
  }

  public void addEndRpt(BigDecimal endRpt) {
    this.endRpt = this.endRpt.add(endRpt);
  }

  /**
   * Same conversion, applied to the end local amount; getYearBeginRpt later uses this value.
   */
  public void setEndRpt(RateBean rate) {
    BigDecimal localB = getEndLocal();
    this.endRpt =
            rate.isDirect() ? localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) :
                    localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
  }

  public int getAccountLevel() {
    return accountLevel;
  }

  public void setAccountLevel(int accountLevel) {
    this.accountLevel = accountLevel;
  }


  @Override
  public int getCount() {
    return count;
  }

  /**
   * Adds to the running count rather than replacing it.
   */
  public void addCount(int count) {
    this.count += count;
  }

  public int getOrgLevel() {
    return orgLevel;
  }

  public void setOrgLevel(int orgLevel) {
    this.orgLevel = orgLevel;
  }

  public boolean isLink() {
    return link;
  }

  public void setLink(boolean link) {
    this.link = link;
  }

  public long getLocalCurr() {
    return localCurr;
  }

  public void setLocalCurr(long localCurr) {
    this.localCurr = localCurr;
  }

  public boolean isDetailRow() {
    return detailRow;
  }

  public void setDetailRow(boolean detailRow) {
    this.detailRow = detailRow;
  }

  public boolean isShouldShowQty() {
    return shouldShowQty;
  }

  public void setShouldShowQty(boolean shouldShowQty) {
    this.shouldShowQty = shouldShowQty;
  }
}
