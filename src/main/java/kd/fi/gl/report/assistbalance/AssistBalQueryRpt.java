/*
 * Builds the general ledger assist-accounting balance report dataset. A query turns the report
 * filter into a MulOrgQPRpt and a list of balance filters. It then reads balance rows, balance-log
 * rows and, when profit and loss is subtracted, voucher rows, and feeds them all into one
 * AssistBalanceProcessor. The processor's subtotals and totals are limited, sorted and turned into
 * the output dataset. With sum-by-year the period range is split per year and the results are
 * merged. Export runs in two phases on one instance: queryExportBalance reads only raw balances
 * and caches the log and voucher datasets, then batchCalExportBalance runs once per batch of those
 * rows and accumulates the grand total in totalSubtotal.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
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
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportServiceProxyPlugin;
import kd.bos.event.AfterQueryEvent;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.model.Context;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.assistbalance.batch.AssistBalBatchHelper;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.AssistSubtotalKey;
import kd.fi.gl.report.assistbalance.model.BalanceUnitVO;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.RawPLVoucherRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.report.assistbalance.model.TreeGroupKey;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.AssgrpUtil;
import kd.fi.gl.util.BaseDataUtil;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.FastKey;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GzipBase64Serializer;
import kd.fi.gl.util.MulCurReportUtil;
import kd.fi.gl.vo.AssistTreeStyleVO;
import kd.fi.gl.vo.NameHistoryVO;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.gl.extpoint.report.IReportAccountFilterProcess;
import kd.sdk.fi.gl.extpoint.report.IReportColumnExtProcess;

/**
 * 核算余额表查询
 */
public class AssistBalQueryRpt extends AbstractReportListDataPlugin {

	private static final Log LOG = LogFactory.getLog(AssistBalQueryRpt.class);

	/**
	 * Custom-param key under which the tree display style is passed as JSON; query parses it into
	 * an AssistTreeStyleVO.
	 */
	private static final String CACHE_KEY = "AssistRptTxtFilterPlugin_param";

	/**
	 * Assist columns are named from this prefix by position: index 0 gives "assval", index 1 gives
	 * "assval1", index 2 gives "assval2".
	 */
	private static final String ASSIST_FIELD_PREFIX = "assval";

	/**
	 * Set on every call of query(ReportQueryParam, Object) and read later by getBalanceDataset,
	 * parseBalanceFilters and getColumns.
	 */
	private ReportQueryParam reportQueryParam;

	/**
	 * Rebuilt on each query call; queryYear overwrites its start and end periods year by year, so
	 * after a multi-year query it holds the last year's range.
	 */
	private MulOrgQPRpt qParam;

	/**
	 * End date of the query's end period; names of assist values are resolved as of this date and
	 * it is written into the namectrldate column.
	 */
	private Date nameCtrlDate;

	/**
	 * Grand total carried across export batches: the first batch stores its total here and later
	 * batches merge their totals into it.
	 */
	private AssistBalanceSubtotal totalSubtotal = null;
	/**
	 * True only after batchCalExportBalance; switches the row limit to Integer.MAX_VALUE and makes
	 * the query reuse balanceList, balanceRowMeta and the cached export datasets.
	 */
	private boolean exportAll = false;
	/**
	 * Read from the context on each export batch; on the last batch it triggers clearing of the
	 * dealt PL subtotal keys and the final unit decision.
	 */
	private boolean finalDataSetBatch = false;
	/**
	 * When true, query stops after reading raw balances and, in the same pass, fills
	 * exportBalanceLogDs and exportPlVoucherDs for later batches.
	 */
	private boolean queryBalanceOnly = false;
	/**
	 * Rows of the current export batch, iterated in place of a fresh balance query when exportAll
	 * is set.
	 */
	private List<Row> balanceList = null;
	/**
	 * Row layout captured by queryExportBalance; batch runs need it to locate fields in
	 * balanceList rows.
	 */
	private RowMeta balanceRowMeta = null;
	/**
	 * Balance-log and PL voucher datasets read once in the balance-only pass; each batch reads a
	 * copy, so these originals are never consumed.
	 */
	private DataSet exportBalanceLogDs = null;
	private DataSet exportPlVoucherDs = null;
	/**
	 * Row limit scaled by the subtotal tolerance, e.g. 100000 rows and tolerance 1.2 give 120000;
	 * also used as the initial capacity of the limited subtotal list.
	 */
	int realMaxRowLimit;
	/**
	 * Unit ids seen across export batches; collection stops once it holds two, because two units
	 * already rule out a single total unit.
	 */
	private Set<Long> exportUnitIds = null;

	/**
	 * Assist column names in use, kept free of duplicates; exported to the context by
	 * queryExportBalance.
	 */
	private List<String> flexFieldNames = new ArrayList<>(8);

	/**
	 * Stays empty unless an account filter is present; then it holds the account ids resolved from
	 * the filtered master ids and narrows the flex balance and log queries.
	 */
	private Set<Long> accountIdSet = Collections.emptySet();

	private static IAccountQueryService accountService = (IAccountQueryService) BDGLServiceFactory.getService(IAccountQueryService.class);

	/**
	 * First export phase: runs a balance-only query and registers in the context what later
	 * batches need (parameters, name date, assist columns, combined-assist count and assist
	 * filters). It must run on this instance before batchCalExportBalance, which relies on
	 * balanceRowMeta and the cached log and voucher datasets.
	 */
	public DataSet queryExportBalance(ReportQueryParam reportQueryParam, Context context) throws Throwable {
		queryBalanceOnly = true;
		DataSet dataSet = query(reportQueryParam, null);
		balanceRowMeta = dataSet.getRowMeta();
		context.registerContext("qParam", qParam);
		context.registerContext("nameCtrlDate", nameCtrlDate);
		context.registerContext("flexFieldNames", flexFieldNames);
		context.registerContext("comAssistCount", qParam.getCOMASSIST_BAL_LIST().size());
		List<AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(reportQueryParam);
		context.registerContext("assistFilterEntries", assistFilterEntries);
		return dataSet;
	}

