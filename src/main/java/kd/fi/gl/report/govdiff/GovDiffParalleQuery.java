/*
 * Builds the dataset for the government budget difference report by querying balances in org-based
 * shards and feeding every shard into one GovDiffCollector. execute runs three passes in a fixed
 * order: budget account balances for account types A and B, tagged with their account type;
 * difference item balances from gl_govdiffbal and its log; then profit-and-loss account balances
 * for type 4. Each query unions a main table with log rows whose calculated flag is 0, aliasing
 * the log columns so both sides line up. A failing shard is recorded in the collector's error map
 * and does not stop later shards. After all passes, any recorded error aborts with a business
 * exception; otherwise the collector's combined result is returned.
 */
package kd.fi.gl.report.govdiff;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.BalanceEntityAdapter;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.govdiff.fun.DiffItemBalanceFunction;
import kd.fi.gl.report.govdiff.fun.DiffItemFunction;
import kd.fi.gl.report.govdiff.fun.ProfitLossBalanceFunction;
import kd.fi.gl.util.GLUtil;

/**
 * Description: 政府预算差异报表查询类，按组织分片查询
 */
public class GovDiffParalleQuery {
    private static final Log LOGGER = LogFactory.getLog(GovDiffParalleQuery.class);
    /**
     * Passed to QueryParamRpt.splitQFilter as the split setting for the org filter. It falls back
     * to 5 when the bill parameter gives no value.
     */
    private static final int PARALLELISM = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.accbalance.org.splitsize", 5);
    private final GovDiffQueryParam queryParam;

    public GovDiffParalleQuery(GovDiffQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * 按组织分片查询预算类科目余额、差异项余额及损益类科目余额，并汇总为报表数据
     */
    public DataSet execute() {
        //生成差异项查询条件
        List<QFilter> filters = getQFilters();
        //过滤条件按组织分片，用于查询gl_govdiffbal、gl_govdiffbal_log
        List<QFilter[]> subFilters = QueryParamRpt.splitQFilter(filters.toArray(new QFilter[0]), "org", PARALLELISM);
        //余额查询条件按组织分片，用于查询科目余额表、gl_balance_log
        List<QFilter[]> balanceFilters = QueryParamRpt.splitQFilter(getBalanceFilter(), "org", PARALLELISM);

        //查询结果的表结构
        RowMeta outPutDiffItemRowMeta = getOutPutDiffItemRowMeta();
        RowMeta outPutAccountRowMeta = getOutPutAccountRowMeta();
        GovDiffCollectorParam collectorParam = new GovDiffCollectorParam(queryParam, outPutDiffItemRowMeta, outPutAccountRowMeta);
        GovDiffCollector collector = new GovDiffCollector(collectorParam);

        // Fetched once and closed in the finally block. Each read goes through a copy, so the same
        // set can serve the id filter and the join for every shard.
        DataSet budgetAccounts = queryAccountsByAccountType(Arrays.asList("A", "B"));
        try {
            //查询预算类科目余额
            for (QFilter[] balFilter : balanceFilters) {
                List<QFilter> acctQFilter = Lists.newArrayList(balFilter);
                // Every shard gets the same master id set. It narrows the balance query to budget
                // accounts before the join.
                Set<Long> masterAccountIds = extractMasterAccountIds(budgetAccounts.copy());
                acctQFilter.add(new QFilter("account", "in", masterAccountIds.toArray()));

                try (DataSet balSet = getAccBalance(acctQFilter.toArray(new QFilter[0]))) {
                    // An inner join of the balance account against the account master id attaches
                    // accounttype to each row. Balance rows whose account matches no master id in
                    // the set are dropped.
                    DataSet balWithAcctType = balSet.join(budgetAccounts.copy(), JoinType.INNER)
                            .on("account", "masterid").select(balSet.getRowMeta().getFieldNames(),
                                    new String[]{"accounttype"}).finish();
                    collector.putData(balWithAcctType, new DiffItemBalanceFunction(
                            collectorParam, balWithAcctType.getRowMeta(), outPutAccountRowMeta));
                } catch (Exception ex) {
                    LOGGER.error(ex);
                    // The exception is logged and stored under the current thread's name instead
                    // of being rethrown, so the remaining shards still run. A later failure on the
                    // same thread replaces the earlier entry.
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(ex));
                }
            }
        } finally {
            budgetAccounts.close();
        }

        //查询差异项余额
        for (QFilter[] balFilter : subFilters) {
            // These shards come from getQFilters rather than the balance filter, so the endperiod
            // values are taken from PeriodUtil.getPeriodIds.
            try (DataSet diffDs = getDiffSumData(balFilter)) {
                collector.putData(diffDs, new DiffItemFunction(
                        collectorParam, diffDs.getRowMeta(), outPutDiffItemRowMeta));
            } catch (Exception ex) {
                LOGGER.error(ex);
                collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(ex));
            }
        }

