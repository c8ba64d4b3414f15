package kd.fi.gl.report.accbalance.v2.collect;

import java.util.List;

import kd.fi.gl.report.accbalance.v2.model.BalanceRow;

/**
 * The rows of one node of a summary tree, keyed by the node, the first being the row that sums
 * the others.
 */
public class BalanceRowList {

    private final String key;
    private final List<BalanceRow> rows;

    public BalanceRowList(String key, List<BalanceRow> rows) {
        this.key = key;
        this.rows = rows;
    }

    public String getKey() {
        return key;
    }

    public BalanceRow getSumData() {
        return rows.get(0);
    }

    public List<BalanceRow> getAllData() {
        return rows;
    }
}