	/**
	 * Second export phase, called once per batch of rows from the balance-only pass. It reuses
	 * this instance's cached state and registers the running total, then lets report extension
	 * plugins post-process the batch dataset through the after-query event.
	 */
	public DataSet batchCalExportBalance(ReportQueryParam reportQueryParam, Context context, List<Row> batchList, List<Plugin> reportExtPlugins) throws Throwable {
		exportAll = true;
		// The unboxing needs the context to hold a Boolean under this key.
		finalDataSetBatch = (Boolean) context.query("finalDataSetBatch");
		queryBalanceOnly = false;
		balanceList = batchList;
		DataSet dataSet = query(reportQueryParam, null);

		context.registerContext("totalSubtotal", totalSubtotal);
		context.registerContext("qParam", qParam);
		if (finalDataSetBatch) {
			// The dealt PL subtotal keys live in the shared AssistBalanceContext across batches,
			// so they are cleared only once the last batch is done.
			AssistBalanceContext.get().getPlDealedSubtotalKeys().clear();
		}
		if (!CollectionUtils.isEmpty(reportExtPlugins)) {
			ReportServiceProxyPlugin reportQueryProxy = new ReportServiceProxyPlugin(reportExtPlugins);
			AfterQueryEvent event = new AfterQueryEvent(reportQueryParam, dataSet);
			reportQueryProxy.fireAfterQuery(event);
			dataSet = event.getDataSet();
		}
		return dataSet;
	}

	/**
	 * Gives account-filter extension plugins a chance to rewrite the query parameter in place; it
	 * runs only when the account filter item exists and has a value.
	 */
	public void preAccountFilter(ReportQueryParam reportQueryParam) {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
		if (itemInfo != null && itemInfo.getValue() != null) {
			PluginProxy<IReportAccountFilterProcess> pluginProxy
					= PluginProxy.create(IReportAccountFilterProcess.class, IReportAccountFilterProcess.class.getName());
			pluginProxy.callReplace(plugin -> {
				((IReportAccountFilterProcess) plugin).filterAccount(reportQueryParam);
				return null;
			});
		}
	}

	@Override
	@SdkDeprecated
	public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
		// Flex items and the account extension must be applied before MulOrgQPRpt reads the
		// filter, or the query parameters would miss their changes.
		kd.fi.gl.util.FlexUtils.preInitFlexItem(reportQueryParam.getFilter(), false);
		preAccountFilter(reportQueryParam);
		qParam = new MulOrgQPRpt(reportQueryParam.getFilter(), "gl_rpt_assistbalance");
		this.reportQueryParam = reportQueryParam;

		if (qParam.isSumbyyear()) {
			return queryYear(reportQueryParam);
		}

