/*
 * Chooses how an account balance query is split into batches and builds those batches. getStrategy
 * walks a fixed strategy list, skipping indexes disabled by a comma-separated config value, and
 * returns the first strategy whose enable accepts the query parameters. If none does, it falls
 * back to batching by first-level account. Each getBatches turns the account level tree, and in
 * one strategy the balance table itself, into AccBalBatchRow entries. These carry account numbers,
 * account master ids, org and currency ids, plus flags for empty, summary and last sub-batches.
 */
package kd.fi.gl.report.accbalance.v2.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;
import kd.fi.gl.report.accbalance.v2.AcctLevelTree;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.common.RptUtil;

public class AccBalBatchStrategyFactory {


    public static IAccBalBatchStrategy getStrategy(MulOrgQPRpt param) {
        // Indexes are positions in ALL_BATCH_STRATEGY; for "1,2" the account-and-org and
        // leaf-account strategies are never picked. An entry that is not an integer makes parseInt
        // throw.
        String disableStrategy = ReportConfiguration.ACCBAL_DISABLE_BATCH_STRATEGY.getString();
        Set<Integer> disableIndex = new HashSet<>(4);
        if (StringUtils.isNotEmpty(disableStrategy)) {
            Arrays.stream(disableStrategy.split(","))
                    .map(Integer::parseInt)
                    .forEach(disableIndex::add);
        }
        // Order matters because the first enabled strategy wins. The fallback is returned even if
        // its index was disabled or its own enable check fails.
        return IntStream.range(0, ALL_BATCH_STRATEGY.size())
                .filter(x -> !disableIndex.contains(x))
                .mapToObj(ALL_BATCH_STRATEGY::get)
                .filter(s -> s.enable(param))
                .findFirst()
                .orElse(BY_FIRST_LEVEL_ACCOUNT);
    }

    /**
     * 会计科目表里面都没有配置组织时，直接返回空结果。
     */
    public static IAccBalBatchStrategy getStrategy2(MulOrgQPRpt param) {
        // Finding any one account row assigned to the query's org is enough to use normal strategy
        // selection.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select top 1 fdataid from t_bd_account_u where fuseorgid = " + param.getPorg(), new Object[0]);
        try (DataSet ds = DB.queryDataSet("getStrategy2", DBRoute.of("gl"), sqlBuilder)) {
            if (ds.hasNext()) {
                return AccBalBatchStrategyFactory.getStrategy(param);
            }
        }
        return new IAccBalBatchStrategy() {
            @Override
            public List<AccBalBatchRow> getBatches(MulOrgQPRpt param) {
                return new ArrayList<>();
            }

            @Override
            public boolean enable(MulOrgQPRpt param) {
                return true;
            }
        };
    }

    static final IAccBalBatchStrategy BY_SINGLETON_BATCH = new IAccBalBatchStrategy() {
        @Override
        public List<AccBalBatchRow> getBatches(MulOrgQPRpt param) {
            AccBalBatchRow batchRow = new AccBalBatchRow();
            // The single batch carries only the singleton flag, with no account numbers or ids
            // set.
            batchRow.setSingleBatchRow(true);
            return Collections.singletonList(batchRow);
        }

        /**
         * 都不展示组织以及核算维度，或者展示组织树时使用。
         */
        @Override
        public boolean enable(MulOrgQPRpt param) {
            return (!param.isShowOrg() && !param.isShowAssist()) || param.isShowOrgTree();
        }
    };

