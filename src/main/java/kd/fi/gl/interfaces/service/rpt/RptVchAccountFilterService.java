package kd.fi.gl.interfaces.service.rpt;

import java.util.Collection;
import java.util.Set;

/**
 * Narrows the accounts of the reports to those with data.
 */
public interface RptVchAccountFilterService {

    /**
     * The master ids of the accounts with a balance (gl_balance) of the orgs valid at the end
     * period, of the currencies (null: all).
     */
    Set<Long> filterAcctMIdsByBalance(Collection<Long> orgIds, long endPeriodId, Collection<Long> currencyIds);
}
