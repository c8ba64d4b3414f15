package kd.fi.gl.report.accbalance.v2.model;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;

/**
 * The org, account (master id) and currency a balance row sums; 0 where the report does not keep
 * the key apart.
 */
public class BalSumGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final BalSumGroup EMPTY = new BalSumGroup(0L, 0L, 0L);

    private final long orgId;
    private final long accountId;
    private final long currencyId;

    public BalSumGroup(long orgId, long accountId, long currencyId) {
        this.orgId = orgId;
        this.accountId = accountId;
        this.currencyId = currencyId;
    }

    /** The group of the keys, one instance per query context. */
    public static BalSumGroup createGrp(AccBalQueryContext context, long orgId, long accountId, long currencyId) {
        BalSumGroup group = new BalSumGroup(orgId, accountId, currencyId);
        return context.getFromCache(group, () -> group);
    }

    public long getOrgId() {
        return orgId;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BalSumGroup)) {
            return false;
        }
        BalSumGroup other = (BalSumGroup) obj;
        return orgId == other.orgId && accountId == other.accountId && currencyId == other.currencyId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, accountId, currencyId);
    }
}
