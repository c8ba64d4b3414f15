/*
 * What one balance row of the assist balance report is kept apart by: org, account, measure unit,
 * currency, common-assist values and assist values (null where the balance has no value of that
 * dimension). Equal keys are one instance within a query (retrievalFromCacheOrBuild).
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.List;

import kd.fi.gl.report.assistbalance.AssistBalanceContext;
import kd.fi.gl.util.FastKey;

public class AssistBalanceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Counts the keys made, for the logs. */
    public static int INIT_COUNT = 0;

    private final long orgId;
    private final long accountId;
    private final long measureUnitId;
    private final long currencyId;
    private final List<Long> comAssistVals;
    private final List<Object> assistValues;
    private final FastKey key;

    private AssistBalanceKey(FastKey key, long orgId, long accountId, long measureUnitId, long currencyId,
            List<Long> comAssistVals, List<Object> assistValues) {
        INIT_COUNT++;
        this.key = key;
        this.orgId = orgId;
        this.accountId = accountId;
        this.measureUnitId = measureUnitId;
        this.currencyId = currencyId;
        this.comAssistVals = comAssistVals;
        this.assistValues = assistValues;
    }

    /** The query's instance of the key with these parts, made on first use. */
    public static AssistBalanceKey retrievalFromCacheOrBuild(long orgId, long accountId, long measureUnitId,
            long currencyId, List<Long> comAssistVals, List<Object> assistValues) {
        FastKey key = new FastKey(orgId, accountId, measureUnitId, currencyId, comAssistVals.toArray(),
                assistValues.toArray());
        return AssistBalanceContext.get().getBalanceKeys().computeIfAbsent(key, k -> new AssistBalanceKey(k, orgId,
                accountId, measureUnitId, currencyId, comAssistVals, assistValues));
    }

    public long getOrgId() {
        return orgId;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getMeasureUnitId() {
        return measureUnitId;
    }

    /** The measure unit's name; empty for no unit. */
    public String getMeasureUnitName() {
        return AssistBalanceContext.get().getMeasureUnitName(measureUnitId);
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public List<Long> getComAssistVals() {
        return comAssistVals;
    }

    public List<Object> getAssistValues() {
        return assistValues;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AssistBalanceKey && key.equals(((AssistBalanceKey) o).key);
    }

    @Override
    public String toString() {
        return "AssistBalanceKey" + key;
    }
}
