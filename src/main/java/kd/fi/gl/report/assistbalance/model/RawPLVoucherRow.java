/*
 * One voucher entry of a profit-and-loss carry-over, read by field position, and what the
 * assist balance report takes out of the figures of the queried range for it: its movement is
 * taken out of the opening balance when booked in the start period's year before the start, out
 * of the range's movement when booked within the range, and out of the closing balance and the
 * year-to-date movement when booked in the end period's year up to the end.
 */
package kd.fi.gl.report.assistbalance.model;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.fi.gl.enums.CurrencyType;

public class RawPLVoucherRow extends RawBalanceRow {

    public RawPLVoucherRow(Row row, List<String> fieldNames, List<Tuple<String, Integer>> assistFields,
            List<Tuple<String, Integer>> comAssistFields) {
        super(row, fieldNames, assistFields, comAssistFields);
    }

    /** The entry's quantity is one field (quantity), on the side of its direction (entrydc). */
    @Override
    protected boolean reads(CurrencyType type, boolean isShowOrigin, boolean isShowQty) {
        return type == CurrencyType.QUANTITY ? isShowQty && hasField("quantity")
                : super.reads(type, isShowOrigin, isShowQty);
    }

    /** Works out the entry's figures (to be taken out, see adaptForPLVoucher) for the range. */
    @Override
    public void preprocess(long startPeriod, long endPeriod, boolean isShowOrigin, boolean isShowQty) {
        boolean inStartYear = sameYear(period, startPeriod) && period < startPeriod;
        boolean inRange = startPeriod <= period && period <= endPeriod;
        boolean inEndYear = sameYear(period, endPeriod) && period <= endPeriod;
        boolean debitEntry = "1".equals(String.valueOf(value("entrydc")));
        for (CurrencyType type : CurrencyType.values()) {
            if (!reads(type, isShowOrigin, isShowQty)) {
                continue;
            }
            BigDecimal debit;
            BigDecimal credit;
            if (type == CurrencyType.QUANTITY) {
                debit = debitEntry ? amount("quantity") : BigDecimal.ZERO;
                credit = debitEntry ? BigDecimal.ZERO : amount("quantity");
            } else {
                debit = amount(field(DEBIT, type));
                credit = amount(field(CREDIT, type));
            }
            amounts[type.ordinal()] = movement(debit, credit, inStartYear, inRange, inEndYear, inEndYear);
        }
    }
}
