/*
 * Builds a sorted map from each leaf account long number to the master ids of the leaf accounts
 * that fall under it, for one account table and end period, and can also collect the ids of those
 * leaf accounts. The create methods turn the report filter into a long-number range (the selected
 * accounts, or the accounts with balances when unused rows are hidden) and pass it to the
 * constructor, which runs every query up front. When more than the parent org is involved, only
 * the parent org's leaf long numbers become keys, and the other orgs' leaves are attached to the
 * nearest key by trimming levels off their long number. The getters then read the finished state.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.business.service.rpt.ReportAccountServiceImpl;
import kd.fi.gl.business.service.rpt.RptVchAccountFilterServiceImpl;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.interfaces.service.rpt.IReportAccountService;
import kd.fi.gl.interfaces.service.rpt.RptVchAccountFilterService;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.collect.TreeNodeUtil;

public class AcctLevelTree {

    private static final Log logger = LogFactory.getLog(AcctLevelTree.class);
    private static final IReportAccountService accSvc = new ReportAccountServiceImpl();

    /**
     * TreeMap keyed by leaf long number, so iteration runs in string order; a list may be empty
     * when its key came only from the parent-org query or was emptied by the balance filter below.
     */
    private final Map<String, List<Long>> leafLongNum2Mid;
    private final Set<Long> leafIds;
    private final boolean selectAllNum;

    AcctLevelTree(Long pOrg, List<Long> entityOrgs, long acctTableId, long endPeriod,
                  Set<String> acctLongNumRange, QFilter extFilter, boolean initLeafIds) {
        // A null range means no account restriction; create passes null whenever it collected no
        // long numbers.
        this.selectAllNum = acctLongNumRange == null;
        leafLongNum2Mid = new TreeMap<>();
        leafIds = new HashSet<>();
        QFilter filter = new QFilter("isleaf", "=", true).and(extFilter);//科目树只关注末级科目

        // The single-entity case is only the list holding exactly pOrg; for example [pOrg, other]
        // or [other] both take the merge path.
        boolean isMultiEntity = entityOrgs.size() != 1 || !entityOrgs.get(0).equals(pOrg);
        if (isMultiEntity) {
            // pOrg为含有最全的跨组织科目,由于需要将其他组织的科目节点数据归并到pOrg科目节点上,这就需要知道哪些是pOrg的科目长编码
            try (DataSet pOrgDs = RptAccountServiceHelper.queryAccountData(Collections.singletonList(pOrg), acctTableId, endPeriod,
                    "longnumber", acctLongNumRange, filter)) {
                pOrgDs.forEach(r -> {
                    // Seeds the keys with empty lists so the merge loop below has parent-org targets
                    // to search for.
                    leafLongNum2Mid.computeIfAbsent(r.getString("longnumber"), x -> new ArrayList<>());
                });
            }
        }

        DataSet ds = null;
        // The org-free query is taken only when leaf ids are not wanted, because the id column is
        // read below only when initLeafIds is true.
        if (!initLeafIds &&
                entityOrgs.size() > ReportConfiguration.ACCBAL_LEVEL_TREE_NO_ORG_QUERY_SIZE.getInt()) {
            //多组织的时候，select id, masterid, longnumber个数太多容易慢,
            // 但如果使用orgLongNumber组织长标编码过滤,又会忽略调组织内部的科目
            //实际上levelTree只需要一份最全的最末级的科目,这里就干脆不拉组织过滤（这样拉取的科目也能减少)
            ds = accSvc.queryDistinctLongNumAndMId(acctTableId, endPeriod, acctLongNumRange, filter);
        } else {
            ds = RptAccountServiceHelper.queryAccountData(entityOrgs, acctTableId, endPeriod,
                    "id, masterid, longnumber", acctLongNumRange, filter);
        }
        try {
            ds.forEach(r -> {
                String longNum = r.getString("longnumber");
                Long mid = r.getLong("masterid");
                // Single entity: every row's own long number becomes a key, and rows sharing a long
                // number collect their master ids in one list.
                if (!isMultiEntity) { //没有需要归并到其他的核算组织
                    leafLongNum2Mid.computeIfAbsent(longNum, x -> new ArrayList<>()).add(mid);
                } else {
                    //需要将其他核算组织的末级科目归并到上一个核算组织的末级科目上,这里需要找到所属上级
                    //如1.0有:1,1_0,1_1,101,101_0核算组织,2.0存在需要归并的长编码为1_0102, 则其归并到2.0的末级节点1_0上
                    int level = TreeNodeUtil.getLongNumLevel(longNum, '_');
                    // Compares before it trims, so an exact key keeps its level; otherwise it shortens
                    // by one level until some prefix is a key, and it ends at level -1 when none
                    // matches.
                    while (!leafLongNum2Mid.containsKey(longNum) && level > -1) {
                        level--;//迭代递减
                        longNum = TreeNodeUtil.getSubLongNumByLevel(longNum, level, '_');
                    }
                    // Rows with no matching key are dropped from the map, and logged only when debug
                    // tracing is on.
                    if (level > -1) {
                        leafLongNum2Mid.get(longNum).add(mid);
                    } else if (DebugTrace.enable()) {//找不到可归并的末级科目
                        logger.warn("error long num with " + r.getString("longnumber"));
                    }
                }
                if (initLeafIds) {
                    // Ids are added for every row, whether its master id was merged, dropped or kept
                    // under its own key.
                    leafIds.add(r.getLong("id"));
                }
            });
        } finally {
            ds.close();
        }

        // Counts master ids over all keys, duplicates included, to decide whether balance
        // filtering is worth running.
        int mIdSize = leafLongNum2Mid.values().stream().mapToInt(List::size).sum();
        if (mIdSize > ReportConfiguration.REPORT_BALANCE_FILTER_MID_SIZE.getInt()) {
            // 当前科目期间内没有余额,则应该过滤掉
            RptVchAccountFilterService svc = new RptVchAccountFilterServiceImpl();
            Set<Long> allMIds = svc.filterAcctMIdsByBalance(entityOrgs, endPeriod, null);
            // Keeps only the master ids that have a balance; keys stay in the map even when their
            // list becomes empty.
            leafLongNum2Mid.values().forEach(mIds -> mIds.retainAll(allMIds));
        }
    }


    /**
     * No extra filter and no leaf ids.
     */
    public static AcctLevelTree create(MulOrgQPRpt param) {
        return create(param, null, false);
    }

    /**
     * Uses the extra filter and also collects leaf ids.
     */
    public static AcctLevelTree create(MulOrgQPRpt param, QFilter extFilter) {
        return create(param, extFilter, true);
    }

    public static AcctLevelTree create(MulOrgQPRpt param, QFilter extFilter, boolean initLeafIds) {
        DynamicObjectCollection acctDos = param.getFilterInfo().getDynamicObjectCollection("account");
        Set<String> selectedAcctNums = new HashSet<>();
        if (acctDos != null) {
            acctDos.forEach(dyo -> {
                selectedAcctNums.add(dyo.getString("longnumber"));
            });
        } else if (param.isHideUnused()) { //没有设置科目过滤,但设置了隐藏无发生无余额
            // Collects the account long numbers of balance rows that match the base balance
            // filters; the set removes duplicates.
            List<QFilter> balFilters = AccBalQueryUtil.getBalBaseFilters(param, param.getAllEntityOrgSet(), null);
            try (DataSet balDs = QueryServiceHelper.queryDataSet("AcctLevelTree", "gl_acctbalance",
                    "account.longnumber longnumber", balFilters.toArray(new QFilter[0]), null)) {
                balDs.forEach(r -> selectedAcctNums.add(r.getString("longnumber")));
            }
        }
        // An empty set becomes null, so a balance query that returns nothing leaves the tree
        // unrestricted rather than empty.
        return new AcctLevelTree(param.getPorg(), param.getAllEntityOrgs(), param.getAccountTable(),
                param.getEndPeriod(), selectedAcctNums.isEmpty() ? null : selectedAcctNums, extFilter, initLeafIds);
    }

    /**
     * Groups master ids by the text before the first "_". For example, keys "1001_01" → [5] and
     * "1001_02" → [6, 5] give "1001" → {5, 6}. A key with no "_" is its own group.
     */
    public TreeMap<String, Set<Long>> getFirstLevelNum2ChildrenMid() {
        TreeMap<String, Set<Long>> res = new TreeMap<>(Comparator.comparing(x -> x));
        leafLongNum2Mid.forEach((detailLongNum, mid) -> {
            String firstLevelNum = detailLongNum;
            int endIndex = detailLongNum.indexOf("_");
            if (endIndex != -1) {
                firstLevelNum = detailLongNum.substring(0, endIndex);
            }
            Set<Long> mids = res.computeIfAbsent(firstLevelNum, x -> new HashSet<>());
            mids.addAll(mid);
        });
        return res;
    }

    /**
     * Returns the live map, so changes made by callers change this tree.
     */
    public Map<String, List<Long>> getLeafLongNum2Mid() {
        return leafLongNum2Mid;
    }


    /**
     * Stays empty unless the tree was built with initLeafIds.
     */
    public Set<Long> getLeafIds() {
        return leafIds;
    }


    public boolean isSelectAllNum() {
        return selectAllNum;
    }


}
