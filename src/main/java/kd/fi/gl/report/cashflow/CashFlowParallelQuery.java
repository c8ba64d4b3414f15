/*
 * Builds the cash flow report dataset from three sources read in parallel: cash flow records,
 * account balances and, when not querying by period, voucher entries. All of them feed one
 * CashFlowCollector. The constructor first loads cash flow item trees and account trees into maps
 * keyed by id, master id and number, then fixes the output row layouts and summing columns.
 * execute splits each query's filters by organisation, runs one pooled task per slice, adds
 * profit-and-loss derived rows on the calling thread, waits on a latch and returns the collector's
 * result. In the internal-unit modes every source is joined against the assist group ids of
 * internal parties, either to drop those rows or to keep only them, and worker failures are
 * gathered in the collector's error map and raised as one business exception after all tasks end.
 */
package kd.fi.gl.report.cashflow;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.extension.Holder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.BalanceEntityAdapter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.collector.ExtCollectors;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportFormUtil;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * <p>
 * 现金流量表的并行查询优化入口
 */
public class CashFlowParallelQuery {

    private static final Log logger = LogFactory.getLog(CashFlowParallelQuery.class);
    /**
     * One more than the processor count; passed as the slice count when each source's filters are
     * split on org, so each source can start up to this many tasks.
     */
    private static final int PARALLELISM = Runtime.getRuntime().availableProcessors() + 1;
    /**
     * Report parameters; must be set before any setup method runs, since every filter, select list
     * and row layout below reads from it.
     */
    private CashFlowQueryParam queryParam;
    //  表头现金流量项目
    private Map<Object, TreeNode> cfMasterIdMap;
    /**
     * Cash flow items keyed by long number (the "number" alias of longnumber); children find their
     * parent here through their pnum value, and the map is handed to the collector.
     */
    private Map<Object, TreeNode> cfNumMap;
    /**
     * Cash flow items keyed by id, one node per row of the item query; the item and voucher
     * functions use it to resolve cfitem values in source rows.
     */
    private Map<Object, TreeNode> cfItemIdMap;
    // 表体现金流量项目
    private Map<Object, TreeNode> allCfIdMap;

    //  表头会计科目
    private Map<Object, TreeNode> accMasterIdMap;
    /**
     * Account nodes keyed by account id, carrying the iscash, isbank, iscasheq, dc and pltype
     * values; accMasterIdMap holds one node per master id, filled from this map by putIt.
     */
    private Map<Object, TreeNode> accIdMap;

    /**
     * Column layout of report rows: amountfor, amount, yearamountfor, yearamount, cfitem,
     * currencyid, then orgid, assgrp and common assist columns when enabled; every DataSchema
     * resolves its column names against it.
     */
    private RowMeta outPutRowMeta;
    /**
     * Column layout of account rows: six amount columns, three boolean flags, then common assists;
     * getAccSumSchema refers to these columns by position.
     */
    private RowMeta outPutAccountRowMeta;
    /**
     * When true the voucher source is skipped entirely and only cash flow records and balances are
     * read.
     */
    private boolean queryByPeriod;

    /**
     * Assist group ids linked to internal parties; filled by execute only when an internal-unit
     * flag is set and left null otherwise.
     */
    private Set<Long> intAssgrpIds = null;

    /**
     * Columns summed at the cfitem, org, common-assist and total levels: all four amounts when a
     * single currency is specified, only amount and yearamount otherwise.
     */
    private String[] unLeafSchemaSumBy;

    /**
     * isUnShowInsideCf drops rows whose assist group is internal, isOnlyShowInsideCf keeps only
     * those; when both are true, every join below takes the drop branch.
     */
    private boolean isUnShowInsideCf;
    private boolean isOnlyShowInsideCf;


    /**
     * Filters are built and split first, and the internal assist group set is loaded before any
     * task starts because every task reads it. The latch is sized to the total task count, so
     * await returns only after each task has counted down, whether it succeeded or failed.
     */
    public DataSet execute() {
        List<QFilter> filters = getCFFilter();
        // Each split yields one QFilter array per organisation slice; the number of arrays decides
        // how many cash flow tasks are started.
        List<QFilter[]> cfFilters = QueryParamRpt.splitQFilter(filters.toArray(new QFilter[0]), "org", PARALLELISM);
        List<QFilter[]> voucherFilters = new ArrayList<>();
        if (!queryByPeriod) {
            voucherFilters = QueryParamRpt.splitQFilter(getVoucherFilter(), "org", PARALLELISM);
        }
        List<QFilter[]> balanceFilters = QueryParamRpt.splitQFilter(getBalanceFilter(), "org", PARALLELISM);
        // Loaded once on this thread before tasks start; the tasks only read the set, each
        // building its own one-column dataset from it.
        if (isUnShowInsideCf || isOnlyShowInsideCf) {
            intAssgrpIds = getIntBaseAssgrp(queryParam.getFilteredChildOrg());
        }

        // Shared by all three function types: output layout, account id map, master-id item map,
        // the composite SumSchema and the query parameters.
        CollectorParam param = new CollectorParam(outPutRowMeta, accIdMap, cfMasterIdMap, getSumSchema(), queryParam);

        // One collector receives putData calls from every worker task and from the profit rows
        // added below, so it is fed from several threads at once; the common assist names passed
        // are the t1 keys of the selected values.
        CashFlowCollector collector = new CashFlowCollector(param, outPutAccountRowMeta, getAccSumSchema(),
                queryParam.getComAssistValsList().stream().map(comassist -> (String) comassist.t1).collect(Collectors.toSet()),
                queryParam.getPorg(), queryParam.getPeriodEndIdByQueryType(), cfNumMap, allCfIdMap);

        // The count equals all task slices; voucherFilters stays empty when querying by period and
        // adds nothing. Example: 3 cash flow, 3 balance and 3 voucher slices give a count of 9.
        CountDownLatch cdl = new CountDownLatch(cfFilters.size() + balanceFilters.size() + voucherFilters.size());
        for (QFilter voucherFilter[] : voucherFilters) {
            ThreadService.execute(() -> {
                try {
                    logger.info("getVoucher--begin");
                    //  从凭证取数
                    DataSet vouSet = getVoucherSet(voucherFilter);
                    try {
                        logger.info("getVoucher--put");
                        // Every voucher task sets the same account map on the shared collector
                        // before putting its data.
                        collector.setAccIdMap(accIdMap);
                        if ((isUnShowInsideCf || isOnlyShowInsideCf)) {
                            //若设置了不显示内部单位，则进行内外部单位过滤
                            //getDataSetCols需要在内外部单位过滤前调用，先把vouSet的原列拿出来
                            List<String> cols = GLUtil.getDataSetCols(vouSet);
                            // One-column "hg" dataset of internal assist group ids, joined here on
                            // maincfassgrp, the main cash flow assist group of each entry. An
                            // empty id set gives an empty dataset, so the left join keeps every
                            // row and the inner join keeps none.
                            DataSet hgDs = createDatSet(CashFlowParallelQuery.class, Collections.singletonList("hg"), Collections.singletonList(DataType.LongType), intAssgrpIds);
                            DataSet cfSetJoinHg;
                            if (isUnShowInsideCf) {
                                // Left join followed by the hg-null filter keeps only entries
                                // whose group is not internal; the final select restores the
                                // original columns, so the function sees the same layout as
                                // without filtering.
                                cfSetJoinHg = vouSet.join(hgDs, JoinType.LEFT).on("maincfassgrp", "hg")
                                        .select(cols.toArray(new String[0]), new String[]{"hg"}).finish()
                                        .filter("hg is null").select(cols.toArray(new String[0]));
                            } else {
                                // Inner join keeps only entries whose main cash flow assist group
                                // is in the internal set.
                                cfSetJoinHg = vouSet.join(hgDs, JoinType.INNER).on("maincfassgrp", "hg")
                                        .select(cols.toArray(new String[0])).finish();
                            }
                            // The function's row meta is taken from the joined dataset, because
                            // the select lists decide which columns remain.
                            collector.putData(cfSetJoinHg, new CashFlowVouFunction(cfSetJoinHg.getRowMeta(),
                                    param, cfItemIdMap, queryParam.getAssgrpIds(), outPutAccountRowMeta));
                        } else {
                            collector.putData(vouSet, new CashFlowVouFunction(vouSet.getRowMeta(),
                                    param, cfItemIdMap, queryParam.getAssgrpIds(), outPutAccountRowMeta));
                        }
                    } finally {
                        // Closed in finally, so the source dataset is released even when the join
                        // or putData throws.
                        if (vouSet != null) {
                            vouSet.close();
                        }
                    }
                    logger.info("getVoucher--end");
                } catch (Exception e) {
                    // The error text is stored under the worker thread name before rethrowing so
                    // execute can report it after the latch; two failures recorded under one
                    // thread name keep only the later text.
                    logger.error("CashFlowCollector_voucherError：" + e.getMessage(), e);
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(e));
                    throw e;
                } finally {
                    // Counting down in finally means a task that throws still releases the latch.
                    cdl.countDown();
                }
            }, TaskType.GL_CASH_FLOW_QUERY_DATA);
        }

