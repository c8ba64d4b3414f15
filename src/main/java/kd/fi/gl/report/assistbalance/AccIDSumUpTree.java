/*
 * Rolls child account balances up into their parent accounts over a tree keyed by account ID. The
 * constructor builds the tree from parent-child relations and indexes each node by ID together
 * with its depth below the root. Callers feed rows through accept, run sumUpEnhance for one group
 * key or sumUpAll for every key, then read rows with collect or collectAll. All these calls share
 * one AccTreeData, whose rows persist until clearKeyData or clearAllKeyData.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.report.assistbalance.model.AccTreeData;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.TreeGroupKey;

/**
 *
 *  该类用于归集子科目余额到母科目
 *  科目ID本身作为树节点唯一标识
 *
 */
public class AccIDSumUpTree {

    /**
     * Counts trees constructed; shared by all instances and never reset here.
     */
    public static int INIT_COUNT = 0;

    private static final Log LOG = LogFactory.getLog(AccIDSumUpTree.class);

    private final BiTreeNode<Long, PlaceHolder> _rootNode;

    /**
     * Every node, root included, by its ID, so lookups by account ID avoid walking the tree.
     */
    private final Map<Long, BiTreeNode<Long, PlaceHolder>> _nodeIndex;

    /**
     * Depth of each node: the root is 0 and its direct children, the top-level accounts, are 1.
     */
    private final Map<Long, Integer> _nodeLevelIndex;

    /**
     * Holds rows per group key and node ID, both those fed in and the parent rows created during
     * roll-up.
     */
    private final AccTreeData accTreeData;

    /**
     * 根据树节点关系来初始化归集树
     *
     * @param nodeRelations 树节点关系
     */
    public AccIDSumUpTree(List<BiTreeNode.TreeNodeRelation<Long>> nodeRelations) {
        INIT_COUNT ++;
        _rootNode = BiTreeNode.quickBuildTree(nodeRelations, PlaceHolder.class);
        _nodeIndex = new HashMap<>(8);
        _nodeLevelIndex = new HashMap<>(8);
        _nodeLevelIndex.put(_rootNode.getId(), 0);
        _rootNode.preTravel(x -> {
            _nodeIndex.put(x.getId(), x);
            if(x != _rootNode) {
                long parentId = x.getParentId();
                // Relies on preTravel visiting each parent before its children, so the parent's
                // level is already stored; a child of a level-2 node gets 3.
                _nodeLevelIndex.put(x.getId(), _nodeLevelIndex.get(parentId) + 1);
            }
        });

        if (DebugTrace.enable()) {
            LOG.info("org account number tree:  {}", _rootNode.showFormatTree("\n"));
        }

        accTreeData = new AccTreeData();
    }


    public void accept(TreeGroupKey groupKey, BalanceRow balanceRow) {

        long accId = balanceRow.getBalanceKey().getAccountId();

        // An account absent from the relations passed to the constructor is rejected rather than
        // stored under an unknown node.
        if (null == _nodeIndex.get(accId)) {
            throw new KDBizException("failed to find accid ");
        }

        BiTreeNode<Long, PlaceHolder> targetNode = _nodeIndex.get(accId);

        accTreeData.feed(groupKey, targetNode.getId(), balanceRow);
    }

    public long getTopAccountId(long accountId) {
        BiTreeNode<Long, PlaceHolder> curAccNode = _nodeIndex.get(accountId);
        // Climbs parent links until the current node's parent has ID -999 and returns that node;
        // accountId must exist in the tree.
        while ( -999 != curAccNode.getParent().getId()) {
            curAccNode = curAccNode.getParent();
        }

        return curAccNode.getId();
    }

