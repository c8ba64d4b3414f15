package kd.fi.gl.report.accbalance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.report.common.OutPutIndex;

/**
 * Positions of the fields of the account balance report's output row: its group fields, the period
 * and count, and each amount column (year-begin, begin, period, year-to-date and end, debit and
 * credit) for every amount type of the report (local, for, qty), in the order of getTypes, so that
 * the selectors can pair them with their own columns. Report-currency columns are filled from the
 * local ones (getRptLocalIndexMap).
 */
public class AccBalOutPutIndex extends OutPutIndex {

    private static final long serialVersionUID = 1L;

    private final String types;
    private final int[] groupIndexes;
    private final int periodIndex;
    private final int countIndex;
    private final int[] yearBDebitIndexes;
    private final int[] beginDebitIndexes;
    private final int[] beginCreditIndexes;
    private final int[] debitIndexes;
    private final int[] creditIndexes;
    private final int[] yearDebitIndexes;
    private final int[] yearCreditIndexes;
    private final int[] endDebitIndexes;
    private final int[] endCreditIndexes;
    private final Map<Integer, Integer> rptLocalIndexMap = new HashMap<>();

    /** The positions are worked out once here: the output functions read them for every row. */
    public AccBalOutPutIndex(AccBalReportQuery reportQuery) {
        super(reportQuery.getRowMeta());
        this.types = reportQuery.getTypes();
        this.groupIndexes = Arrays.stream(reportQuery.getGroupByFields()).mapToInt(this::getFieldIndex).toArray();
        this.periodIndex = getFieldIndex("period");
        this.countIndex = getFieldIndex("count");
        this.yearBDebitIndexes = indexes("yearbdebit");
        this.beginDebitIndexes = indexes("begindebit");
        this.beginCreditIndexes = indexes("begincredit");
        this.debitIndexes = indexes("debit");
        this.creditIndexes = indexes("credit");
        this.yearDebitIndexes = indexes("yeardebit");
        this.yearCreditIndexes = indexes("yearcredit");
        this.endDebitIndexes = indexes("enddebit");
        this.endCreditIndexes = indexes("endcredit");
        for (String name : rowMeta.getFieldNames()) {
            if (name.endsWith("rpt") && getFieldIndex(name.substring(0, name.length() - 3) + "local") >= 0) {
                rptLocalIndexMap.put(getFieldIndex(name), getFieldIndex(name.substring(0, name.length() - 3) + "local"));
            }
        }
    }

    /** The amount types, comma separated. */
    public String getTypes() {
        return types;
    }

    public int[] getGroupIndexes() {
        return groupIndexes;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int getCountIndex() {
        return countIndex;
    }

    public int[] getYearBDebitIndexes() {
        return yearBDebitIndexes;
    }

    public int[] getBeginDebitIndexes() {
        return beginDebitIndexes;
    }

    public int[] getBeginCreditIndexes() {
        return beginCreditIndexes;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int[] getYearDebitIndexes() {
        return yearDebitIndexes;
    }

    public int[] getYearCreditIndexes() {
        return yearCreditIndexes;
    }

    public int[] getEndDebitIndexes() {
        return endDebitIndexes;
    }

    public int[] getEndCreditIndexes() {
        return endCreditIndexes;
    }

    /** Report-currency column to its local column; empty when the report currency is not shown. */
    public Map<Integer, Integer> getRptLocalIndexMap() {
        return rptLocalIndexMap;
    }

    private int[] indexes(String prefix) {
        return Arrays.stream(types.split(",")).mapToInt(type -> getFieldIndex(prefix + type)).toArray();
    }
}
