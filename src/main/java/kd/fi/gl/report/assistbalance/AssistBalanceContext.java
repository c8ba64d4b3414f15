/*
 * What the parts of one assist balance query share on its thread: whether currencies are kept
 * apart (all currencies), the accounts it reads, its balance keys, the names of measure units,
 * and, across the batches of an export, the combinations of assist values whose log and
 * profit-and-loss rows are already taken into the figures of an earlier batch.
 */
package kd.fi.gl.report.assistbalance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.util.FastKey;

public class AssistBalanceContext {

    private static final ThreadLocal<AssistBalanceContext> CONTEXT = ThreadLocal.withInitial(AssistBalanceContext::new);

    private boolean enableCurrencyGroup;
    private AccountIndex accountIndex;
    private final Map<FastKey, AssistBalanceKey> balanceKeys = new HashMap<>();
    private final Map<Long, String> measureUnitNames = new HashMap<>();
    private final Set<List<Object>> plDealedSubtotalKeys = new HashSet<>();

    public static AssistBalanceContext get() {
        return CONTEXT.get();
    }

    /** The account of the current query. */
    public static AccountIndex.AccountVO getAccountVOById(long accountId) {
        return get().accountIndex.getAccountVO(accountId);
    }

    /** Rows are kept apart per currency when all currencies are asked for. */
    public void setIsEnableCurrencyGroup(CurType curType) {
        enableCurrencyGroup = curType == CurType.ALL;
    }

    public boolean isEnableCurrencyGroup() {
        return enableCurrencyGroup;
    }

    public AccountIndex getAccountIndex() {
        return accountIndex;
    }

    /** Starts a query over these accounts: the keys and names kept by an earlier query are dropped. */
    public void startQuery(AccountIndex accountIndex) {
        this.accountIndex = accountIndex;
        balanceKeys.clear();
        measureUnitNames.clear();
    }

    /** The balance keys of the query, by their parts. */
    public Map<FastKey, AssistBalanceKey> getBalanceKeys() {
        return balanceKeys;
    }

    /** The name of the measure unit; empty for no unit. */
    public String getMeasureUnitName(long measureUnitId) {
        return measureUnitNames.computeIfAbsent(measureUnitId, id -> {
            DynamicObject unit = id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, "bd_measureunits");
            return unit == null ? "" : unit.getString("name");
        });
    }

    /** The combinations of assist values whose log and profit-and-loss rows earlier export batches took in. */
    public Set<List<Object>> getPlDealedSubtotalKeys() {
        return plDealedSubtotalKeys;
    }
}