		return query(reportQueryParam);
	}

	/**
	 * Runs the report once per fiscal year of the range and merges the results. Detail rows are
	 * grouped by assist values, account number and year, the groups are emitted in ascending key
	 * order, and rows without an account number (the totals) are appended after all detail rows.
	 */
	private DataSet queryYear(ReportQueryParam reportQueryParam) {
		List<Tuple<SubsidiaryPeriod, SubsidiaryPeriod>> periodTuples = ReportUtils
				.generatePeriodTupleByYear(qParam.getStartPeriod(), qParam.getEndPeriod());
		// A single year needs no merging; the one result only gets its periodyear column.
		if (periodTuples.size() == 1) {
			DataSet yearDataSet = query(reportQueryParam);
			yearDataSet = ReportUtils.addPeriodYearField(yearDataSet, periodTuples.get(0).item1.getPeriodyear());
			return yearDataSet;
		}

		List<FilterItemInfo> flexFilterItems = reportQueryParam.getFilter().getFlexFilterItems();
		// Group key fields follow the assist column naming, e.g. two flex items give assval,
		// assval1, number, periodyear.
		List<String> groupKeys = new ArrayList<>(flexFilterItems.size() + 2);
		for (int i = 0; i < flexFilterItems.size(); i++) {
			groupKeys.add(String.format("%s%s", ASSIST_FIELD_PREFIX, i == 0 ? "" : i));
		}
		groupKeys.add("number");
		groupKeys.add("periodyear");

		Map<String, List<Object[]>> groupData = new HashMap<>(128);
		RowMeta rowMeta = null;
		List<Integer> groupKeyIndexes = null;
		List<Object[]> totalData = new ArrayList<>(periodTuples.size());
		for (Tuple<SubsidiaryPeriod, SubsidiaryPeriod> periodTuple : periodTuples) {
			// Narrowing qParam to this year is what makes the shared query(ReportQueryParam) read
			// only this year's balances.
			qParam.setStartPeriod(periodTuple.item1.getPeriod());
			qParam.setEndPeriod(periodTuple.item2.getPeriod());

			DataSet yearDataSet = query(reportQueryParam);
			if (yearDataSet.isEmpty()) {
				continue;
			}
			yearDataSet = ReportUtils.addPeriodYearField(yearDataSet, periodTuple.item1.getPeriodyear());
			// Field positions are taken from the first non-empty year and reused for every later
			// year, so all years are expected to share one row layout.
			if (Objects.isNull(rowMeta)) {
				rowMeta = yearDataSet.getRowMeta();
				RowMeta finalRowMeta = rowMeta;
				groupKeyIndexes = groupKeys.stream().map(field -> finalRowMeta.getFieldIndex(field)).collect(Collectors.toList());
			}
			List<Integer> finalGroupKeyIndexes = groupKeyIndexes;
			int accountNumberIndex = rowMeta.getFieldIndex("number");

			yearDataSet.forEachRemaining(row -> {
				Object[] data = ((AbstractRow)row).values();
				// An empty account number marks a total row; those are kept apart so they end up
				// last.
				if (StringUtils.isEmpty((String) data[accountNumberIndex])) {
					totalData.add(data);
				} else {
					// Values are joined with underscores, e.g. assist values 5 and 7, account 1122
					// and year Y give "5_7_1122_Y". Keys sort as strings, so "10_..." comes before
					// "9_...".
					String key = finalGroupKeyIndexes.stream().map(x -> String.valueOf(data[x])).collect(Collectors.joining("_"));
					if (groupData.containsKey(key)) {
						List<Object[]> datas = groupData.get(key);
						datas.add(data);
					} else {
						List<Object[]> datas = new ArrayList<>();
						datas.add(data);
						groupData.put(key, datas);
					}
				}
			});
		}
		List<Object[]> sortedData = new ArrayList<>(128);
		List<String> sortedKeys = groupData.keySet().stream().sorted().collect(Collectors.toList());
		sortedKeys.stream().forEach(key -> sortedData.addAll(groupData.get(key)));
		sortedData.addAll(totalData);
		// No year returned data, so no row layout was ever captured and an empty dataset is
		// returned.
		if (Objects.isNull(rowMeta)) {
			return GLUtil.getEmptyDS(this.getClass());
		}
		DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(sortedData, rowMeta);

		return dataSet;
	}

	/**
	 * Core single-range query. It reads the tree style and row limits, builds the assist balance
	 * dataset and, for non-export-only runs, replaces tree node names with their historical names
	 * and appends the name-control date column.
	 */
	private DataSet query(ReportQueryParam reportQueryParam) {
		int maxRowLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac","fi.gl.report.assistbalance.showsize",100000);//10w
		// The tolerance is parsed from a string parameter; a non-numeric value makes parseDouble
		// throw NumberFormatException.
		double subtotalTolerance = Double.parseDouble(BillParamUtil.getStringValue("83bfebc8000017ac","fi.gl.report.assistbalance.subtotaltolerance","1"));
		Optional<AssistTreeStyleVO> treeStyle = Optional.empty();
		Map<String, Object> customParam = reportQueryParam.getCustomParam();
		String paramStr = (String) customParam.get(CACHE_KEY);
		if(StringUtils.isNotEmpty(paramStr)){
			treeStyle = Optional.of(SerializationUtils.fromJsonString(paramStr, AssistTreeStyleVO.class));
			// A specific-level display with level 0 is treated as no tree style at all.
			boolean isSpecificLevelButWithZero = AssistShowType.SpecificLevel
					.getValue() == treeStyle.get().getShowType()
					&& treeStyle.get().getSpecificLevel() == 0;
			if (isSpecificLevelButWithZero) {
				treeStyle = Optional.empty();
			}
		}

		if (CollectionUtils.isEmpty(qParam.getChildOrg())) {
			return GLUtil.getEmptyDS(this.getClass());
		}

		Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(qParam.getEndPeriod(), qParam.getEndPeriod());
		// Both arguments are the end period, so the map holds just that period and the name date
		// is its end date.
		nameCtrlDate = periodMap.get(qParam.getEndPeriod()).getEnddate();

		realMaxRowLimit = (int)(maxRowLimit * subtotalTolerance);
		LOG.info("real limit max rows:" + realMaxRowLimit);
		// Export batches pass Integer.MAX_VALUE so that a batch is never cut by the display limit.
		DataSet assistBalanceDs = queryAssistBalanceSet(reportQueryParam, qParam, exportAll ? Integer.MAX_VALUE : realMaxRowLimit, treeStyle);

		if (assistBalanceDs.isEmpty()) {
			return assistBalanceDs;
		}

		// The balance-only export pass needs the raw rows untouched, so tree names and the date
		// column are skipped.
		if (queryBalanceOnly) {
			return assistBalanceDs;
		}

		//构建树形的辅助核算
		if (treeStyle.isPresent()) {
			DataSet assistDataSet = this.buildTreeAssistDataSet(assistBalanceDs, treeStyle.get());
			assistBalanceDs = this.joinTreeAssistDataSet(assistBalanceDs, assistDataSet);
		}

		// Added after the tree join, so this namectrldate is the only one in the output; the
		// join's own copy is dropped by its final select.
		assistBalanceDs = assistBalanceDs.addField(DateUtils.getYearMonthDayFuncStr(this.nameCtrlDate), "namectrldate");


		return assistBalanceDs;
	}

	/**
	 * Left-joins the assist name dataset on treeid and then reselects the original columns, with
	 * treename replaced by the historical name when one was found. Rows without a match keep their
	 * treename, and the extra joined columns are dropped by the last select.
	 */
	private DataSet joinTreeAssistDataSet(DataSet result, DataSet assistDataSet){

		// The column list is taken before the join, so it contains only the result's original
		// columns.
		List<String> finalCols = this.getLeftJoinAssistDataSetCols(result);
		List<String> cols = GLUtil.getDataSetCols(result);

		result = result
				.join(assistDataSet, JoinType.LEFT)
				.on("treeid",  "treeid")
				.select(cols.toArray(new String[0]), new String[]{"assvalname",  "namectrldate"})
				.finish()
				.select(finalCols.toArray(new String[0]));
		return result;
	}

	/**
	 * Column layout of the tree name dataset: assist id, historical name, and the date that name
	 * is valid for.
	 */
	private static final  String[] ASSIST_FLEX_NAMES = new String[]{"treeid", "assvalname", "namectrldate"};

	/**
	 * @param ds
	 * @param assistTreeStyleVO
	 * @return treeid, assvalname, namectrldate
	 */
	private DataSet buildTreeAssistDataSet(DataSet ds, AssistTreeStyleVO assistTreeStyleVO){

		BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(assistTreeStyleVO.getEntityId());
		String nameProp = entity.getNameProperty();

		NameHistoryVO nameHistoryVO = new NameHistoryVO(assistTreeStyleVO.getEntityId(), qParam.getPorg(), String.format("id,%s name", nameProp), this.nameCtrlDate);
		// The column holding the tree assist id is passed through the thread cache under this key;
		// getColumns reads the same key.
		String treeAssistAlias = (String) ThreadCache.get("_tree_assist_field");
		// The dataset is iterated through a copy so the original stays unread for the later join;
		// total rows are skipped because they carry no assist id.
		for (Row row : ds.copy()) {
			if (!row.get("_rowtype").equals("Total")) {
				nameHistoryVO.addAssId(row.getLong(treeAssistAlias));
			}
		}
		Collection<NameHistoryVO> nameHistoryVOS = Collections.singletonList(nameHistoryVO);
		// Fills each NameHistoryVO's id-to-name map with the names valid at its name-control date.
		BaseDataUtil.queryBaseDataByDate(nameHistoryVOS);
		DataType[] dataTypes = new DataType[]{DataType.LongType, DataType.StringType, DataType.DateType};
		RowMeta rowMeta = RowMetaFactory.createRowMeta(ASSIST_FLEX_NAMES, dataTypes);
		DataSetBuilder builder = Algo.create(this.getClass().getName() + "buildTreeAssistDataSet").createDataSetBuilder(rowMeta);

		for (NameHistoryVO vo : nameHistoryVOS) {
			vo.getAssIdNameMap().entrySet()
					.stream().forEach(x ->
							builder.append(new Object[]{
									x.getKey(),
									StringUtils.isEmpty(x.getValue()) ? null : x.getValue(),
									vo.getNameCtrlDate()
							}));
		}
		return builder.build();
	}

	/**
	 * Returns the dataset's column names in order, with treename replaced by a case expression
	 * that prefers the joined assvalname.
	 */
	private List<String> getLeftJoinAssistDataSetCols(DataSet ds){
		RowMeta rowMeta = ds.getRowMeta();
		Field[] fields = rowMeta.getFields();

		List<String> list = new ArrayList<>(fields.length);
		for (Field field : fields) {
			if("treename".equals(field.getName())){
				list.add("case when assvalname is null then treename else assvalname end as treename");
			}else {
				list.add(field.getName());
			}
		}
		return list;
	}

	/**
	 * Main pipeline. It builds the balance filters and account tree, loads balance rows (or the
	 * current export batch), balance-log rows and optionally PL voucher rows into the processor,
	 * then computes subtotals and totals. These are filtered to leaf accounts when requested, cut
	 * to the row limit, sorted, expanded for the assist tree and written to the output dataset. In
	 * balance-only mode it returns right after the raw balance query and caches the log and
	 * voucher datasets for the export batches.
	 */
	private DataSet queryAssistBalanceSet(ReportQueryParam reportQueryParam, MulOrgQPRpt qParam, int maxRowLimit, Optional<AssistTreeStyleVO> treeStyle) {
		// These static instance counters are reset so the counts logged at the end cover only this
		// query.
		AssistSubtotalKey.INIT_COUNT = 0;
		AssistBalanceKey.INIT_COUNT = 0;
		TreeGroupKey.INIT_COUNT = 0;
		AccIDSumUpTree.INIT_COUNT = 0;
		FastKey.INIT_COUNT = 0;
		BalanceUnitVO.INIT_COUNT = 0;

		PerformanceWatch watch = new PerformanceWatch(AssistBalQueryRpt.class, "assist_balance_query", false);
		Boolean isShowByDC = ReportUtils.getShowByActDCSysParam(qParam.getPorg());


		AssistBalanceContext.get().setIsEnableCurrencyGroup(qParam.getCurType());
		watch.start("buildAccTreeModel");
		Tuple<List<QFilter>, IAccountTreeModel> qFiltersAndAccModel = this.parseBalanceFilters();
		qFiltersAndAccModel.item1.stream()
				.filter(Objects::nonNull)
				.forEach(x -> {
					if (Objects.equals(x.getProperty(), "account")) {
						// The account filter holds master ids; they are resolved to concrete
						// account ids in every entity org of the account table.
						QFilter masterIdQf = new QFilter("masterid", "in", x.getValue());
						this.accountIdSet = new HashSet<>(64);
						DataSet accountDataSet = accountService.queryAccount(qParam.getAllEntityOrgSet(), 0L, qParam.getAccountTable(), Collections.singletonList(masterIdQf), "id");
						accountDataSet.forEachRemaining(row -> this.accountIdSet.add(row.getLong("id")));
					}
				});
		watch.stop();
		IAccountTreeModel accTreeModel = qFiltersAndAccModel.item2;
		// No account survived the filters, so there is nothing to read.
		if (accTreeModel.getFilterAccountIds().isEmpty()) {
			return GLUtil.getEmptyDS(this.getClass());
		}

		List<AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(reportQueryParam);
		List<String> orderAssistProps = assistFilterEntries.stream().map(AssistFilterEntry::getProperty).collect(
				Collectors.toList());
		List<Tuple<String, String>> assistFieldAndProps = new LinkedList<>();
		for (int i = 0; i < orderAssistProps.size(); i++) {
			String assistProp = orderAssistProps.get(i);
			// Same naming as ASSIST_FIELD_PREFIX: assist filter order fixes the column, e.g. the
			// third filter maps to "assval2".
			String flexFieldName = ASSIST_FIELD_PREFIX + (i == 0 ? "" : i);
			assistFieldAndProps.add(Tuple.create(flexFieldName, assistProp));
			if (!flexFieldNames.contains(flexFieldName)) {
				flexFieldNames.add(flexFieldName);
			}
		}
		boolean isShowOrigin = qParam.isQueryCurrency();
		boolean isZeroAmtNoDisplay = qParam.isNoZeroAmount();
		LOG.info("query params as: isShowOrigin : {}, isZeroAmtNoDisplay: {}, ! isSynCurrency - {}",
				isShowOrigin, isZeroAmtNoDisplay, !qParam.isSynCurrency());

		List<Object[]> accountTreeData = accTreeModel.getAccountTreeData();
		AssistBalanceProcessor processor = new AssistBalanceProcessor(maxRowLimit, qParam, isShowByDC, isShowOrigin, assistFieldAndProps, accTreeModel, accountTreeData);
		processor.setExportAll(exportAll);
		processor.setFinalDataSetBatch(finalDataSetBatch);
		Map<Long, Set<Long>> availableOrgAccMidsMap = new HashMap<>(8);
		// Each account tree row carries the account master id at index 1 and the org id at index
		// 3. The map lets processBalance drop balance rows whose org and account pair is outside
		// the tree.
		for (Object[] orgAccMid : accountTreeData) {
			long orgId = (Long) orgAccMid[3];
			long accMid = (Long) orgAccMid[1];
			availableOrgAccMidsMap.putIfAbsent(orgId, new HashSet<>(8));
			availableOrgAccMidsMap.get(orgId).add(accMid);
		}
		watch.start("getBalanceDataset, include sort on dataset");
		if (queryBalanceOnly) { // 仅获取余额数据
			DataSet balanceDs = getBalanceDataset(qFiltersAndAccModel.item1, isShowOrigin, isZeroAmtNoDisplay);
			if (DebugTrace.enable()) {
				DataSetHelper.logDataSet("balancedataset_result", balanceDs);
			}
			// The log and voucher datasets are read here once so that export batches can reuse
			// copies instead of querying again.
			List<QFilter> balanceLogFilters = BalancePureQueryService.buildBalanceLogQFilters(qParam.getEndPeriod());
			FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance_log", assistFilterEntries, accountIdSet, false);
			exportBalanceLogDs = AssistBalBatchHelper.getBalanceLogDataset(balanceLogFilters, qParam, flexDynamicOrmVO, qParam.getCOMASSIST_BAL_LIST());
			if (DebugTrace.enable()) {
				DataSetHelper.logDataSet("balancelogdataset_result", exportBalanceLogDs);
			}
			if (qParam.isSubstractPL()) {
				exportPlVoucherDs = AssistBalBatchHelper.getPLVoucherDataset(qParam, assistFilterEntries, accTreeModel.getFilterAccountIds(), qParam.getCOMASSIST_BAL_LIST(), qParam.getCOMASSIST_VOUCHER_LIST(), false);
				if (DebugTrace.enable()) {
					DataSetHelper.logDataSet("PLVoucherDataset_result", exportPlVoucherDs);
				}
			}
			return balanceDs;
		}

		Iterator<Row> rowIterator;
		RowMeta balRowMeta;
		// Export batches feed the stored batch rows with the layout saved by the balance-only
		// pass; otherwise balances are queried now and filtered to the tree level.
		if (exportAll) {
			rowIterator = balanceList.iterator();
			balRowMeta = balanceRowMeta;
		} else {
			DataSet dataSet = getBalanceDataset(qFiltersAndAccModel.item1, isShowOrigin, isZeroAmtNoDisplay);
			if (DebugTrace.enable()) {DataSetHelper.logDataSet("balancedataset_result", dataSet);}
			balRowMeta = dataSet.getRowMeta();
			dataSet = processor.assistTreeLevelFilter(dataSet, treeStyle);
			rowIterator = dataSet;
		}
		processBalance(qParam, watch, processor, availableOrgAccMidsMap, rowIterator, balRowMeta);

		watch.start("compute aggregate cache");
		// Runs after all balances are added and before the log and voucher rows are applied.
		processor.computeAggregateCache();
		watch.stop();

		watch.start("getBalanceLogDataset");
		DataSet balanceLogDs;
		if (exportAll) {
			// A copy is read because the cached dataset is shared by every export batch.
			balanceLogDs = exportBalanceLogDs.copy();
		} else {
			List<QFilter> balanceLogFilters = BalancePureQueryService.buildBalanceLogQFilters(qParam.getEndPeriod());
			FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance_log", assistFilterEntries, accountIdSet, false);
			balanceLogDs = AssistBalBatchHelper.getBalanceLogDataset(balanceLogFilters, qParam, flexDynamicOrmVO, qParam.getCOMASSIST_BAL_LIST());
		}
		watch.stop();
		if (DebugTrace.enable()) {
			DataSetHelper.logDataSet("balancelogdataset_result", balanceLogDs);
		}
		List<String> balanceLogFieldIndexes = DataSetHelper.getIndexFieldName(balanceLogDs.getRowMeta());
		List<Tuple<String, Integer>> logAssistFields = AssistBalBatchHelper.getAssistFieldIndex(balanceLogFieldIndexes);
		List<Tuple<String, Integer>> logComAssistFields = AssistBalBatchHelper.getComAssistFieldIndex(balanceLogFieldIndexes);

		// Log rows get the same tree-level filter as the balance rows so that both cover the same
		// assist values.
		balanceLogDs = processor.assistTreeLevelFilter(balanceLogDs, treeStyle);

		watch.start("loop balance log dataset");
		int i = 0;

		Long sTick = System.currentTimeMillis();
		while (balanceLogDs.hasNext()) {
			i++;

			RawBalanceRow rawBalanceLogRow = new RawBalanceRow(balanceLogDs.next(), balanceLogFieldIndexes, logAssistFields, logComAssistFields);

			processor.processBalanceLog(rawBalanceLogRow, isShowOrigin);
		}
		LOG.info("database records statistic: balance log count: {}, cost: {}", i, System.currentTimeMillis() - sTick);
		watch.stop();

		// Profit and loss voucher amounts are subtracted only when the query asks for it; export
		// batches read a copy of the dataset cached in the balance-only pass.
		if (qParam.isSubstractPL()) {// 本年利润处理
			DataSet plVoucherSet;
			if (exportAll) {
				plVoucherSet = exportPlVoucherDs.copy();
			} else {
				watch.start("getPLVoucherDataset");
				plVoucherSet = AssistBalBatchHelper.getPLVoucherDataset(qParam, assistFilterEntries, accTreeModel.getFilterAccountIds(), qParam.getCOMASSIST_BAL_LIST(), qParam.getCOMASSIST_VOUCHER_LIST(), false);
				watch.stop();
				if (DebugTrace.enable()) {
					DataSetHelper.logDataSet("PLVoucherDataset_result", plVoucherSet);
				}
			}
			List<String> plVoucherFieldIndexes = DataSetHelper.getIndexFieldName(plVoucherSet.getRowMeta());
			List<Tuple<String, Integer>> plVoucherAssistFields = AssistBalBatchHelper.getAssistFieldIndex(plVoucherFieldIndexes);
			List<Tuple<String, Integer>> plVoucherComAssistFields = AssistBalBatchHelper.getComAssistFieldIndex(plVoucherFieldIndexes);

			watch.start("loop PLVoucher dataset");
			plVoucherSet = processor.assistTreeLevelFilter(plVoucherSet, treeStyle);

			i = 0;
			sTick = System.currentTimeMillis();
			while (plVoucherSet.hasNext()) {
				RawPLVoucherRow rawPLVoucherRow = new RawPLVoucherRow(plVoucherSet.next(), plVoucherFieldIndexes, plVoucherAssistFields, plVoucherComAssistFields);
				i++;
				processor.subtractPLVoucher(rawPLVoucherRow);
			}

			LOG.info("database records statistic: PL voucher count: {}, cost: {}", i, System.currentTimeMillis() - sTick);
			watch.stop();
		}

		watch.start("sort and compute");

		//计算小计和合计结果
		Tuple<List<AssistBalanceSubtotal>, List<AssistBalanceSubtotal>> subtotals = processor.computeSubTotalAndTotal(isZeroAmtNoDisplay);
		List<AssistBalanceSubtotal> showSubtotals = subtotals.item1;
		List<AssistBalanceSubtotal> totals = subtotals.item2;

		//只显示末级科目
		if (qParam.isShowLeafAccount()) {
			AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();
			showSubtotals = showSubtotals
					.stream()
					.filter(x -> accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId()).isLeaf())
					.collect(Collectors.toList());
		}

		//小计为空，合计也为空
		if (showSubtotals.isEmpty()) {
			// Totals without any visible subtotal are dropped, so an empty report has no total
			// row.
			totals.clear();
		}
		watch.stop();

		watch.start("sort with assist code");
		// A subtotal is added before the estimate is checked, so the one that first exceeds the
		// limit and the next one are both kept. For example, with a limit of 10 and 4 rows per
		// subtotal the estimate grows 4, 8, 12, the fourth subtotal is added and the loop stops
		// with four kept.
		int estimateRows = 0;
		List<AssistBalanceSubtotal> limitShowSubtotals = new ArrayList<>(realMaxRowLimit);
		for (AssistBalanceSubtotal subtotal: showSubtotals) {
			limitShowSubtotals.add(subtotal);
			if(estimateRows > maxRowLimit){
				break;
			}
			estimateRows+=subtotal.estimateTargetRowCount();
		}
		LOG.info("limitShowSubtotals size: {} / total: {}, estimate rows:{}, maxRowLimit: {}",limitShowSubtotals.size(),showSubtotals.size(),estimateRows,maxRowLimit);
		// Assist numbers are looked up only for the kept subtotals and drive the sort order.
		List<Map<Long,String>> entityNumbers = AssistBalBatchHelper.getAssistNumbersWithSubtotals(assistFilterEntries, limitShowSubtotals);
		BalanceSubtotalSorter sorter = new BalanceSubtotalSorter(entityNumbers);
		List<AssistBalanceSubtotal> sortedSubtotals;

		// In export, each batch's total is merged into totalSubtotal and removed from this batch's
		// output, so the grand total is not repeated per batch.
		if (exportAll) {
			if (CollectionUtils.isNotEmpty(totals)) {
				if (Objects.nonNull(totalSubtotal)) {
					totalSubtotal.getAmount().merge(totals.get(0).getAmount(), true);
				} else {
					totalSubtotal = totals.get(0);
				}
				totals = new ArrayList<>(1);
			}
			sortedSubtotals = sorter.executeForAssist(limitShowSubtotals, !qParam.isSynCurrency());
		} else {
			sortedSubtotals = sorter.executeForFlat(limitShowSubtotals, !qParam.isSynCurrency());
		}

		//缓存排序后的科目ID
		boolean cacheAccount = BillParamUtil.getBooleanValue("83bfebc8000017ac","fi.gl.assistbal.cacheaccount.enable",false);

		if (cacheAccount) {
			Set<Long> accountIds = new HashSet<>(64);

			sortedSubtotals.stream()
					.forEach(subtotal -> accountIds.add(subtotal.getSampleBalanceKey().getAccountId()));

			String cacheKey = String.format("%s:%s", reportQueryParam.getCustomParam().get("pageId"), "cacheAccountIds");
			CacheHelper.getDistributeCache(CacheModule.report).put(cacheKey, GzipBase64Serializer.serializeCompressAndEncode(accountIds));
		}
		watch.stop();

		watch.start("show by assist tree");

		// Expands the sorted subtotals by the assist tree style and places the totals.
		List<AssistBalanceSubtotal> finalSubtotals = processor.calculateByAssist(sortedSubtotals, totals, treeStyle, sorter);
		LOG.info("finalSubtotals.size(): " + finalSubtotals.size());

		watch.stop();
		watch.start("build output dataset");
		// Must run before the dataset is built because it sets the showTotalUnit custom parameter.
		calcShowTotalUnit(finalSubtotals);
		// The predicate given here is true for every subtotal whose type is not Total.
		DataSet result = DataSetHelper.buildDataSet(finalSubtotals, new AssistBalanceDSMeta(assistFilterEntries, qParam, qParam.getCOMASSIST_BAL_LIST().size()).build(), maxRowLimit, x -> SubtotalType.Total != x.getType());

		watch.stop();

		LOG.info("AssistKey constructor instance times: " + AssistSubtotalKey.INIT_COUNT);
		LOG.info("AssistBalanceKey constructor instance times: " + AssistBalanceKey.INIT_COUNT);
		LOG.info("TreeGroupKey constructor instance times: " + TreeGroupKey.INIT_COUNT);
		LOG.info("AccIDSumUpTree constructor instance times: " + AccIDSumUpTree.INIT_COUNT);
		LOG.info("FastKey constructor instance times: " + FastKey.INIT_COUNT);
		LOG.info("BalanceUnitVO constructor instance times: " + BalanceUnitVO.INIT_COUNT);
		if (DebugTrace.enable()) {
			DataSetHelper.logDataSet(AssistBalQueryRpt.class.getSimpleName() + "/assistbalance_result_dataset", result);
		}
		LOG.info(watch.show());
		return result;
	}

	/**
	 * Feeds balance rows into the processor. Each row is wrapped, preprocessed for the period
	 * range, currency and quantity settings, and skipped when its org and account master id are
	 * not in the account tree. The watch phase opened by the caller is closed on the first row (or
	 * at the end when there are none).
	 */
	private void processBalance(MulOrgQPRpt qParam, PerformanceWatch watch, AssistBalanceProcessor processor, Map<Long, Set<Long>> availableOrgAccMidsMap, Iterator<Row> rowIterator, RowMeta balRowMeta) {
		Long cycleTick = 0L;
		int skippedSize = 0;
		Long sTick = 0L;
		int i = 0;
		int balanceRowLimit = getBalanceRowLimit();
		boolean isShowOrigin = qParam.isQueryCurrency();
		List<String> balanceFieldIndexes = DataSetHelper.getIndexFieldName(balRowMeta);
		List<Tuple<String, Integer>> assistFields = AssistBalBatchHelper.getAssistFieldIndex(balanceFieldIndexes);
		List<Tuple<String, Integer>> comAssistFields = AssistBalBatchHelper.getComAssistFieldIndex(balanceFieldIndexes);
		while (rowIterator.hasNext()) {
			if (i++ == 0) {
				watch.stop();
				sTick = System.currentTimeMillis();
				cycleTick = sTick;
				watch.start("loop balance dataset");
			}
			Row row = rowIterator.next();

			RawBalanceRow rawBalanceRow = new RawBalanceRow(row, balanceFieldIndexes, assistFields, comAssistFields);
			// Preprocessing uses the current start and end periods, which queryYear changes per
			// year.
			rawBalanceRow.preprocess(qParam.getStartPeriod(), qParam.getEndPeriod(), isShowOrigin, qParam.isShowQty());
			if (DebugTrace.enable()) {
				LOG.info("rawbalancerow: {}", rawBalanceRow);
			}
			Set<Long> availableMids = availableOrgAccMidsMap.get(rawBalanceRow.orgId);
			if (null == availableMids || !availableMids.contains(rawBalanceRow.accMid)) {
				skippedSize++;
				continue;
			}
			processor.processBalance(rawBalanceRow);
			// The counter also counts skipped rows, so progress logs and the size check use the
			// number of rows read, not the number processed.
			if (i % 100000 == 0) {
				LOG.info("assist_balance_query balance one cycle (100000 rows) count: {}, cost: {}", i, System.currentTimeMillis() - cycleTick);
				cycleTick = System.currentTimeMillis();
			}
			this.exceedLimitSizeThrowTip(i, balanceRowLimit);
		}
		watch.stop();
		LOG.info("database records statistic: balance count {}, skipped rows: {}, cost: {}", i, skippedSize, System.currentTimeMillis() - sTick);
	}

	/**
	 * Throws when the count is strictly above the limit, e.g. with a limit of 8000000 the row
	 * numbered 8000001 triggers the message.
	 */
	private void exceedLimitSizeThrowTip(int count, int maxRowLimit) {
		if (count > maxRowLimit) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("查询数据结果超出“%1$d”条，请缩小查询范围，分批查询。", "AssistBalQueryRpt_0", "fi-gl-report", new Object[0]),
					maxRowLimit));
		}
	}

	/**
	 * Decides whether a single total unit can be shown for quantities, only when quantities are
	 * displayed. In export, summed quantity always allows it; otherwise unit ids are gathered
	 * across batches and, on the last batch, the flag is true only when exactly one unit was seen.
	 */
	private void calcShowTotalUnit(List<AssistBalanceSubtotal> finalSubtotals) {
		if (!qParam.isShowQty()) {
			return;
		}
		if (exportAll) {
			if (qParam.isShowSumQty()) {
				qParam.setCustomParam("showTotalUnit", true);
			} else {
				if (exportUnitIds == null) {
					exportUnitIds = new HashSet<>(4);
				}
				// Two distinct units are enough to decide the flag is false, so later batches stop
				// collecting.
				if (exportUnitIds.size() < 2) {
					AssistBalBatchHelper.collectAllUnitIds(finalSubtotals, exportUnitIds);
				}
				if (finalDataSetBatch) {
					qParam.setCustomParam("showTotalUnit", !exportUnitIds.isEmpty() && exportUnitIds.size() <= 1);
				}
			}
		} else {
			AssistBalBatchHelper.computeShowTotalUnitAndSingleUnit(finalSubtotals, qParam);
		}
	}

	private int getBalanceRowLimit() {
		return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.assistbal.balance.query.size", 8000000);
	}

	/**
	 * Builds and runs the raw balance query: amount fields (original, multi-currency and quantity
	 * as requested), combined assist fields, account, org, period, optional count, unit and
	 * currency, plus the flex assist columns and filters. The passed filter list is extended in
	 * place.
	 */
	private DataSet getBalanceDataset(List<QFilter> balanceQfilters, boolean isShowOrigin, boolean isZeroAmtNoDisplay) {
		//期初、借贷、本年累计、期末原币金额
		Set<String> amountFields = new HashSet<>(8);
		if (isShowOrigin) {
			amountFields.add("beginfor");
			amountFields.add("debitfor");
			amountFields.add("creditfor");
			amountFields.add("yeardebitfor");
			amountFields.add("yearcreditfor");
			amountFields.add("endfor");
		}
		String mulcur = qParam.getFilterInfo().getString("mulcur");
		MulCurReportUtil.addBalanceAmountFields(amountFields,mulcur);

		//期初、借贷、本年累计、期末数量
		if (qParam.isShowQty()) {
			amountFields.add("beginqty");
			amountFields.add("debitqty");
			amountFields.add("creditqty");
			amountFields.add("yeardebitqty");
			amountFields.add("yearcreditqty");
			amountFields.add("endqty");
		}

		//分组信息
		List<String> allSelectFields = new ArrayList<>(8);
		allSelectFields.addAll(amountFields);
		allSelectFields.addAll(qParam.getCOMASSIST_BAL_LIST());

		// One element holding several comma-separated fields; the list is joined with commas
		// later.
		allSelectFields.add("account,org orgid,period,endperiod");

		if (isZeroAmtNoDisplay) {
			allSelectFields.add("count");
		}
		if (qParam.isShowQty()) {
			allSelectFields.add("measureunit");
		}
		if (!qParam.isSynCurrency()) {
			allSelectFields.add("currency currencyid");
		}
		FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance", reportQueryParam, accountIdSet, false);
		MainEntityType mainEntityType = flexDynamicOrmVO.getMainEntityType();
		String orderBy = "";
		// In the balance-only pass rows are ordered by each flex column descending; the first
		// space-separated token drops any alias, e.g. "assgrp.x alias" orders by "assgrp.x desc".
		if (queryBalanceOnly) {
			List<String> flexFields = flexDynamicOrmVO.getSelectFields();
			List<String> orderFields = new ArrayList<>(flexFields.size());
			for (int i = 0; i < flexFields.size(); i++) {
				String flexOrderField = flexFields.get(i).split(" ")[0];
				orderFields.add(flexOrderField + " desc");
			}
			orderBy = String.join(",", orderFields);
		}
		balanceQfilters.addAll(flexDynamicOrmVO.getFilters());
		allSelectFields.addAll(flexDynamicOrmVO.getSelectFields());

		if (DebugTrace.enable()) {
			balanceQfilters.stream().forEach(x -> LOG.info("BalancePureQueryService.queryBalanceByAssist, Qfilter: {}", x.toString()));
		}
		List<AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(reportQueryParam);
		Set<Long> assgrpIds = AssgrpUtil.queryAssgrpIds(assistFilterEntries);
		// When the assist filters resolve to specific assist group ids, the balance query is
		// limited to them.
		if (CollectionUtils.isNotEmpty(assgrpIds)) {
			balanceQfilters.add(new QFilter("assgrp", "in", assgrpIds));
		}

		// The -1 argument passes no row limit to the query.
		DataSet balanceDs = BalancePureQueryService.queryBalanceByAssist(
				mainEntityType,
				String.join(",", allSelectFields),
				balanceQfilters.toArray(new QFilter[]{}),
				orderBy,
				-1,
				"gl_balance"
		);

		if (DebugTrace.enable()) {
			DataSetHelper.logDataSet(AssistBalQueryRpt.class + "/balance", balanceDs);
		}
		return balanceDs;
	}

	/**
	 * Builds the balance filters and account tree model from the report parameters. It throws when
	 * no entity org is available, and falls back to the selected orgs when no filtered child org
	 * is found.
	 */
	private Tuple<List<QFilter>, IAccountTreeModel> parseBalanceFilters() {
		if (CollectionUtils.isEmpty(qParam.getAllEntityOrgSet())) {//有组织无账簿
			throw new KDBizException(ResManager.loadKDString("查询组织为空或者在查询期间未初始化，请选择组织后重新查询。",
					"AssistBalQueryRpt_1", "fi-gl-report", new Object[0]));
		}
		kd.fi.gl.common.Tuple<Set<Long>, Set<Long>> accTuple = RptUtil.getAccTuple2(reportQueryParam, qParam);
		Set<Long> accIds = accTuple.item1;
		Set<Long> measureunitList = parseMeasureUnits();
		Set<Long> currencyIds = parseCurrencyIds();
		Set<Long> childOrg = qParam.getFilteredChildOrg();
		if (childOrg.isEmpty()) {
			LOG.info("failed to get child orgs, fall back to use the selected org: {}", qParam.getOrgs());
			// The fallback orgs are added to the set returned by getFilteredChildOrg.
			childOrg.addAll(qParam.getOrgs());
		}
		return BalancePureQueryService.buildBalanceQFilters(
				childOrg.toArray(new Long[]{}),
				qParam.getBookType(),
				qParam.getAccountTable(),
				qParam.getStartPeriod(),
				qParam.getEndPeriod(),
				false,
				currencyIds,
				measureunitList,
				accIds,
				qParam.isShowLeafAccount(),
				qParam);
	}

	/**
	 * Collects the ids of the measure units chosen in the filter; with no filter item or no value
	 * it returns an empty set.
	 */
	private Set<Long> parseMeasureUnits() {
		Set<Long> measureunitList = new HashSet<>(8);
		FilterItemInfo unitInfo = reportQueryParam.getFilter().getFilterItem("measureunits");
		if (unitInfo != null) {
			List<DynamicObject> value = (List<DynamicObject>) unitInfo.getValue();
			if (value != null) {
				for (DynamicObject dyn : value) {
					measureunitList.add(dyn.getLong("id"));
				}
			}
		}
		return measureunitList;
	}

	/**
	 * A single currency id is returned only when amounts are not converted to the base currency
	 * and not all currencies are selected; otherwise the set is empty.
	 */
	private Set<Long> parseCurrencyIds() {
		Set<Long> currencyIds = new HashSet<>(1);
		if (!qParam.isSynCurrency() && !qParam.isAllCurrency()) {// 不折本位币，同时币别筛选几种币
			currencyIds.add(qParam.getCurrency());
		}
		return currencyIds;
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		List<kd.fi.gl.common.Tuple<String, String>> assTypenameList = ReportHelper.buildAssTypenameList(reportQueryParam);

		//从缓存中获取参数
		String treeAssistAlias = (String) ThreadCache.get("_tree_assist_field");
		List<AbstractReportColumn> allColumns = new AssistBalHelper(qParam).getReportColumn(columns, assTypenameList,treeAssistAlias);
		PluginProxy<IReportColumnExtProcess> pluginProxy
				= PluginProxy.create(IReportColumnExtProcess.class, IReportColumnExtProcess.class.getName());
		List<List<AbstractReportColumn>> extColumns
				= pluginProxy.callReplace(plugin -> plugin.getColumns(getQueryParam(), allColumns));
		return extColumns.stream().findFirst().orElse(allColumns);
	}
}