        //筛查损益类的科目，查询其发生额
        DataSet profitLossAccounts = queryAccountsByAccountType(Collections.singletonList("4"));
        try {
            //查询损益类科目余额
            for (QFilter[] balFilter : balanceFilters) {
                // This pass reuses the balance shards and the same master-id filtering as the
                // budget pass.
                List<QFilter> acctQFilter = Lists.newArrayList(balFilter);
                Set<Long> masterAccountIds = extractMasterAccountIds(profitLossAccounts.copy());
                acctQFilter.add(new QFilter("account", "in", masterAccountIds.toArray()));

                try (DataSet balSet = getAccBalance(acctQFilter.toArray(new QFilter[0]))) {
                    // Unlike the budget pass, these rows are not joined with the account set, so
                    // no accounttype column reaches ProfitLossBalanceFunction.
                    collector.putData(balSet, new ProfitLossBalanceFunction(
                            collectorParam, balSet.getRowMeta(), outPutAccountRowMeta));
                } catch (Exception ex) {
                    LOGGER.error(ex);
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(ex));
                }
            }
        }finally {
            profitLossAccounts.close();
        }


        // Checked only after all three passes. The first error value iterated throws, so a single
        // message is reported even when several shards failed.
        if (!collector.getErrorMap().isEmpty()) {
            collector.getErrorMap().values().forEach(value -> {
                throw new KDBizException(String.format(ResManager.loadKDString("差异项计算出错：%s。", "", ""), value));
            });
        }
        // The collector merges everything put in by the three passes into the final report
        // dataset.
        return collector.finish();
    }

    /**
     * Column layout for difference item output. orgid is appended only when the report shows
     * organisations.
     */
    private RowMeta getOutPutDiffItemRowMeta() {
        List<Field> outputFields = Lists.newArrayList();
        outputFields.add(new Field("amount", DataType.BigDecimalType));
        outputFields.add(new Field("yearamount", DataType.BigDecimalType));
        outputFields.add(new Field("diffitemid", DataType.LongType));
        if (queryParam.isShowOrg()) {
            outputFields.add(new Field("orgid", DataType.LongType));
        }
        return new RowMeta(outputFields.toArray(new Field[0]));
    }

    /**
     * Column layout for account output. org is appended only when the report shows organisations.
     */
    private RowMeta getOutPutAccountRowMeta() {
        List<Field> fieldList = Lists.newArrayList();
        fieldList.add(new Field("account", DataType.BigDecimalType));
        fieldList.add(new Field("debitlocal", DataType.BigDecimalType));
        fieldList.add(new Field("creditlocal", DataType.BigDecimalType));
        fieldList.add(new Field("yeardebitlocal", DataType.BigDecimalType));
        fieldList.add(new Field("yearcreditlocal", DataType.BigDecimalType));
        if (queryParam.isShowOrg()) {
            fieldList.add(new Field("org", DataType.LongType));
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 查询科目余额表及gl_balance_log，合并结果
     */
    private DataSet getAccBalance(QFilter[] filters) {
        String balSelFields = "account,period,endperiod,debitlocal,creditlocal,yeardebitlocal,yearcreditlocal";
        //日志表没有endperiod，取最大期间作为endperiod，本期发生额作为本年累计发生额
        String balLogSelFields = "account,period,99999999999 endperiod,debitlocal,creditlocal,debitlocal yeardebitlocal,creditlocal yearcreditlocal";
        if (queryParam.isShowOrg()) {
            balSelFields += ",org";
            balLogSelFields += ",org";
        }
        // BalanceEntityAdapter chooses which balance entity to query, based on the selected fields
        // and the filters.
        String balanceEntity = BalanceEntityAdapter.getBalanceEntity(balSelFields, filters);
        DataSet balData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                balanceEntity, balSelFields, filters, null);
        // The filters are copied into a new list, so the shard array passed in stays unchanged
        // when the log filters are added or removed.
        List<QFilter> logFilters = Arrays.stream(filters).collect(Collectors.toList());
        // Only log rows whose calculated flag is 0 are included.
        logFilters.add(new QFilter("calculated", "=", "0"));
        //日志表没有endperiod，去掉
        logFilters.removeIf(x -> "endperiod".equalsIgnoreCase(x.getProperty()));
        DataSet balLogData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance_log",
                balLogSelFields, logFilters.toArray(new QFilter[0]), null);
        // The union matches columns by position. That is why org is appended last to both selects.
        return balData.union(balLogData);
    }

    /**
     * Selects balance rows for the filtered child orgs and book type. A row qualifies when its end
     * period is among the available end periods after the start period for those orgs, and its
     * period runs from the first period of the start period's year to the end period.
     */
    private QFilter[] getBalanceFilter() {
        List<QFilter> list = Lists.newArrayList();
        list.add(new QFilter("org", "in", queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", queryParam.getBookType()));
        // The lower period bound divides periodId by GLUtil.TYPE_PERIOD_L and multiplies back.
        // Integer division rounds it down to the nearest multiple of that constant.
        Long periodId = queryParam.getStartPeriod();
        Long periodEndId = queryParam.getEndPeriod();
        list.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", periodId, queryParam.getFilteredChildOrg().toArray(new Long[0]))));
        list.add(new QFilter("period", "<=", periodEndId));
        //从起始期间所在年度的首期开始
        list.add(new QFilter("period", ">=",
                periodId / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        return list.toArray(new QFilter[0]);
    }

    /**
     * 查询表结构参考gl_govdiffbal
     */
    private DataSet getDiffSumData(QFilter[] filters) {
        // The main difference balance rows keep their endperiod filter. Only the log query below
        // drops it.
        DataSet diffSumData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_govdiffbal", getDiffSumSel(), filters, null);
        List<QFilter> logFilters = Arrays.stream(filters).collect(Collectors.toList());
        logFilters.add(new QFilter("calculated", "=", "0"));
        //日志表没有endperiod，去掉
        logFilters.removeIf(x -> "endperiod".equalsIgnoreCase(x.getProperty()));
        DataSet diffSumLogData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_govdiffbal_log", getDiffSumLogSel(), logFilters.toArray(new QFilter[0]), null);
        // As with account balances, the union needs getDiffSumSel and getDiffSumLogSel to produce
        // columns in the same order.
        return diffSumData.union(diffSumLogData);
    }

    private String getDiffSumSel() {
        List<String> sels = new ArrayList<>(10);
        sels.add("amount");
        sels.add("yearamount");
        sels.add("diffitem");
        if (queryParam.isShowOrg()) {
            sels.add("org");
        }
        sels.add("period");
        sels.add("endperiod");
        return String.join(",", sels);
    }

    /**
     * Mirrors getDiffSumSel field for field. amount also serves as yearamount, and the open end
     * period as endperiod, because the log has no separate year total or end period: a log row
     * counts in the year amount of every query end from its period on.
     */
    private String getDiffSumLogSel() {
        List<String> sels = new ArrayList<>(10);
        sels.add("amount");
        sels.add("amount" + " " + "yearamount");
        sels.add("diffitem");
        if (queryParam.isShowOrg()) {
            sels.add("org");
        }
        sels.add("period");
        sels.add("99999999999" + " " + "endperiod");
        return String.join(",", sels);
    }

    /**
     * Filters for the difference item tables. They match getBalanceFilter except that endperiod
     * comes from PeriodUtil.getPeriodIds, which is given no org list.
     */
    public List<QFilter> getQFilters() {
        List<QFilter> filters = Lists.newArrayList();
        filters.add(new QFilter("org", "in", queryParam.getFilteredChildOrg()));
        filters.add(new QFilter("booktype", "=", queryParam.getBookType()));
        Long periodId = queryParam.getStartPeriod();
        Long periodEndId = queryParam.getEndPeriod();
        filters.add(new QFilter("endperiod", "in", PeriodUtil.getPeriodIds(">", periodId)));
        filters.add(new QFilter("period", "<=", periodEndId));
        filters.add(new QFilter("period", ">=",
                periodId / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        return filters;
    }

    /**
     * Returns id, masterid and accounttype for accounts of the given types. The query uses the
     * report orgs, the end period and the account table.
     */
    private DataSet queryAccountsByAccountType(List<String> accountTypes) {
        IAccountQueryService accountQueryService = BDGLServiceFactory.getService(IAccountQueryService.class);
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("accounttype.accounttype", "in", accountTypes));
        DataSet accountSet = accountQueryService.queryAccount(queryParam.getOrgs(), queryParam.getEndPeriod(),
                queryParam.getAccountTable(), filters, "id,masterid,accounttype.accounttype accounttype");
        return accountSet;
    }

    /**
     * Iterating consumes the given set, so callers pass a copy. Repeated master ids collapse in
     * the HashSet.
     */
    private static Set<Long> extractMasterAccountIds(DataSet sourceData) {
        Set<Long> masterAccountIds = Sets.newHashSet();
        for (Row accountRow : sourceData) {
            masterAccountIds.add(accountRow.getLong("masterid"));
        }
        return masterAccountIds;
    }
}
