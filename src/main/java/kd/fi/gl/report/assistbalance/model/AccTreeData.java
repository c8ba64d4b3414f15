/*
 * The balance rows of an account roll-up tree: per group key, one row per account node, both the
 * rows fed in and the parent rows the roll-up makes.
 */
package kd.fi.gl.report.assistbalance.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccTreeData {

    private final Map<TreeGroupKey, Map<Long, BalanceRow>> rows = new LinkedHashMap<>();

    /** Puts the node's row of the group; a second row of the same node is summed into the first. */
    public void feed(TreeGroupKey groupKey, long nodeId, BalanceRow balanceRow) {
        Map<Long, BalanceRow> group = rows.computeIfAbsent(groupKey, k -> new LinkedHashMap<>());
        BalanceRow row = group.get(nodeId);
        if (row == null) {
            group.put(nodeId, balanceRow);
        } else {
            row.merge(balanceRow, false);
        }
    }

    /** The node's row of the group, or null. */
    public BalanceRow get(TreeGroupKey groupKey, long nodeId) {
        Map<Long, BalanceRow> group = rows.get(groupKey);
        return group == null ? null : group.get(nodeId);
    }

    /** The group's rows by node, as they are now: rows fed later do not come in. */
    public Map<Long, BalanceRow> listAvailableNodes(TreeGroupKey groupKey) {
        Map<Long, BalanceRow> group = rows.get(groupKey);
        return group == null ? Collections.emptyMap() : new LinkedHashMap<>(group);
    }

    public List<TreeGroupKey> listKeys() {
        return new ArrayList<>(rows.keySet());
    }

    public Collection<BalanceRow> collect(TreeGroupKey groupKey) {
        Map<Long, BalanceRow> group = rows.get(groupKey);
        return group == null ? Collections.emptyList() : group.values();
    }

    public void clearAllKeyData() {
        rows.clear();
    }

    public void clearKeyData(TreeGroupKey key) {
        rows.remove(key);
    }
}
