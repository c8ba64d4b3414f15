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

    public AccBalOutPutIndex(AccBalReportQuery reportQuery) {
        super(reportQuery.getRowMeta());
        this.types = reportQuery.getTypes();
        this.groupIndexes = Arrays.stream(reportQuery.getGroupByFields()).mapToInt(this::getFieldIndex).toArray();
    }

    /** The amount types, comma separated. */
    public String getTypes() {
        return types;
    }

    public int[] getGroupIndexes() {
        return groupIndexes;
    }

    public int getPeriodIndex() {
        return getFieldIndex("period");
    }

    public int getCountIndex() {
        return getFieldIndex("count");
    }

    public int[] getYearBDebitIndexes() {
        return indexes("yearbdebit");
    }

    public int[] getBeginDebitIndexes() {
        return indexes("begindebit");
    }

    public int[] getBeginCreditIndexes() {
        return indexes("begincredit");
    }

    public int[] getDebitIndexes() {
        return indexes("debit");
    }

    public int[] getCreditIndexes() {
        return indexes("credit");
    }

    public int[] getYearDebitIndexes() {
        return indexes("yeardebit");
    }

    public int[] getYearCreditIndexes() {
        return indexes("yearcredit");
    }

    public int[] getEndDebitIndexes() {
        return indexes("enddebit");
    }

    public int[] getEndCreditIndexes() {
        return indexes("endcredit");
    }

    /** Report-currency column to its local column; empty when the report currency is not shown. */
    public Map<Integer, Integer> getRptLocalIndexMap() {
        Map<Integer, Integer> map = new HashMap<>();
        for (String name : rowMeta.getFieldNames()) {
            if (name.endsWith("rpt") && getFieldIndex(name.substring(0, name.length() - 3) + "local") >= 0) {
                map.put(getFieldIndex(name), getFieldIndex(name.substring(0, name.length() - 3) + "local"));
            }
        }
        return map;
    }

    private int[] indexes(String prefix) {
        return Arrays.stream(types.split(",")).mapToInt(type -> getFieldIndex(prefix + type)).toArray();
    }
}
