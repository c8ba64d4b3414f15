/*
 * What an Account row of the assist balance report stands for: its assist values and account.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;

import kd.fi.gl.util.FastKey;

public class AssistSubtotalKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Counts the keys made, for the logs. */
    public static int INIT_COUNT = 0;

    private final FastKey key;

    public AssistSubtotalKey(AssistBalanceKey balanceKey) {
        INIT_COUNT++;
        key = new FastKey(balanceKey.getAssistValues().toArray(), balanceKey.getAccountId());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AssistSubtotalKey && key.equals(((AssistSubtotalKey) o).key);
    }

    @Override
    public String toString() {
        return "AssistSubtotalKey" + key;
    }
}
