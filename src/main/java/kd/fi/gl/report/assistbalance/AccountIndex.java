/*
 * The accounts of an assist balance query by id, read from the rows of its account tree model
 * (IAccountTreeModel: id, master id, parent id, org, number, name, level, leaf flag, direction),
 * with the account of each master id and the parent relations of the roll-up tree.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.gl.util.BiTreeNode;

public class AccountIndex {

    /** The id of the roll-up tree's root, the parent of the top accounts. */
    public static final long ROOT_ID = -999L;

    private final Map<Long, AccountVO> accounts = new LinkedHashMap<>();
    private final Map<Long, Long> idByMasterId = new HashMap<>();

    public AccountIndex(List<Object[]> accountTreeData) {
        for (Object[] data : accountTreeData) {
            AccountVO account = new AccountVO(data);
            if (accounts.putIfAbsent(account.id, account) == null) {
                idByMasterId.put(account.masterId, account.id);
            }
        }
    }

    /** The account, or null when the query does not read it. */
    public AccountVO getAccountVO(long accountId) {
        return accounts.get(accountId);
    }

    /** The id of the master's account that the query reads, or null. */
    public Long getAccountId(long masterId) {
        return idByMasterId.get(masterId);
    }

    /** Each account under its parent, the top accounts under ROOT_ID. */
    public List<BiTreeNode.TreeNodeRelation<Long>> getTreeRelations() {
        List<BiTreeNode.TreeNodeRelation<Long>> relations = new ArrayList<>(accounts.size());
        for (AccountVO account : accounts.values()) {
            relations.add(new BiTreeNode.TreeNodeRelation<>(account.id,
                    accounts.containsKey(account.parentId) ? account.parentId : ROOT_ID));
        }
        return relations;
    }

    /** One account. */
    public static class AccountVO {

        private final long id;
        private final long masterId;
        private final long parentId;
        private final String number;
        private final String name;
        private final int level;
        private final boolean leaf;
        private final int dc;

        AccountVO(Object[] data) {
            id = (Long) data[0];
            masterId = (Long) data[1];
            parentId = data[2] == null ? 0L : (Long) data[2];
            number = (String) data[4];
            name = (String) data[5];
            level = (Integer) data[6];
            leaf = Boolean.TRUE.equals(data[7]);
            dc = (Integer) data[8];
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public int getLevel() {
            return level;
        }

        public boolean isLeaf() {
            return leaf;
        }

        /** 1 debit, -1 credit. */
        public int getDc() {
            return dc;
        }
    }
}