        // Cash flow tasks follow the voucher tasks step for step, but read cash flow records and
        // join on assgrp.
        for (QFilter cfFilter[] : cfFilters) {
            //  从现金流量取数
            ThreadService.execute(() -> {
                try {
                    logger.info("getCF--begin");
                    DataSet cfSet = getCFSet(cfFilter);
                    try {
                        logger.info("getCF--put");
                        if ((isUnShowInsideCf || isOnlyShowInsideCf)) {
                            //若设置了不显示内部单位，则进行内外部单位过滤
                            //getDataSetCols需要在内外部单位过滤前调用，先把cfSet的原列拿出来
                            List<String> cols = GLUtil.getDataSetCols(cfSet);
                            // Copy used for the output column list; assgrp was selected only so
                            // the join could run, and it is removed again when assist details are
                            // not shown.
                            List<String> colsRemoveAss = new ArrayList<>(cols);
                            if (!queryParam.isShowAssist()) {
                                // 如果不输出辅助项信息，去掉分组辅助项
                                colsRemoveAss.remove("assgrp");
                            }
                            DataSet hgDs = createDatSet(CashFlowParallelQuery.class, Collections.singletonList("hg"), Collections.singletonList(DataType.LongType), intAssgrpIds);
                            DataSet cfSetJoinHg;
                            if (isUnShowInsideCf) {
                                // Joined on the record's assgrp; rows with no matching internal
                                // group survive the hg-null filter.
                                cfSetJoinHg = cfSet.join(hgDs, JoinType.LEFT).on("assgrp", "hg")
                                        .select(cols.toArray(new String[0]), new String[]{"hg"}).finish()
                                        .filter("hg is null").select(colsRemoveAss.toArray(new String[0]));
                            } else {
                                cfSetJoinHg = cfSet.join(hgDs, JoinType.INNER).on("assgrp", "hg")
                                        .select(colsRemoveAss.toArray(new String[0])).finish();
                            }
                            // Cash flow rows go through CashFlowItemFunction, which needs only the
                            // item id map besides the shared parameters.
                            collector.putData(cfSetJoinHg, new CashFlowItemFunction(cfSetJoinHg.getRowMeta(),
                                    param, cfItemIdMap));
                        } else {
                            collector.putData(cfSet, new CashFlowItemFunction(cfSet.getRowMeta(),
                                    param, cfItemIdMap));
                        }
                    } finally {
                        if (cfSet != null) {
                            cfSet.close();
                        }
                    }
                    logger.info("getCF--end");
                } catch (Exception e) {
                    logger.error("CashFlowCollector_cashflowError：" + e.getMessage(), e);
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(e));
                    throw e;
                } finally {
                    cdl.countDown();
                }
            }, TaskType.GL_CASH_FLOW_QUERY_DATA);
        }


        // Balance tasks read account balances and apply the same internal-unit join on assgrp.
        for (QFilter balFilter[] : balanceFilters) {
            ThreadService.execute(() -> {
                try {
                    logger.info("getbalance--begin");
                    //  从科目余额取数
                    DataSet balSet = getAccBalance(balFilter);
                    try {
                        logger.info("getbalance--putData");
                        if ((isUnShowInsideCf || isOnlyShowInsideCf)) {
                            //若设置了不显示内部单位，则进行内外部单位过滤
                            //getDataSetCols需要在内外部单位过滤前调用，先把balSet的原列拿出来
                            List<String> cols = GLUtil.getDataSetCols(balSet);
                            List<String> colsRemoveAss = new ArrayList<>(cols);
                            if (!queryParam.isShowAssist()) {
                                // 如果不输出辅助项信息，去掉分组辅助项
                                colsRemoveAss.remove("assgrp");
                            }
                            DataSet hgDs = createDatSet(CashFlowParallelQuery.class, Collections.singletonList("hg"), Collections.singletonList(DataType.LongType), intAssgrpIds);
                            DataSet balSetJoinHg;
                            if (isUnShowInsideCf) {
                                balSetJoinHg = balSet.join(hgDs, JoinType.LEFT).on("assgrp", "hg")
                                        .select(cols.toArray(new String[0]), new String[]{"hg"}).finish()
                                        .filter("hg is null").select(colsRemoveAss.toArray(new String[0]));
                            } else {
                                balSetJoinHg = balSet.join(hgDs, JoinType.INNER).on("assgrp", "hg")
                                        .select(colsRemoveAss.toArray(new String[0])).finish();
                            }
                            // Balance rows use CashFlowBalanceFunction with the master-id account
                            // map and the account row layout, unlike the other two paths, which
                            // use item maps.
                            collector.putData(balSetJoinHg, new CashFlowBalanceFunction(
                                    balSetJoinHg.getRowMeta(), param, accMasterIdMap, outPutAccountRowMeta));
                        } else {
                            collector.putData(balSet, new CashFlowBalanceFunction(
                                    balSet.getRowMeta(), param, accMasterIdMap, outPutAccountRowMeta));
                        }
                    } finally {
                        if (balSet != null) {
                            balSet.close();
                        }
                    }
                    logger.info("getbalance--end");
                } catch (Exception e) {
                    logger.error("CashFlowCollector_balanceError：" + e.getMessage(), e);
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(e));
                    throw e;
                } finally {
                    cdl.countDown();
                }
            }, TaskType.GL_CASH_FLOW_QUERY_DATA);
        }

        // Profit-derived rows are built and put on the calling thread while worker tasks may still
        // be running.
        if (queryParam.isQueryFromInit()) {
        	//初始化从损益类取数
            DataSet profitCashflow = getProfitCashflow(Collections.singletonList(queryParam.getPorg()), queryParam.getStartPeriod(), "id");
            if (profitCashflow != null && !profitCashflow.isEmpty()) {
                collector.putData(profitCashflow, new CashFlowItemFunction(profitCashflow.getRowMeta(), param, cfItemIdMap));
            }
        } else {
        	//期初根据启用期间取数
            QFilter orgQf = new QFilter("org", QCP.in, queryParam.getChildOrg());
            QFilter bookTypeQf = new QFilter("bookstype", QCP.equals, queryParam.getBookType());
            // Account books of every child org for this book type, read to learn each org's cash
            // flow initial period.
            DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "org,cashinitperiod", new QFilter[]{orgQf, bookTypeQf});
            Map<Long, List<Long>> orgBooks = new HashMap<>(coll.size());
            // Groups orgs by cashinitperiod. Example: orgs 1 and 2 starting at period P and org 3
            // at period Q give {P: [1, 2], Q: [3]}.
            coll.forEach(e -> orgBooks.compute(e.getLong("cashinitperiod"), (k, v) -> {
                if (CollectionUtils.isEmpty(v)) {
                    v = new ArrayList<>();
                }
                v.add(e.getLong("org"));
                return v;
            }));
            for (Map.Entry<Long, List<Long>> entry : orgBooks.entrySet()) {
                Long cashIitPeriod = entry.getKey();
                // Two periods count as the same year when integer division by GLUtil.YEAR_PERIOD_L
                // gives the same quotient; only groups whose initial period shares that quotient
                // with the report end period add profit rows.
                boolean isCurrYear = (cashIitPeriod / GLUtil.YEAR_PERIOD_L) == (queryParam.getPeriodEndIdByQueryType() / GLUtil.YEAR_PERIOD_L);
                if (isCurrYear) {
                    // Here the profit item is looked up by masterid, and the period passed is the
                    // group's initial period rather than the report start.
                    DataSet profitCashflow = getProfitCashflow(entry.getValue(), cashIitPeriod, "masterid");
                    if (profitCashflow != null && !profitCashflow.isEmpty()) {
                        collector.putData(profitCashflow, new CashFlowItemFunction(profitCashflow.getRowMeta(), param, cfItemIdMap));
                    }
                }
            }
        }
        try {
            // Blocks until every task has counted down; worker exceptions surface only through the
            // error map, not through this call.
            cdl.await();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new BOSException(ex);
        }

        // Any recorded error aborts the report: the first value reached in the map's iteration
        // throws, so only one message reaches the user.
        if (collector.getErrorMap().size() > 0) {
            Map<String, String> errorMap = collector.getErrorMap();
            errorMap.values().forEach(value -> {
                throw new KDBizException(String.format(ResManager
                        .loadKDString("现金流量表计算出错：%s。", "CashFlowParallelQuery_0", "fi-gl-report"), value));
            });
        }

        // Reached only after all tasks have finished and no error was recorded.
        return collector.finish();
    }

	/**
	 * 查询现金流量的过滤条件
	 */
	private List<QFilter> getCFFilter() {
		// From-init mode filters the init table by org, book type, currency and tabdelete;
		// otherwise the period range filter is used. Common assist conditions are appended in both
		// cases and so end up in every split slice.
		List<QFilter> list;
		if (queryParam.isQueryFromInit()) {
			list = getInitCashFlowFilter();
		} else {
			list = getCashFlowBaseFilter();
		}
		list.addAll(getComassistFilter());
		return list;
	}

    /**
     * Leaves every map, row layout and flag unset; the package-visible setters at the end fill in
     * parameters and flags only.
     */
    CashFlowParallelQuery() {

    }

    /**
     * Order matters: queryParam is stored first because the item and account loaders read it, and
     * outPutRowMeta must exist before execute, because getSumSchema resolves every schema against
     * it.
     */
    public CashFlowParallelQuery(CashFlowQueryParam param) {
        this.queryParam = param;
        this.setCfitemParam();
        this.setAccountParam();

        this.outPutRowMeta = getOutPutRowMeta();
        this.outPutAccountRowMeta = getOutPutAccountRowMeta();
        this.queryByPeriod = queryParam.isQueryByPeriod();
        this.isUnShowInsideCf = queryParam.isUnShowInsideCf();
        this.isOnlyShowInsideCf = queryParam.isOnlyShowInsideCf();

        // Example: with a single currency specified, the cfitem and total schemas sum four
        // columns; with all currencies only amount and yearamount are summed.
        this.unLeafSchemaSumBy = queryParam.isSingleCurrencySpecified() ? new String[]{"amountfor", "amount", "yearamountfor", "yearamount"} :
                new String[]{"amount", "yearamount"};
    }


    /**
     * Loads history accounts for the filtered child orgs and turns them into the id and master-id
     * account maps; the dataset is printed only when debug tracing is on.
     */
    private void setAccountParam() {
        DataSet accDS = getAccountSet();
        if (DebugTrace.enable()) {
            logger.info("accDS:{}", DataSetHelper.printDataSet(accDS));
        }
        setAccountMap(accDS);
    }

    /**
     * 查询会计科目dataset
     */
    private DataSet getAccountSet() {
        // Orgs sharing one account table are queried together: the org-to-table map is inverted
        // into table-to-orgs, so each table costs one history query, and the results are unioned.
        // When no org maps to a table the holder stays empty and null is returned, which
        // setAccountMap treats as no accounts.
        Set<Long> filteredChildOrg = queryParam.getFilteredChildOrg();
        // 根据期间账簿类型 获取组织TABLE关联
        Map<Long, Long> orgIdTableIdMap = ReportFormUtil.getAcctTable(new ArrayList<>(filteredChildOrg), queryParam.getBookType(), queryParam.getPeriodEndIdByQueryType());
        //表ID(accountTable)上挂了多少个组织(orgs)
        Multimap<Long, Long> tableIdOrgIdsMultimap = orgIdTableIdMap.entrySet().stream().collect(ExtCollectors.toMultimap(Map.Entry::getValue, Map.Entry::getKey));
        Holder<DataSet> dataSetHolder = new Holder<>();
        //根据表ID(accountTable)，批量查询会计科目，然后统计
        tableIdOrgIdsMultimap.asMap().forEach((tableId, orgIds) -> {
            // iscashequivalent is read under the alias iscasheq, the name setAccountMap reads; the
            // version range runs from AccountVersionUtil's initial begin date to its end date.
            DataSet dataSet = BDGLServiceFactory.getService(IAccountQueryService.class).
                    queryHistoryAccount("id,masterid,parent,iscash,isbank,iscashequivalent iscasheq,dc,pltype", orgIds,
                            tableId, AccountVersionUtil.getInitBeginDate(), AccountVersionUtil.getEndDate(), null);
            // The first dataset is kept as is; each later one is unioned onto the running result.
            dataSetHolder.set(dataSetHolder.get() == null ? dataSet : dataSetHolder.get().union(dataSet));
        });
        return dataSetHolder.get();
    }


    /**
     * Both maps are recreated empty on every call, so a null dataset leaves them empty; putIt then
     * links parents and fills the master-id map from the id map.
     */
    private void setAccountMap(DataSet accDS) {
        this.accIdMap = new HashMap<>();
        this.accMasterIdMap = new HashMap<>();

        if (Objects.nonNull(accDS)) {
            //  id id, masterId, parentId , isCash,isBank isCashEq
            for (Row row : accDS) {
                Long id = row.getLong("id");
                TreeNode node = new TreeNode(id);
                node.setMasterId(row.getLong("masterid"));
                node.setParentId(row.getLong("parent"));
                node.setPropValue("iscash", row.getBoolean("iscash"));
                node.setPropValue("isbank", row.getBoolean("isbank"));
                node.setPropValue("iscasheq", row.getBoolean("iscasheq"));
                node.setPropValue("dc", row.getString("dc"));
                node.setPropValue("pltype", row.getInteger("pltype"));
                this.accIdMap.put(id, node);
            }
        }
        //  根据父子结构 放节点
        putIt(this.accIdMap, this.accMasterIdMap);
    }

    /**
     * Collects every item id visible to the parent org at the end period, adds the excluded items
     * in from-init mode, queries them and builds the item maps.
     */
    private void setCfitemParam() {
        String sel = getCFItemSel();
        Set<Long> allCfitemIds = CashFlowItemHelper.getAllCfitemIdsByOrg(queryParam.getPorg(), queryParam.getOrgViewId(), queryParam.getPeriodEndIdByQueryType(), false, false);
        if (queryParam.isQueryFromInit()) {
            //  考虑上年转账排除的项目
            allCfitemIds.addAll(getExcCfitemIds(queryParam.getPorg(), queryParam.getOrgViewId()));
        }
        // The prefix pass in setCashFlowItemMap depends on this order placing each item's longer
        // numbers right after it.
        DataSet cfItemSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", sel, new QFilter[]{new QFilter("id", QCP.in, allCfitemIds)}, "number");
        setCashFlowItemMap(cfItemSet);
    }


    /**
     * Fills cfItemIdMap and cfNumMap from the item rows, and collects in nums each number that
     * does not start with the previously kept number; these act as top-level prefixes for the
     * virtual-org pass.
     */
    private void setCashFlowItemMap(DataSet accDS) {
        this.cfItemIdMap = new HashMap<>();
        this.cfMasterIdMap = new HashMap<>();
        this.allCfIdMap = new HashMap<>();
        this.cfNumMap = new HashMap<>();
        Set<String> nums = new HashSet<>(10);
        String str = "";
        for (Row row : accDS) {
            Long id = row.getLong("id");
            TreeNode treeNode = buildNode(row);
            this.cfItemIdMap.put(id, treeNode);
            String number = row.getString("number");
            this.cfNumMap.put(number, treeNode);

            // The first row's number is always kept and becomes the prefix that later rows are
            // compared against.
            if (StringUtils.isEmpty(str)) {
                nums.add(number);
                str = number;
                continue;
            }
            // Skips numbers under the current prefix. Example: rows 01, 0101, 0102, 02, 0201 keep
            // nums {01, 02}, since 0101 and 0102 start with 01 and 0201 starts with 02.
            if (number.equalsIgnoreCase(str) || number.startsWith(str)) {
                continue;
            }

            nums.add(number);
            str = number;
        }

        //  根据父子结构 放节点
        putItByNum(this.cfNumMap, this.cfMasterIdMap);

        //  虚组织参数 赋值呈报项
        if (isVirtualOrg()) {
            // When the parent org has child orgs in the view, the parent org's items are queried
            // again with a zero period and the true flag, and matching master items are loaded
            // into allCfIdMap.
            Map<String, TreeNode> numTreeNode = new HashMap<>(100);
            Set<Long> allCfitemIds = CashFlowItemHelper.getAllCfitemIdsByOrg(queryParam.getPorg(), queryParam.getOrgViewId(), 0L, true, false);
            DataSet cfItemSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", getCFItemSel(), new QFilter[]{new QFilter("id", QCP.in, allCfitemIds)}, null);
            for (Row row : cfItemSet) {
                long id = row.getLong("id");
                long masterId = row.getLong("masterid");
                // Only rows that are their own master are kept, and only when their number starts
                // with a kept prefix; a row matching several prefixes is put again under the same
                // id, so the duplicates collapse.
                if (id == masterId) {
                    String number = row.getString("number");

                    for (String num : nums) {
                        if (number.startsWith(num)) {
                            TreeNode node = buildNode(row);
                            this.allCfIdMap.put(id, node);
                            numTreeNode.put(number, node);
                        }
                    }
                }
            }
            cfItemSet.close();

            for (Map.Entry<Object, TreeNode> entry : allCfIdMap.entrySet()) {
                // Items with parent id 0 are roots and keep no parent.
                if (entry.getValue().getParentId() == 0) {
                    continue;
                }
                TreeNode node = null;
                String pnum = (String) entry.getValue().getPropValue("pnum");
                // The parent is looked up by long number, first among the queried items and then
                // among the nodes built in this pass; if neither holds it, the parent is set to
                // null.
                if (Objects.nonNull(cfNumMap.get(pnum))) {
                    node = cfNumMap.get(pnum);
                } else {
                    node = numTreeNode.get(pnum);
                }
                entry.getValue().setParent(node);
            }
        }
    }


    /**
     * Copies the columns named in getCFItemSel into a TreeNode; the row must come from a query
     * using that select list, since pnum, number and the other values are read by alias.
     */
    private TreeNode buildNode(Row row) {
        TreeNode node = new TreeNode(row.getLong("id"));
        node.setMasterId(row.getLong("masterid"));
        node.setParentId(row.getLong("parent"));
        node.setPropValue("pnum", row.getString("pnum"));
        node.setPropValue("level", row.getInteger("level"));
        node.setPropValue("isleaf", row.getBoolean("isleaf"));
        node.setPropValue("number", row.getString("number"));
        node.setPropValue("direction", row.getString("direction"));
        node.setPropValue("type", row.getString("type"));
        node.setPropValue("isprefit", row.getBoolean("isprefit"));
        return node;
    }

    /**
     * Links each node to the node whose id is its parentId, or to null if that id is absent, and
     * keeps one node per master id: a node whose id equals its master id always takes the slot,
     * any other node only fills an empty one. Example: nodes 7 then 5, both with master 5, leave
     * 5; nodes 5 then 7 also leave 5.
     */
    private void putIt(Map<Object, TreeNode> cfItemIdMap, Map<Object, TreeNode> cfMasterIdMap) {
        for (TreeNode node : cfItemIdMap.values()) {
            TreeNode parentNode = cfItemIdMap.get(node.getParentId());
            node.setParent(parentNode);
            cfMasterIdMap.compute(node.getMasterId(), (k, v) -> {
                if (null != v && node.getId() != node.getMasterId()) {
                    return v;
                }
                return node;
            });
        }
    }

    /**
     * Uses the same master-id rule as putIt, but parents are found by pnum in the number map; it
     * iterates the cfItemIdMap field rather than a parameter, so that field must already be
     * filled.
     */
    private void putItByNum(Map<Object, TreeNode> cfNumMap, Map<Object, TreeNode> cfMasterIdMap) {
        for (TreeNode node : cfItemIdMap.values()) {
            TreeNode parentNode = cfNumMap.get(node.getPropValue("pnum"));
            node.setParent(parentNode);
            cfMasterIdMap.compute(node.getMasterId(), (k, v) -> {
                if (null != v && node.getId() != node.getMasterId()) {
                    return v;
                }
                return node;
            });
        }
    }

    /**
     * Shared by both item queries: longnumber is read as number and the parent's longnumber as
     * pnum, which the number-based linking and the prefix pass depend on.
     */
    private String getCFItemSel() {
        return "id,masterid,parent,parent.longnumber pnum,longnumber number,name,level,isleaf,type,direction,isdealactivity,isexchangerate,isprefit";
    }
    /**
     * When the parameters carry ORM info with extra assist filters, items by assist type and items
     * whose cfitem.type is "3" are queried separately through queryBalanceByAssist and unioned;
     * otherwise a plain query runs on the init or period table. Outside from-init mode both paths
     * add cash flow log rows, which is why the two select lists share one column order.
     */
    private DataSet getCFSet(QFilter[] filters) {

        String sel = getCashFlowSel();
        String cashFlowLogSel = getCashFlowLogSel();
        Triple<MainEntityType, List<QFilter>, List<String>> cashflowOrmInfo = queryParam.getCashflowOrmInfo();
        if (cashflowOrmInfo != null && !CollectionUtils.isEmpty(cashflowOrmInfo.getMiddle())) {
            // Logged only in the internal-unit modes, as logFilter returns early otherwise.
            logFilter("getCFSet", filters);
            QFilterBuilder mainQFilterBuilder = QFilterBuilder.create(filters).add("cfitem", QCP.in, queryParam.getCashFlowItemIdsByAssistType()).add(cashflowOrmInfo.getMiddle());
            DataSet mainDataSet = GLUtil.queryBalanceByAssist(cashflowOrmInfo.getLeft(), String.join(",", sel), mainQFilterBuilder.toArray(new QFilter[0]), null, -1, "gl_cashflow");
            QFilterBuilder suppQFilterBuilder = QFilterBuilder.create(filters).add("cfitem.type", QCP.equals, "3");
            DataSet suppDataSet = GLUtil.queryBalanceByAssist(cashflowOrmInfo.getLeft(), String.join(",", sel), suppQFilterBuilder.toArray(new QFilter[0]), null, -1, "gl_cashflow");
            // Both parts use the same select list, so their columns line up for the union.
            DataSet queryDataSet = mainDataSet.union(suppDataSet);
            if (!queryParam.isQueryFromInit()) {
                Triple<MainEntityType, List<QFilter>, List<String>> cashflowLogOrmInfo = queryParam.getCashflowLogOrmInfo();
                // The log table has no endperiod column, so that condition is removed from the
                // split filters, and only rows with calculated equal to "0" are read.
                QFilterBuilder mainLogQFilterBuilder = QFilterBuilder.removeQFilter(filters, "endperiod").add(new QFilter("calculated", QCP.equals, "0")).add("cfitem", QCP.in, queryParam.getCashFlowItemIdsByAssistType()).add(cashflowLogOrmInfo.getMiddle());
                DataSet mainDataLogSet = GLUtil.queryBalanceByAssist(cashflowLogOrmInfo.getLeft(), String.join(",", cashFlowLogSel), mainLogQFilterBuilder.toArray(new QFilter[0]), null, -1, "gl_cashflow_log");
                // Supplementary assist-type items are read from the log as a third set when any
                // are configured; when the list is null or empty, the two-part union is returned.
                if (queryParam.getCashFlowSuppleItemIds() != null && queryParam.getCashFlowSuppleItemIds().size() > 0) {
                    //辅助核算的补充项目取值
                    QFilterBuilder suppLogQFilterBuilder = QFilterBuilder.removeQFilter(filters, "endperiod").add(new QFilter("calculated", QCP.equals, "0")).add("cfitem", QCP.in, queryParam.getCashFlowSuppleItemIds());
                    DataSet suppLogDataSet = GLUtil.queryBalanceByAssist(cashflowLogOrmInfo.getLeft(), String.join(",", cashFlowLogSel), suppLogQFilterBuilder.toArray(new QFilter[0]), null, -1, "gl_cashflow_log");
                    return queryDataSet.union(mainDataLogSet).union(suppLogDataSet);
                }
                return queryDataSet.union(mainDataLogSet);
            }
            return queryDataSet;
        }
        // Plain path: from-init mode reads gl_initcashflow with the init filters, otherwise
        // gl_cashflow with the period range.
        final DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), queryParam.isQueryFromInit() ? "gl_initcashflow" : "gl_cashflow", sel, filters, null, -1);
        if (!queryParam.isQueryFromInit()) {
            // The same log read as above, without the assist-type item restriction.
            QFilterBuilder logQFilterBuilder = QFilterBuilder.removeQFilter(filters, "endperiod").add(new QFilter("calculated", QCP.equals, "0"));
            DataSet cashLogData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflow_log", cashFlowLogSel, logQFilterBuilder.toArray(new QFilter[0]), null, -1);
            return queryDataSet.union(cashLogData);
        }
        return queryDataSet;
    }

    /**
     * 打印过滤条件
     */
    void logFilter(String funcName, QFilter[] filters) {
        // Filters are logged only in the internal-unit modes; a null or empty array logs just the
        // function name.
        if (!isUnShowInsideCf && !isOnlyShowInsideCf) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(funcName).append("filters:");
        if (null == filters || filters.length <= 0) {
            logger.info(sb.toString());
        } else {
            for (QFilter filter : filters) {
                sb.append(filter).append(", ");
            }
            logger.info(sb.toString());
        }
    }


    /**
     * Balance rows carry local and foreign begin, end and yearly debit and credit columns; assgrp
     * is added only for the internal-unit join, and each common assist key becomes a column. The
     * entity name comes from BalanceEntityAdapter, using the same fields and filters that are then
     * queried.
     */
    private DataSet getAccBalance(QFilter[] filters) {
        String selectFields = "account,beginlocal,endlocal,yeardebitlocal,yearcreditlocal,period,endperiod,beginfor,endfor,yeardebitfor,yearcreditfor";
        StringBuilder ass = new StringBuilder(selectFields);
        if (queryParam.isUnShowInsideCf() || queryParam.isOnlyShowInsideCf()) {
            ass.append(",assgrp");
        }
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            ass.append(",").append(comassist);
        }
        selectFields = ass.toString();
        logFilter("getAccBalance", filters);
        String balanceEntity = BalanceEntityAdapter.getBalanceEntity(selectFields, filters);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), balanceEntity, selectFields, filters, null);
    }

    /**
     * Selects balance rows of the filtered orgs and book type whose period lies between the
     * rounded-down start and the end period, and whose endperiod is among the ids
     * PeriodUtil.getAvailableEndPeriodIds returns for ">" the start period and these orgs.
     */
    private QFilter[] getBalanceFilter() {

        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", QCP.in, queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", QCP.equals, queryParam.getBookType()));
        Long periodId = queryParam.getPeriodIdByQueryType();
        Long periodEndId = queryParam.getPeriodEndIdByQueryType();
        list.add(new QFilter("endperiod", QCP.in, PeriodUtil.getAvailableEndPeriodIds(">", periodId, queryParam.getFilteredChildOrg().toArray(new Long[0]))));
        list.add(new QFilter("period", QCP.less_equals, periodEndId));
        // periodId is divided by GLUtil.TYPE_PERIOD_L and multiplied back; integer division drops
        // the remainder, so the bound is periodId rounded down to a multiple of that constant and
        // earlier periods in the same block are included.
        list.add(new QFilter("period", QCP.large_equals, (periodId / GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L));

        if (queryParam.isSingleCurrencySpecified()) {
            list.add(new QFilter("currency", QCP.equals, queryParam.getCurrency()));
        }
        // The same common assist conditions as the cash flow query, so both sources are restricted
        // alike.
        list.addAll(getComassistFilter());
        return list.toArray(new QFilter[0]);
    }

    /**
     * Positions refer to getOutPutAccountRowMeta: 6 to 8 are iscash, isbank and iscasheq, and 0 to
     * 5 are the six amount columns, so reordering that layout requires changing these indexes.
     * Only a leaf level is given, with no parent or total level.
     */
    private SumSchema getAccSumSchema() {
        DataSchema leaf = new DataSchema(new int[]{6, 7, 8}, new int[]{0, 1, 2, 3, 4, 5});
        return new SumSchema(leaf, null, null);
    }

    /**
     * Yearly amounts appear as single yearlocal and yearfor columns, while the balance query
     * returns separate yearly debit and credit columns; this layout is handed to
     * CashFlowBalanceFunction and the collector.
     */
    private RowMeta getOutPutAccountRowMeta() {
        List<Field> fieldList = new ArrayList<>(8);
        fieldList.add(new Field("beginlocal", DataType.BigDecimalType));
        fieldList.add(new Field("endlocal", DataType.BigDecimalType));
        fieldList.add(new Field("yearlocal", DataType.BigDecimalType));
        fieldList.add(new Field("beginfor", DataType.BigDecimalType));
        fieldList.add(new Field("endfor", DataType.BigDecimalType));
        fieldList.add(new Field("yearfor", DataType.BigDecimalType));
        fieldList.add(new Field("iscash", DataType.BooleanType));
        fieldList.add(new Field("isbank", DataType.BooleanType));
        fieldList.add(new Field("iscasheq", DataType.BooleanType));
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            fieldList.add(new Field(comassist, DataType.LongType));
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    private DataSet getVoucherSet(QFilter[] qFilters) {
        // Reads voucher entries with the flat column names from getVoucherSel through
        // VoucherQueryUtils.
        logFilter("getVoucherSet", qFilters);
        final DataSet voucherDs = VoucherQueryUtils.queryDataSet(getVoucherSel(),
                qFilters, null, -1);
        return voucherDs;
    }

    /**
     * Each entry field is aliased to a flat name so the voucher function and the internal-unit
     * join on maincfassgrp can address it; maincforiamount is aliased maincforiamt. Once the
     * brackets of List.toString are stripped, the result reads "org, bookeddate, entries.account
     * account, ...".
     */
    String getVoucherSel() {
        List<String> sels = new ArrayList<>(12);
        sels.add("org");
        sels.add("bookeddate");
        sels.add("entries.account account");
        sels.add("entries.debitlocal debitlocal");
        sels.add("entries.creditlocal creditlocal");
        sels.add("entries.debitori debitori");
        sels.add("entries.creditori creditori");
        sels.add("entries.maincfitem maincfitem");
        sels.add("entries.maincfassgrp maincfassgrp");
        sels.add("entries.maincfamount maincfamount");
        sels.add("entries.maincforiamount maincforiamt");
        sels.add("entries.suppcfitem suppcfitem");
        sels.add("entries.suppcfamount suppcfamount");
        sels.add("entries.suppcforiamount suppcforiamount");
        sels.add("entries.currency currency");
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            sels.add("entries." + comassist + " " + comassist);
        }

        logger.info("getVoucherSel : " + sels.toString());

        return sels.toString().replace("[", "").replace("]", "");
    }

    /**
     * Selects vouchers with billstatus B or C of the filtered orgs and book type, in either the
     * start or the end period, whose booked date lies before dateBegin or after dateEnd.
     */
    QFilter[] getVoucherFilter() {
        ArrayList<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", QCP.in, queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", QCP.equals, queryParam.getBookType()));
        list.add(new QFilter("period", QCP.in, new Long[]{queryParam.getPeriodIdByQueryType(), queryParam.getPeriodEndIdByQueryType()}));
        QFilter dateBegin = new QFilter("bookeddate", QCP.less_than, queryParam.getDateBegin());
        QFilter dataEnd = new QFilter("bookeddate", QCP.large_than, queryParam.getDateEnd());
        // or() joins the two date conditions into one filter, so a voucher matches when either
        // holds; the combined filter is added once.
        dateBegin.or(dataEnd);
        list.add(dateBegin);
        list.add(new QFilter("billstatus", QCP.in, new String[]{"B", "C"}));

        if (queryParam.isSingleCurrencySpecified()) {
            list.add(new QFilter("entries.currency", QCP.equals, queryParam.getCurrency()));
        }

        List<QFilter> comassistFilter = getComassistFilter();
        // Voucher assist fields live on entries, so each comassist-prefixed property is renamed
        // with "entries."; getComassistFilter builds new filters on every call, so this rename
        // does not touch the lists used by the other sources.
        comassistFilter.forEach(fiter -> {
            if (fiter.getProperty().startsWith("comassist"))
                fiter.__setProperty("entries." + fiter.getProperty());
        });

        list.addAll(comassistFilter);

        return list.toArray(new QFilter[0]);
    }

    /**
     * Collects assist group ids whose value is an internal customer, supplier, organisation or
     * business partner. Each party dataset of (id, flexfield) pairs is inner joined to the cash
     * flow assist groups on flexfield = asstype and id = assval, and the hg of every match goes
     * into one set. Duplicate ids collapse in the set, and null rows are skipped.
     */
    Set<Long> getIntBaseAssgrp(Set<Long> orgIds) {

        // Query time and join time are logged separately.
        long startTime = System.currentTimeMillis();
        DataSet customerDs = getIntCustomer();
        DataSet supplierDs = getIntSupplier();
        DataSet orgDs = getIntOrg(orgIds);
        DataSet bizPartnerDs = getIntBizPartner();
        DataSet assistBdHG = getGLAssistBdIds();
        logger.info("CashFlowParallelQuery_queryInternalBaseData:{}", System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        // Both join keys are needed: the same id under another assist type must not match.
        DataSet intcustomerHG = customerDs.join(assistBdHG.copy(), JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[]{"hg"}).finish();
        DataSet intSupplierDs = supplierDs.join(assistBdHG.copy(), JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[]{"hg"}).finish();
        DataSet intOrgDs = orgDs.join(assistBdHG.copy(), JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[]{"hg"}).finish();
        DataSet intBizPartnerDs = bizPartnerDs.join(assistBdHG, JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[]{"hg"}).finish();

        Set<Long> hgs = new HashSet<>(16);

        for (Row row : intcustomerHG) {
            if (null != row) {
                hgs.add(row.getLong("hg"));
            }
        }

        for (Row row : intSupplierDs) {
            if (null != row) {
                hgs.add(row.getLong("hg"));
            }
        }

        for (Row row : intOrgDs) {
            if (null != row) {
                hgs.add(row.getLong("hg"));
            }
        }

        for (Row row : intBizPartnerDs) {
            if (null != row) {
                hgs.add(row.getLong("hg"));
            }
        }
        logger.info("CashFlowParallelQuery_getAssistBdHGIds:{}", System.currentTimeMillis() - startTime);
        intcustomerHG.close();
        intSupplierDs.close();
        intOrgDs.close();
        intBizPartnerDs.close();

        return hgs;
    }

    /**
     * Returns (asstype, assval, hg) for assist groups referenced by cash flow rows of the filtered
     * orgs and book type with a non-zero item, restricted to the configured assist types and to
     * the same period window as getCashFlowBaseFilter.
     */
    DataSet getGLAssistBdIds() {
        List<Object> flexfieldList = getBaseFlwxfield();
        SqlBuilder sb = new SqlBuilder();
        sb.append("select g.fflexfield asstype, g.fvalue assval, g.fid hg from t_gl_assist_bd g inner join t_gl_cashflow c on g.fid  = c.fassgrpid");
        sb.appendIn(" where g.fflexfield", flexfieldList);
        sb.appendIn(" and c.forgid", queryParam.getFilteredChildOrg().toArray());
        sb.append(" and c.fbooktypeid = ?", queryParam.getBookType());
        sb.append(" and c.fcfitemid != 0");
        Long periodId = queryParam.getPeriodIdByQueryType();
        Long periodEndId = queryParam.getPeriodEndIdByQueryType();
        // The end-period list comes from PeriodUtil.getPeriodIds, as in the cash flow filter, not
        // from the org-specific variant used for balances.
        sb.appendIn(" and c.FENDPERIODID", PeriodUtil.getPeriodIds(">", periodId).toArray());
        sb.append(" and c.FPERIODID <= ?", periodEndId);
        sb.append(" and c.FPERIODID >= ?", (periodId / GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L);
        // With assist details shown and assist-type items present, only those items count;
        // otherwise every non-zero item does.
        if (queryParam.isShowAssist()) {
            //辅助核算的现金流量项目取值
            Set<Long> cashflowItems = queryParam.getCashFlowItemIdsByAssistType();
            if (cashflowItems != null && !cashflowItems.isEmpty()) {
                sb.appendIn(" and c.fcfitemid", cashflowItems.toArray());
            }
        }
        DataSet glAssistBdDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sb);
        return glAssistBdDataSet;
    }


    /**
     * Flex fields of assist types whose values come from customers, suppliers, organisations or
     * business partners; they limit which assist groups are read.
     */
    List<Object> getBaseFlwxfield() {
        List<Object> flexfield = new ArrayList<>(3);
        QFilter sourceF = new QFilter("valuesource", QCP.in, new String[]{"bd_customer", "bd_supplier", "bos_org", "bd_bizpartner"});
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bd_asstacttype", "flexfield", new QFilter[]{sourceF}, null)) {
            for (Row row : ds) {
                flexfield.add(row.getString("flexfield"));
            }
        }
        return flexfield;
    }


    /**
     * Internal customers are those with a non-zero internal_company, enabled and in status C; the
     * cross join pairs each one with every flex field of the customer-sourced assist types.
     * Example: 3 customers and 2 such flex fields give 6 (id, flexfield) rows.
     */
    DataSet getIntCustomer() {

        QFilter uFilter = new QFilter("internal_company", QCP.not_equals, 0);
        QFilter enableFilter = new QFilter("enable", QCP.equals, true);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter[] qFilters = new QFilter[]{uFilter, statusFilter, enableFilter};

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bd_customer", "id", qFilters, null)) {
            QFilter valuesourceFilter = new QFilter("valuesource", QCP.equals, "bd_customer");
            DataSet bdAsstacttypeDataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[]{valuesourceFilter}, null);
            DataSet ds = dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[]{"id"}, new String[]{"flexfield"}).finish();
            return ds;
        }
    }


    /**
     * Applies the same rule as getIntCustomer to suppliers and the supplier-sourced assist types.
     */
    DataSet getIntSupplier() {

        QFilter uFilter = new QFilter("internal_company", QCP.not_equals, 0);
        QFilter enableFilter = new QFilter("enable", QCP.equals, true);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter[] qFilters = new QFilter[]{uFilter, statusFilter, enableFilter};

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bd_supplier", "id", qFilters, null)) {
            QFilter valuesourceFilter = new QFilter("valuesource", QCP.equals, "bd_supplier");
            DataSet bdAsstacttypeDataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[]{valuesourceFilter}, null);
            DataSet ds = dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[]{"id"}, new String[]{"flexfield"}).finish();
            return ds;
        }
    }


    /**
     * Applies the same rule as getIntCustomer to business partners and the assist types sourced
     * from them.
     */
    DataSet getIntBizPartner() {

        QFilter uFilter = new QFilter("internal_company", QCP.not_equals, 0);
        QFilter enableFilter = new QFilter("enable", QCP.equals, true);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter[] qFilters = new QFilter[]{uFilter, statusFilter, enableFilter};

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntBizPartner", "bd_bizpartner", "id", qFilters, null)) {
            QFilter valuesourceFilter = new QFilter("valuesource", QCP.equals, "bd_bizpartner");
            DataSet bdAsstacttypeDataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[]{valuesourceFilter}, null);
            DataSet ds = dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[]{"id"}, new String[]{"flexfield"}).finish();
            return ds;
        }
    }


    /**
     * Unlike the other party lookups, organisations count as internal by membership in the given
     * org set, and must also be enabled and in status C; the three conditions are combined into
     * one filter with and().
     */
    DataSet getIntOrg(Set<Long> orgcoll) {

        QFilter idFilter = new QFilter("id", QCP.in, orgcoll);
        QFilter enableFilter = new QFilter("enable", QCP.equals, true);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");

        QFilter[] qFilters = new QFilter[]{statusFilter.and(enableFilter).and(idFilter)};


        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bos_org", "id,name", qFilters, null)) {
            QFilter valuesourceFilter = new QFilter("valuesource", QCP.equals, "bos_org");
            DataSet bdAsstacttypeDataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[]{valuesourceFilter}, null);
            DataSet ds = dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[]{"id"}, new String[]{"flexfield"}).finish();
            return ds;
        }

    }

    /**
     * The leaf level starts from the first non-null of the leaf, org, cash flow and common assist
     * schemas, and each later one is passed to that first schema's setParent; the parent level
     * groups by cfitem, and the total level has no grouping.
     */
    private SumSchema getSumSchema() {
        DataSchema leafSchema = null;
        leafSchema = put(leafSchema, getLeafSchema());
        leafSchema = put(leafSchema, getOrgSchema());
        leafSchema = put(leafSchema, getCashFlowSchema());
        leafSchema = put(leafSchema, getComAssistSchema());

        DataSchema parentSchema = getCashFlowSchema();
        DataSchema totalSchema = getTotalSchema();
        return new SumSchema(leafSchema, parentSchema, totalSchema);
    }

    /**
     * A null input with a null result keeps null, so when the leaf and org schemas are absent the
     * cash flow schema becomes the start.
     */
    private DataSchema put(DataSchema result, DataSchema input) {
        if (result == null)
            result = input;
        else
            result.setParent(input);
        return result;
    }

    /**
     * An empty grouping sums all rows into one total row.
     */
    private DataSchema getTotalSchema() {
        String[] grpBy = new String[]{};
        return getDataSchema(grpBy, unLeafSchemaSumBy);
    }

    private DataSchema getCashFlowSchema() {
        String[] grpBy = new String[]{"cfitem"};
        return getDataSchema(grpBy, unLeafSchemaSumBy);
    }

    /**
     * Groups by the selected common assist names; with none selected the grouping is empty.
     */
    private DataSchema getComAssistSchema() {
    	List<String> grpBy = new ArrayList<>(2);
    	grpBy.addAll(this.queryParam.getComAssistValsList().stream()
                .map(comassist -> (String) comassist.t1).collect(Collectors.toList()));
        return getDataSchema(grpBy.toArray(new String[0]), unLeafSchemaSumBy);
    }

    DataSchema getOrgSchema() {
        // Returns null when organisations are not shown, and put then skips this level.
        if (!queryParam.isShowOrg()) {
            return null;
        }
        String[] grpBy = new String[]{"cfitem", "orgid"};
        return getDataSchema(grpBy, unLeafSchemaSumBy);
    }

    /**
     * Leaf rows always carry both local and foreign sums, whatever the currency option.
     */
    private static final String[] LEAF_SCHEMA_SUMBY =
            new String[]{"amount", "amountfor", "yearamount", "yearamountfor"};

    /**
     * Returns null when there are neither common assists nor assist details. Otherwise it groups
     * by cfitem, orgid and the common assists, plus assgrp when details are shown or no common
     * assist exists. Example: common assists [a] with details off give cfitem, orgid, a.
     */
    DataSchema getLeafSchema() {
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        if (CollectionUtils.isEmpty(commonAssists) && !queryParam.isShowAssist()) {
            return null;
        }
        List<String> groupBy = Lists.newArrayList("cfitem", "orgid");
        groupBy.addAll(commonAssists);
        if (commonAssists.isEmpty() || queryParam.isShowAssist()) {
            groupBy.add("assgrp");
        }
        if (queryParam.isOriCurrencyEnabled() && queryParam.getCurType() == CurType.ALL) {
            // 现金流量有币别字段，但相加后原币就没有意义，所以只有查询全部币别的时候才需要分组
            groupBy.add("currencyid");
        }
        return getDataSchema(groupBy.toArray(new String[0]), LEAF_SCHEMA_SUMBY);
    }

    /**
     * Column names are resolved against outPutRowMeta, so the constructor must have built it
     * first.
     */
    DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
        return DataSchema.getDataSchema(groupBy, sumBy, outPutRowMeta);
    }

    /**
     * Period-mode cash flow filter: positive items only, optional original currency, endperiod
     * among the ids PeriodUtil returns for ">" the start period, and period from the rounded-down
     * start up to the end.
     */
    private List<QFilter> getCashFlowBaseFilter() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", QCP.in, queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", QCP.equals, queryParam.getBookType()));
        list.add(new QFilter("cfitem", QCP.large_than, 0));
        if (queryParam.isSingleCurrencySpecified()) {
            list.add(new QFilter("oricurrency", QCP.equals, queryParam.getCurrency()));
        }

        Long periodId = queryParam.getPeriodIdByQueryType();
        Long periodEndId = queryParam.getPeriodEndIdByQueryType();
        list.add(new QFilter("endperiod", QCP.in, PeriodUtil.getPeriodIds(">", periodId)));
        list.add(new QFilter("period", QCP.less_equals, periodEndId));
        list.add(new QFilter("period", QCP.large_equals, (periodId / GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L));
        return list;
    }

    /**
     * Init mode has no period range; it takes non-zero items and rows whose tabdelete is "0".
     */
    private List<QFilter> getInitCashFlowFilter() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", QCP.in, queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", QCP.equals, queryParam.getBookType()));
        list.add(new QFilter("cfitem", QCP.not_equals, 0));
        if (queryParam.isSingleCurrencySpecified()) {
            list.add(new QFilter("oricurrency", QCP.equals, queryParam.getCurrency()));
        }
        list.add(new QFilter("tabdelete", QCP.equals, "0"));
        return list;
    }

    /**
     * Outside from-init mode the column order matches getCashFlowLogSel position by position
     * (amounts, cfitem, currencyid, optional orgid and assgrp, period, endperiod, common assists),
     * so the two datasets can be unioned. oricurrency is renamed currencyid and org becomes orgid
     * to fit outPutRowMeta.
     */
    private String getCashFlowSel() {
        List<String> sels = new ArrayList<>(10);
        if (!queryParam.isQueryFromInit()) {
        	//非初始化现金流取数，需要当期发生额字段
        	sels.add("amount");
            sels.add("amountfor");
        }
        sels.add("yearamount");
        sels.add("yearamountfor");

        sels.add("cfitem");
        sels.add("oricurrency currencyid");
        if (queryParam.isShowOrg()) {
            sels.add("org orgid");
        }
        // assgrp is also read in the internal-unit modes even when not displayed, because the join
        // needs it; the tasks remove it afterwards.
        if (queryParam.isShowAssist() || queryParam.isUnShowInsideCf() || queryParam.isOnlyShowInsideCf()) {
            sels.add("assgrp");
        }

        //  如果是期间，需要ByPeriod
        if (!queryParam.isQueryFromInit()) {
            sels.add("period");
            sels.add("endperiod");
        }

        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            sels.add(comassist);
        }
        return sels.toString().replace("[", "").replace("]", "");
    }

    /**
     * 现金流量补录表
     */
    private String getCashFlowLogSel() {
        // Log rows have no separate yearly figure, so amount and amountfor are read twice, the
        // second time under the yearly aliases; each log amount therefore counts in both the
        // period and the year columns.
        List<String> sels = new ArrayList<>(10);

        sels.add("amount");
        sels.add("amountfor");
        sels.add("amount yearamount");
        sels.add("amountfor yearamountfor");

        sels.add("cfitem");
        sels.add("currency currencyid");
        if (queryParam.isShowOrg()) {
            sels.add("org orgid");
        }
        if (queryParam.isShowAssist() || queryParam.isUnShowInsideCf() || queryParam.isOnlyShowInsideCf()) {
            sels.add("assgrp");
        }
        //  需要ByPeriod
        sels.add("period");
        //需要构造endperiod字段：补录表没有，查询后的dataset加入id为最大值的endperiod
        sels.add("99999999999 endperiod");
        // Common assists come last, as in getCashFlowSel, so the union lines up.
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            sels.add(comassist);
        }
        return sels.toString().replace("[", "").replace("]", "");
    }

    /**
     * assgrp appears only when assist details are shown, which is why the tasks drop it from
     * joined data otherwise; period and endperiod are not part of the output.
     */
    private RowMeta getOutPutRowMeta() {
        List<Field> fieldList = new ArrayList<>(8);
        fieldList.add(new Field("amountfor", DataType.BigDecimalType));
        fieldList.add(new Field("amount", DataType.BigDecimalType));
        fieldList.add(new Field("yearamountfor", DataType.BigDecimalType));
        fieldList.add(new Field("yearamount", DataType.BigDecimalType));
        fieldList.add(new Field("cfitem", DataType.LongType));
        fieldList.add(new Field("currencyid", DataType.LongType));
        if (queryParam.isShowOrg()) {
            fieldList.add(new Field("orgid", DataType.LongType));
        }
        if (queryParam.isShowAssist()) {
            fieldList.add(new Field("assgrp", DataType.LongType));
        }
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            fieldList.add(new Field(comassist, DataType.LongType));
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * Builds an in-memory dataset with one row per id, each row a one-element array, so fields and
     * dataType must describe exactly one column; the Algo name falls back to an empty string when
     * no class is given.
     */
    private DataSet createDatSet(Class clazz, List<String> fields, List<DataType> dataType, Set<Long> fValList) {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fields.toArray(new String[fields.size()]), dataType.toArray(new DataType[dataType.size()]));
        Algo algo = Algo.create(Objects.isNull(clazz) ? "" : clazz.getName());
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        for (Long row : fValList) {
            builder.append(new Object[]{
                    row
            });
        }
        return builder.build();
    }

    /**
     * Builds at most one IN filter per common assist key. Explicit selections win and keep only
     * positive ids; keys without a usable selection fall back to the data-permission ids from
     * ComAssistService for the chosen orgs, or the parent org when none are chosen. Example: a
     * selection {a: [0, 5]} plus permitted ids for a and b give a IN [5] and b IN its permitted
     * ids.
     */
    private List<QFilter> getComassistFilter() {
        List<Tuple2<String, Set<Long>>> comAssistValsList = queryParam.getComAssistValsList();
        Map<String, QFilter> map = new HashMap<>(comAssistValsList.size());
        for (Tuple2<String, Set<Long>> comAssistVals : comAssistValsList) {
            String comassist = comAssistVals.t1;
            Set<Long> values = comAssistVals.t2;
            if (!CollectionUtils.isEmpty(values)) {
                List<Object> filterValues = new ArrayList<>(values.size());
                values.forEach(e -> {
                    // Non-positive ids are dropped; a selection holding only such ids adds no
                    // filter here and leaves the key to the permission fallback.
                    if (e > 0) {
                        filterValues.add(e);
                    }
                });
                if (!CollectionUtils.isEmpty(filterValues)) {
                    map.put(comassist, new QFilter(comassist, QCP.in, filterValues));
                }
            }
        }
        List<Long> orgs = CollectionUtils.isEmpty(queryParam.getOrgs()) ? Lists.newArrayList(queryParam.getPorg()) : queryParam.getOrgs();
        queryParam.getCommonAssists().forEach(commonAssist -> ComAssistService.getDataPermIds(commonAssist, orgs, "id")
                .ifPresent(ids -> {
                    if (!map.containsKey(commonAssist.key)) {
                        map.put(commonAssist.key, new QFilter(commonAssist.key, QCP.in, ids));
                    }
                }));
        logger.info("getComassistFilter filters :" + map.values());

        return Lists.newArrayList(map.values());
    }

    /**
     * Turns profit-and-loss balances into cash flow rows booked to each org's profit item; orgs
     * with no item whose isprefit is true get no rows, and null is returned when none has one.
     * Balances are read per account table for the single given period and grouped by org and the
     * shown common assists. Each group yields one row whose yearly amount is (year credit − year
     * debit) + (end − begin), in foreign and local currency.
     */
    DataSet getProfitCashflow(List<Long> orgs, long period, String itemIdKey) {

        Map<Long, Long> orgProfits = new HashMap<>(orgs.size());
        for (long org : orgs) {
            // itemIdKey is "id" or "masterid", as chosen by execute, so the stored cfitem is
            // either the item id or its master id.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", org);
            DynamicObject prefitDyn = QueryServiceHelper.queryOne("gl_cashflowitem", itemIdKey, new QFilter[]{new QFilter("isprefit", QCP.equals, true), orgFilter});
            if (prefitDyn != null) {
                orgProfits.put(org, prefitDyn.getLong(itemIdKey));
            }
        }

        if (MapUtils.isNotEmpty(orgProfits)) {

            StringBuilder selector = new StringBuilder("org,account,beginlocal,endlocal," +
                    "yeardebitlocal,yearcreditlocal,beginfor,endfor,yeardebitfor,yearcreditfor");

            // Common assists join the selection, grouping and key only when they are shown;
            // otherwise rows are grouped by org alone.
            List<Tuple2<String, Set<Long>>> comassistList = queryParam.isShowComassist() ? queryParam.getComAssistValsList() : new ArrayList<>();
            List<QFilter> comassistQfs = new ArrayList<>(comassistList.size());
            List<String> groupBys = new ArrayList<>(comassistList.size() + 1);
            groupBys.add("org");
            for (Tuple2<String, Set<Long>> tuple2 : comassistList) {
                selector.append(",").append(tuple2.t1);
                groupBys.add(tuple2.t1);
                // An assist adds a filter only when some selected value is non-zero; all-zero
                // selections still group but do not filter.
                if (tuple2.t2.stream().anyMatch(e -> e != 0L)) {
                    comassistQfs.add(new QFilter(tuple2.t1, QCP.in, tuple2.t2));
                }
            }

            //  获取损益类
            QueryParam param = new QueryParam();
            // Accounts whose account type is "4", with only leaf balances and the substractPL
            // option on.
            QFilter accountFilter = new QFilter("accounttype.accounttype", QCP.equals, "4");
            param.setAccountFilter(accountFilter);
            param.setOnlyLeafAcctBal(Boolean.TRUE);
            param.setSubstractPL(Boolean.TRUE);
            param.getCustomFilter().addAll(comassistQfs);

            if (queryParam.isSingleCurrencySpecified()) {
                param.setCurrencyIds(new Long[]{queryParam.getCurrency()});
            }

            logger.info("getProfitCashflow param: " + param.toString());

            // Orgs are grouped by the account table in force for the period, so each table needs
            // one balance call.
            Map<Long, List<Long>> accounttableIdByOrgs = getAccounttableIdByOrg(orgProfits.keySet(), queryParam.getBookType(), period);
            DataSet balanceDs = null;
            for (Map.Entry<Long, List<Long>> entry : accounttableIdByOrgs.entrySet()) {
                DataSet dataSet = BalanceQueryExecutor.getInstance().getBalance(selector.toString(), entry.getValue().toArray(new Long[0]),
                        queryParam.getBookType(), entry.getKey(), period, period, param);
                if (balanceDs == null) {
                    balanceDs = dataSet;
                } else {
                    balanceDs = balanceDs.union(dataSet);
                }
            }

            Map<String, Tuple<BigDecimal, BigDecimal>> amountMap = new HashMap<>();
            if (balanceDs != null) {
                balanceDs = balanceDs.groupBy(groupBys.toArray(new String[0]))
                        .sum("beginfor").sum("endfor").sum("yeardebitfor").sum("yearcreditfor")
                        .sum("beginlocal").sum("endlocal").sum("yeardebitlocal").sum("yearcreditlocal")
                        .finish();
                while (balanceDs.hasNext()) {
                    Row row = balanceDs.next();
                    logger.info("getProfitCashflow balanceDs row : " + row.toString());
                    // The key is the org followed by each assist value, joined by "_". Example:
                    // org 100 with assist values 7 and 9 gives 100_7_9, which is split back into
                    // its parts when rows are built.
                    StringBuilder key = new StringBuilder(row.getString("org"));
                    for (Tuple2<String, Set<Long>> tuple2 : comassistList) {
                        key.append("_").append(row.get(tuple2.t1));
                    }
                    amountMap.compute(key.toString(), (k, v) -> {
                        if (v == null) {
                            v = Tuple.create(BigDecimal.ZERO, BigDecimal.ZERO);
                        }
                        // Worked example: yearcreditlocal 500, yeardebitlocal 200, beginlocal 100
                        // and endlocal 150 give 300 + 50 = 350 as the local yearly amount; the
                        // foreign figures follow the same steps.
                        BigDecimal yearAmountFor = row.getBigDecimal("yearcreditfor").subtract(row.getBigDecimal("yeardebitfor"));
                        BigDecimal amountFor = row.getBigDecimal("endfor").subtract(row.getBigDecimal("beginfor"));
                        BigDecimal yearAmountLocal = row.getBigDecimal("yearcreditlocal").subtract(row.getBigDecimal("yeardebitlocal"));
                        BigDecimal amountLocal = row.getBigDecimal("endlocal").subtract(row.getBigDecimal("beginlocal"));
                        Tuple<BigDecimal, BigDecimal> curSumTuple = Tuple
                                .create(yearAmountFor.add(amountFor),       //yearAmountFor
                                        yearAmountLocal.add(amountLocal));

                        // merge adds the new pair into the running pair item by item, so repeated
                        // keys accumulate.
                        v.merge(curSumTuple, BigDecimal::add, BigDecimal::add);
                        return v;
                    });
                }
            }
            logger.info("getProfitCashflow amountMap : " + amountMap.toString());
            List<Object[]> objs = new ArrayList<>(amountMap.size());
            amountMap.forEach((key, amount) -> {
                List<Object> fieldList = new ArrayList<>(10);
                String[] s = key.split("_");
                long org = Long.parseLong(s[0]);
                // Row order must match getRowProfitMata: two zero period amounts, yearly foreign,
                // yearly local, the org's profit item, the query currency, an optional org, period
                // and GLUtil.MAX_PERIOD outside from-init mode, then the assist parts of the key.
                fieldList.add(0);
                fieldList.add(0);
                fieldList.add(amount.item1);
                fieldList.add(amount.item2);
                fieldList.add(orgProfits.get(org));
                fieldList.add(queryParam.getCurrency());
                if (queryParam.isShowOrg()) {
                    fieldList.add(org);
                }
                if (!queryParam.isQueryFromInit()) {
                    fieldList.add(period);
                    fieldList.add(GLUtil.MAX_PERIOD);
                }
                for (int i = 1; i <= comassistList.size(); i++) {
                    fieldList.add(s[i]);
                }
                objs.add(fieldList.toArray(new Object[0]));
            });
            DataSet profitBalance = Algo.create(this.getClass().getName()).createDataSet(objs.iterator(), getRowProfitMata());
            // In the internal-unit modes, assgrp is removed from the selected columns when details
            // are hidden, matching what the tasks do for the other sources.
            if (isUnShowInsideCf || isOnlyShowInsideCf) {
                //需要把assgrp字段剔除
                List<String> cols = GLUtil.getDataSetCols(profitBalance);
                List<String> colsRemoveAss = new ArrayList<>(cols);
                if (!queryParam.isShowAssist()) {
                    // 如果不输出辅助项信息，去掉分组辅助项
                    colsRemoveAss.remove("assgrp");
                    profitBalance = profitBalance.select(colsRemoveAss.toArray(new String[0]));
                }
            }
            return profitBalance;
        }
        return null;
    }

    /**
     * 获取损益结转数据保存rowMeta
     *
     * @return RowMeta
     */
    RowMeta getRowProfitMata() {
        // Same leading columns as outPutRowMeta, with period and endperiod added outside from-init
        // mode and no assgrp column.
        List<Field> fieldList = new ArrayList<>(8);
        fieldList.add(new Field("amountfor", DataType.BigDecimalType));
        fieldList.add(new Field("amount", DataType.BigDecimalType));
        fieldList.add(new Field("yearamountfor", DataType.BigDecimalType));
        fieldList.add(new Field("yearamount", DataType.BigDecimalType));
        fieldList.add(new Field("cfitem", DataType.LongType));
        fieldList.add(new Field("currencyid", DataType.LongType));
        if (queryParam.isShowOrg()) {
            fieldList.add(new Field("orgid", DataType.LongType));
        }
        //  如果是期间，需要ByPeriod
        if (!queryParam.isQueryFromInit()) {
            fieldList.add(new Field("period", DataType.LongType));
            fieldList.add(new Field("endperiod", DataType.LongType));
        }
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            fieldList.add(new Field(comassist, DataType.LongType));
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * Groups orgs by the account table that AccountRefUtils reports for the book type and period.
     * Example: orgs 1 and 2 on table T and org 3 on table U give {T: [1, 2], U: [3]}.
     */
    Map<Long, List<Long>> getAccounttableIdByOrg(Set<Long> orgIds, Long bookTypeId, long periodId) {
        Map<Long, List<Long>> accountTableIdAndOrgs = new HashMap<>();
        for (Long orgId : orgIds) {
            accountTableIdAndOrgs.compute(AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId), (k, v) -> {
                if (v == null) {
                    v = new ArrayList<>(orgIds.size());
                }
                v.add(orgId);
                return v;
            });
        }
        return accountTableIdAndOrgs;
    }

    // 获取 【期初现金流量】考虑上年转账排除的项目
    private Set<Long> getExcCfitemIds(long orgId, long orgViewId) {
        // Reads the item ids in T_GL_CASHFLOWITEMEXC for the orgs that AccSysUtil.getChildOrgId
        // returns for this org and view; in from-init mode these are added to the item set, so
        // those items still get tree nodes.
        Set<Long> itemIds = new HashSet<>();
        Set<Long> orgParent = new HashSet<>();
        orgParent.add(orgId);
        Set<Long> childOrgIds = AccSysUtil.getChildOrgId("10", orgViewId, orgParent, true);

        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fdataid  FROM T_GL_CASHFLOWITEMEXC  WHERE");
        sql.appendIn(" fuseorgid", new ArrayList<Object>(childOrgIds));
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql)) {
            for (Row row : ds) {
                itemIds.add(row.getLong("fdataid"));
            }
        }

        return itemIds;
    }

    /**
     * True when AccSysUtil.getChildOrgId finds any child of the parent org in the report's view;
     * that turns on the extra item pass into allCfIdMap.
     */
    private boolean isVirtualOrg() {
        Set<Long> orgParent = new HashSet<>();
        orgParent.add(queryParam.getPorg());
        Set<Long> childOrgId = AccSysUtil.getChildOrgId("10", queryParam.getOrgViewId(), orgParent, false);
        if (!CollectionUtils.isEmpty(childOrgId)) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites a flag read by execute and by filter logging; maps and row layouts are not
     * rebuilt.
     */
    void setUnShowInsideCf(boolean unShowInsideCf) {
        this.isUnShowInsideCf = unShowInsideCf;
    }

    void setOnlyShowInsideCf(boolean onlyShowInsideCf) {
        this.isOnlyShowInsideCf = onlyShowInsideCf;
    }

    /**
     * Replaces the parameters only; maps, row metas and summing columns built from the previous
     * parameters are kept.
     */
    void setQueryParam(CashFlowQueryParam queryParam) {
        this.queryParam = queryParam;
    }

}