    static final IAccBalBatchStrategy BY_LEAF_ACCOUNT = new IAccBalBatchStrategy() {
        @Override
        public List<AccBalBatchRow> getBatches(MulOrgQPRpt param) {
            QFilter extFilter = RptUtil.filterAccbalAccount(param.getFilterInfo());
            // Each leaf account long number maps to its master ids. A leaf with no ids still gets
            // a batch, flagged as having no data, rather than being dropped.
            Map<String, List<Long>> num2Mid = AcctLevelTree.create(param, extFilter)
                    .getLeafLongNum2Mid();
            List<AccBalBatchRow> res = new ArrayList<>();
            num2Mid.forEach((num, mids) -> {
                AccBalBatchRow batch = new AccBalBatchRow();
                batch.setAcctNums(Collections.singletonList(num));
                if (mids.isEmpty()) {
                    batch.setNoDataBatch(true);
                } else {
                    batch.setAcctMids(mids);
                }
                res.add(batch);
            });
            return res;
        }

        /**
         * 展示叶子科目、不展示核算维度，且组织数超过10个时使用。
         */
        @Override
        public boolean enable(MulOrgQPRpt param) {
            return param.isShowLeafAccount() && !param.isShowAssist()
                    && param.getFilteredChildOrg().size() > 10;
        }
    };

    static final IAccBalBatchStrategy BY_FIRST_LEVEL_ACCOUNT = new IAccBalBatchStrategy() {
        @Override
        public List<AccBalBatchRow> getBatches(MulOrgQPRpt param) {
            QFilter extFilter = RptUtil.filterAccbalAccount(param.getFilterInfo());
            // Same shape as the leaf strategy, but with one batch per first-level account; its set
            // of child master ids is copied into a list.
            Map<String, Set<Long>> firstLevelNum2ChildrenMid =
                    AcctLevelTree.create(param, extFilter).getFirstLevelNum2ChildrenMid();

            List<AccBalBatchRow> res = new ArrayList<>();
            firstLevelNum2ChildrenMid.forEach((num, mid) -> {
                AccBalBatchRow batch = new AccBalBatchRow();
                batch.setAcctNums(Collections.singletonList(num));
                if (mid.isEmpty()) {
                    batch.setNoDataBatch(true);
                } else {
                    batch.setAcctMids(new ArrayList<>(mid));
                }
                res.add(batch);
            });
            return res;
        }

        /**
         * 展示组织、不展示叶子科目，并且不展示核算维度时使用。
         */
        @Override
        public boolean enable(MulOrgQPRpt param) {
            return param.isShowOrg()
                    && !param.isShowLeafAccount()
                    && !param.isShowAssist();
        }
    };

