/*
 * The group in which account balances are rolled up to their parent accounts (AccIDSumUpTree):
 * every part of a balance key but the account.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;

import kd.fi.gl.util.FastKey;

public class TreeGroupKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Counts the keys made, for the logs. */
    public static int INIT_COUNT = 0;

    private final FastKey key;

    public TreeGroupKey(AssistBalanceKey balanceKey) {
        INIT_COUNT++;
        key = new FastKey(balanceKey.getOrgId(), balanceKey.getMeasureUnitId(), balanceKey.getCurrencyId(),
                balanceKey.getComAssistVals().toArray(), balanceKey.getAssistValues().toArray());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TreeGroupKey && key.equals(((TreeGroupKey) o).key);
    }

    @Override
    public String toString() {
        return "TreeGroupKey" + key;
    }
}
