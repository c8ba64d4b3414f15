package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;

/**
 * One balance of the account balance report (v2): its keys (org, account master id, currency,
 * measure unit, assist group, common assists), its amounts (opening, period debit and credit,
 * year-to-date debit and credit, closing; opening and closing as debit less credit) in quantity,
 * original and local currency, and its voucher count.
 */
public interface IBalanceRow {

    long getOrgId();

    long getAccountMid();

    long getCurrencyId();

    long getMeasureUnit();

    long getAssgrpId();

    long[] getComAssistIds();

    BigDecimal getBeginQty();

    BigDecimal getBeginFor();

    BigDecimal getBeginLocal();

    BigDecimal getDebitQty();

    BigDecimal getDebitFor();

    BigDecimal getDebitLocal();

    BigDecimal getCreditQty();

    BigDecimal getCreditFor();

    BigDecimal getCreditLocal();

    BigDecimal getYearDebitQty();

    BigDecimal getYearDebitFor();

    BigDecimal getYearDebitLocal();

    BigDecimal getYearCreditQty();

    BigDecimal getYearCreditFor();

    BigDecimal getYearCreditLocal();

    BigDecimal getEndQty();

    BigDecimal getEndFor();

    BigDecimal getEndLocal();

    int getCount();
}