    static final IAccBalBatchStrategy BY_ACCOUNT_AND_ORG = new IAccBalBatchStrategy() {
        @Override
        public List<AccBalBatchRow> getBatches(MulOrgQPRpt param) {
            QFilter extFilter = RptUtil.filterAccbalAccount(param.getFilterInfo());
            AcctLevelTree acctLevelTree = AcctLevelTree.create(param, extFilter);
            // Produces a summary batch for each first-level account, followed by one detail batch
            // per distinct org, account and currency found in the balance table for that account's
            // master ids.
            Map<String, Set<Long>> num2Mids = acctLevelTree.getFirstLevelNum2ChildrenMid();
            List<AccBalBatchRow> res = new ArrayList<>(64);

            Map<Long, Set<BalSumGroup>> acct2Grp = new HashMap<>(128);
            try (DataSet sumGrpDs = getSumGrpDs(param, acctLevelTree)) {
                // Groups the distinct balance combinations by account id so each first-level account
                // can look up the combinations for its own master ids.
                sumGrpDs.forEach(sumGrp -> {
                    Long acct = sumGrp.getLong("account");
                    Set<BalSumGroup> grps = acct2Grp.computeIfAbsent(acct, x -> new HashSet<>());
                    grps.add(new BalSumGroup(sumGrp.getLong("org"), acct, sumGrp.getLong("currency")));
                });
            }
            int batchLimit = ReportConfiguration.ACCBAL_BATCHES_LIMIT.getInt();

            num2Mids.forEach((num, mids) -> {
                // The check runs only before a first-level account starts, so its detail rows can
                // push the list past batchLimit. Once the limit is reached, later first-level
                // accounts get no batch at all.
                if (res.size() < batchLimit) {
                    AccBalBatchRow batchRow = new AccBalBatchRow();
                    batchRow.setSummaryBatch(true);
                    batchRow.setAcctMids(new ArrayList<>(mids));
                    batchRow.setAcctNums(Collections.singletonList(num));
                    res.add(batchRow);

                    boolean hasData = false;
                    for (Long mid : mids) {
                        // Detail batches are narrowed to a single org, currency and account id,
                        // but keep the first-level number of their summary batch.
                        Set<BalSumGroup> grps = acct2Grp.getOrDefault(mid, new HashSet<>());
                        for (BalSumGroup grp : grps) {
                            AccBalBatchRow detailRow = new AccBalBatchRow();
                            detailRow.setSummaryBatch(false);
                            detailRow.setOrgIds(Collections.singletonList(grp.getOrgId()));
                            detailRow.setCurrencyIds(Collections.singletonList(grp.getCurrencyId()));
                            detailRow.setAcctMids(Collections.singletonList(grp.getAccountId()));
                            detailRow.setAcctNums(Collections.singletonList(num));
                            res.add(detailRow);
                        }
                        hasData = hasData || !grps.isEmpty();
                    }
                    // Example: first-level 1001 has child ids 11 and 12, and combinations exist
                    // only for 12, in two orgs. This gives a summary batch and two detail batches;
                    // the second detail batch is flagged last, and the summary is marked as having
                    // data.
                    if (hasData) {
                        res.get(res.size() - 1).setLastSubBatch(true);
                    }
                    batchRow.setNoDataBatch(!hasData);
                }
            });

            // 所有批次都支持子批次
            res.forEach(row -> row.setEnableSubBatch(true));
            return res;
        }

        private DataSet getSumGrpDs(MulOrgQPRpt param, AcctLevelTree acctLevelTree) {
            List<Long> leafAcctMids = new ArrayList<>();
            // When the tree selects all numbers, the leaf id list stays empty and is passed that
            // way to the base filters.
            if (!acctLevelTree.isSelectAllNum()) {
                acctLevelTree.getLeafLongNum2Mid().values().forEach(leafAcctMids::addAll);
            }
            StateChart stateChart = new StateChart(param);
            // Sort fields come from AccBalQueryUtil for the state chart. account is added to the
            // select list because the grouping reads it by that name.
            List<String> orderFields = AccBalQueryUtil.getSumFieldsOrderBys(stateChart, "accountmid.number");
            List<String> selectFields = new ArrayList<>(orderFields);
            selectFields.add("account");
            List<QFilter> baseFilters = AccBalQueryUtil.getBalBaseFilters(param, param.getAllEntityOrgSet(), leafAcctMids);
            int batchLimit = ReportConfiguration.ACCBAL_BATCHES_LIMIT.getInt();

            ORM orm = ORM.create();
            orm.setDataEntityType("gl_acctbalance", AccBalQueryUtil.getBalEntity("gl_acctbalance"));
            // batchLimit is passed as the row limit of this distinct query, so balance
            // combinations beyond it produce no detail batch.
            DataSet sumGrpDs = orm.queryDataSet("AccBalBatchStrategyFactory",
                    "gl_acctbalance",
                    String.join(",", selectFields),
                    baseFilters.toArray(new QFilter[0]),
                    String.join(",", orderFields),
                    batchLimit,
                    WithDistinctable.get());

            // When currency is not among the selected fields, a constant 0 column is added so the
            // grouping can always read currency.
            if (sumGrpDs.getRowMeta().getFieldIndex("currency", false) == -1) {
                sumGrpDs = sumGrpDs.addField("0", "currency");
            }
            return sumGrpDs;
        }

        /**
         * 展示核算维度和组织，且无需按明细汇总时使用。
         */
        @Override
        public boolean enable(MulOrgQPRpt param) {
            return param.isShowAssist() && param.isShowOrg()
                    && !AccBalQueryUtil.needCollectWithDetail(param);
        }
    };

    /**
     * Position in this list is the index used by the disable setting: 0 is singleton, 1 is account
     * and org, 2 is leaf account, and 3 is first-level account.
     */
    final static List<IAccBalBatchStrategy> ALL_BATCH_STRATEGY = Arrays.asList(
            BY_SINGLETON_BATCH, BY_ACCOUNT_AND_ORG, BY_LEAF_ACCOUNT, BY_FIRST_LEVEL_ACCOUNT);

}