    public void sumUpEnhance(TreeGroupKey groupKey) {

        if (DebugTrace.enable()) {
            LOG.info("sumUp groupKey: " + groupKey.toString());
        }
        Map<Long, BalanceRow> nodeDataMap = accTreeData.listAvailableNodes(groupKey);
        if (DebugTrace.enable()) {
            LOG.info("sumUp groupKey: {} with balance data: {}", groupKey.toString(), nodeDataMap);
        }

        if (nodeDataMap.isEmpty()) {
            // 没有余额
            return;
        }

        // 有余额的科目都做汇总
        for (Map.Entry<Long, BalanceRow> entry : nodeDataMap.entrySet()) {
            long nodeId = entry.getKey();
            // curBalance stays fixed to the starting node's row for the whole climb, so each
            // ancestor receives this one amount once, not a running total of the path.
            BalanceRow curBalance = entry.getValue();
            if (DebugTrace.enable()) {
                LOG.info("sumUp groupKey: {} node Id: {}, cur Balance: {}", groupKey.toString(), nodeId, curBalance);
            }
            // 从当前科目开始 沿路归集
            BiTreeNode<Long, PlaceHolder> curNode = _nodeIndex.get(nodeId);
            // Stops below the root, so the root's direct children are the last nodes updated. For
            // a chain 1001 > 100101 > 10010101 with 50 fed on the last, the loop runs twice,
            // adding 50 to 100101 and then to 1001.
            while(curNode.getParent() != _rootNode) {
                BalanceRow parentData = accTreeData.get(groupKey, curNode.getParentId());
                if (DebugTrace.enable()) {
                    LOG.info("sumUp groupKey: {} parentData: {}", groupKey.toString(), parentData);
                }
                if (null == parentData) {
                    AssistBalanceKey sampleBalanceKey = curBalance.getBalanceKey();
                    long parentAccId = curNode.getParentId();

                    // 新建母科目的余额，公共辅助核算项值置为0
                    List<Long> comAssistList = new ArrayList<>(8);
                    // One zero per common assist value keeps the parent key's list the same length
                    // as the child's without carrying the child's values.
                    sampleBalanceKey.getComAssistVals().forEach(x -> comAssistList.add(0L));
                    AssistBalanceKey newBalanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(
                            sampleBalanceKey.getOrgId(),
                            parentAccId,
                            sampleBalanceKey.getMeasureUnitId(),
                            sampleBalanceKey.getCurrencyId(),
                            comAssistList,
                            sampleBalanceKey.getAssistValues());
                    // 母科目余额以当前科目金额的副本初始化
                    AssistBalanceAmountRow newAmountRow = null;
                    try {
                        // Cloned so later merges into the parent row leave the child's amount
                        // object untouched.
                        newAmountRow = curBalance.getAmount().clone();
                    } catch (CloneNotSupportedException e) {
                        throw new KDBizException("not support clone");
                    }

                    if (DebugTrace.enable()) {
                        LOG.info("sumUp groupKey: {} newAmountRow == curBalance.getAmount: {}", groupKey.toString(),
                                newAmountRow == curBalance.getAmount());
                    }

                    parentData = new BalanceRow(newBalanceKey, newAmountRow);

                    if (DebugTrace.enable()) {
                        LOG.info("sumUp groupKey: {} parentAccId: {}, parentData {}", groupKey.toString(), parentAccId, parentData);
                    }

                    // feed母科目余额
                    accTreeData.feed(groupKey, curNode.getParentId(), parentData);

                    if (DebugTrace.enable()) {
                        LOG.info("sumUp groupKey: {} actual parent data: {},", groupKey.toString(), accTreeData.get(groupKey, curNode.getParentId()));
                    }

                } else {
                    parentData.merge(curBalance, false);

                    if (DebugTrace.enable()) {
                        LOG.info("sumUp groupKey: {} after merge, parent data: {}", groupKey.toString(), accTreeData.get(groupKey, curNode.getParentId()));
                    }
                }

                // 继续向上汇总
                curNode = curNode.getParent();
            }
        }
    }

    public void sumUpAll() {

        // Each group key is rolled up on its own; rows of different groups never merge.
        for (TreeGroupKey groupKey : accTreeData.listKeys()) {
            if (DebugTrace.enable()) {
                LOG.info("listKeys: groupKey: {} - {}", groupKey, groupKey.toString());
            }
            sumUpEnhance(groupKey);
        }
    }

    public List<BalanceRow> collectAll() {
        return accTreeData.listKeys().stream()
                .flatMap(k -> accTreeData.collect(k).stream())
                .collect(Collectors.toList());
    }


    /**
     * 按分组键收集余额
     */
    public List<BalanceRow> collect(TreeGroupKey groupKey) {
        // Copied into a new ArrayList, so the caller gets its own list.
        return new ArrayList<>(accTreeData.collect(groupKey));
    }

    /**
     * 清空数据
     */
    public void clearAllKeyData() {
        accTreeData.clearAllKeyData();
    }

    /**
     * 清空当前分组键的数据
     */
    public void clearKeyData(TreeGroupKey key) {
        accTreeData.clearKeyData(key);
    }

    /**
     * 获取整个树的深度
     *
     */
    public int getTreeDeepth() {
        // Never empty because the root is always indexed, so a tree holding only the root returns
        // 0.
        return Collections.max(_nodeLevelIndex.values());
    }
}
