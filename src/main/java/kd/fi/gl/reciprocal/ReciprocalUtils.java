package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.report.QueryParamRpt;

/**
 * Reciprocal schemes and the reciprocal initialisation state (gl_reciprocalinit) of accounts.
 * A reciprocal account is one with reciprocal check on (checkitementry.enaccheck) for some of its
 * assist dimensions; the accounts that share those dimensions make one scheme.
 */
public class ReciprocalUtils {

    private ReciprocalUtils() {
    }

    /** The schemes of the filter's first organisation, account table and currency. */
    public static List<ReciprocalScheme> loadRcpSchemes(FilterInfo filter) {
        QueryParamRpt param = new QueryParamRpt(filter);
        return loadRcpSchemes(param.getPorg(), param.getAccountTable(), null,
                Collections.singletonList(param.getCurrency()));
    }

    /**
     * The schemes of the organisation's reciprocal accounts of the table, limited to the accounts
     * given by master id (null: every account), for the currencies (0: every currency).
     */
    public static List<ReciprocalScheme> loadRcpSchemes(long orgId, long accountTableId, List<Long> accounts,
            List<Long> currencies) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("checkitementry.enaccheck", "=", true));
        if (accounts != null) {
            filters.add(new QFilter("masterid", "in", accounts));
        }
        Map<Long, Set<String>> accountFlexFields = new TreeMap<>();
        try (DataSet rows = AccountUtils.queryAccountDataSet(orgId, accountTableId,
                "masterid, checkitementry.asstactitem.flexfield flexfield", filters)) {
            for (Row row : rows) {
                accountFlexFields.computeIfAbsent(row.getLong("masterid"), k -> new TreeSet<>())
                        .add(row.getString("flexfield"));
            }
        }
        Map<Set<String>, Set<Long>> schemeAccounts = new LinkedHashMap<>();
        accountFlexFields.forEach((account, flexFields) ->
                schemeAccounts.computeIfAbsent(flexFields, k -> new LinkedHashSet<>()).add(account));
        List<ReciprocalScheme> schemes = new ArrayList<>(schemeAccounts.size());
        schemeAccounts.forEach((flexFields, accountIds) ->
                schemes.add(new ReciprocalScheme(accountIds, new ArrayList<>(flexFields), currencies)));
        return schemes;
    }

    /** The organisations among orgIds that ended the reciprocal initialisation of one of the accounts in the book type. */
    public static Set<Long> queryEndInitOrgs(Set<Long> orgIds, long bookType, Set<Long> accounts) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject init : QueryServiceHelper.query("gl_reciprocalinit", "org", new QFilter[]{
                new QFilter("org", "in", orgIds), new QFilter("booktype", "=", bookType),
                new QFilter("account", "in", accounts), new QFilter("isendinit", "=", true)})) {
            orgs.add(init.getLong("org"));
        }
        return orgs;
    }
}
