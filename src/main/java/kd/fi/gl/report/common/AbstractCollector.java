/*
 * Accumulates account-balance report rows into the shared SumSchema stores and turns them into the
 * final report DataSet. Rows are first mapped to a queried account: leaf accounts go to the raw
 * leaf store, and parents or over-deep accounts go to the raw parent store. finish() runs every
 * registered selector over batched filters, either sequentially or on worker threads guarded by a
 * latch, and hands each row plus this collector to the selector's output function. getData() then
 * drains the raw stores into the leaf, parent and total schemas, nets debit against credit,
 * adjusts quantity fields and sorts the rows. execute() pads accounts that have no data, joins
 * account info, appends the total row and adds currency fields; selectors must be added before
 * finish().
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.accbalance.AccBalEmptyRowCollUtil;
import kd.fi.gl.report.accbalance.AccBalReportQuery;
import kd.fi.gl.util.GLUtil;

/**
 * Declared abstract; all accumulated figures live in the SumSchema taken from the report query, so
 * rows from every selector batch and thread land in the same maps.
 */
public abstract class AbstractCollector implements ICollector {

	private static final Log logger = LogFactory.getLog(AbstractCollector.class);
	private static final int PARALLELISM = 4;
	/**
	 * Keyed by worker thread name, so two failures on one thread keep only the later message;
	 * finish() throws with the first value it finds.
	 */
	private Map<String, String> errorMap = Collections.synchronizedMap(new HashMap<>());
	private IReportQuery reportQuery;
	private SumSchema sumSchema;
	private QueryParamRpt qpRpt;
	private OutPutIndex fieldIndex;
	/**
	 * Position of the account column in every row array; collect() rewrites this slot to the
	 * resolved account id before routing.
	 */
	private int accountIndex;
	private List<ISelector> selectors;
	/**
	 * Per-store row count at which the multi-threaded qing path flushes its aggregate to a cache;
	 * 262144 when the parameter yields nothing else.
	 */
	int MAX_SIZE = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.dataschema.batchlimit", 262144);

	/**
	 * Only references are taken here; selectors start empty and are filled through addSelector
	 * before finish().
	 */
	public AbstractCollector(IReportQuery reportQuery) {
		this.reportQuery = reportQuery;
		this.sumSchema = reportQuery.getSumSchema();
		this.qpRpt = reportQuery.getQueryParam();
		this.fieldIndex = reportQuery.getOutPutIndex();
		this.accountIndex = this.fieldIndex.getAccountIndex();
		this.selectors = new ArrayList<>();

	}

	@Override
	public void addSelector(ISelector selector) {
		selectors.add(selector);
	}

	/*
	 * 1、如果是叶子节点，那么将数据输入到叶子节点数据输出存储中，并会传递到父亲节点数据输出存储中最后传递到合计的输出存储中。
	 * 2、如果本身是一个汇总节点，那么就会向上遍历，找到第一个在查询科目中的节点，就将数据输入到对应的输出存储中，并依次向上传递。
	 * 输出存储的合并是以数据消费者执行
	 */
	@Override
	public void collect(Object[] value) {
		// Rows with no positive count, no year balance and no begin/end balance are dropped here,
		// unless hide-unused is on, in which case isDifYearAndZero is always false.
		if (isDifYearAndZero(value)) {
			return;
		}
		// A hit in the master id map means the account itself is queried, so the row keeps its
		// level and only its account slot changes to the node id.
		TreeNode account = (TreeNode) reportQuery.getMasterIdMap().get(value[accountIndex]);
		if (account != null) { // 直接找到科目
			value[accountIndex] = ((TreeNode) reportQuery.getMasterIdMap().get(value[accountIndex])).getId();
			outPutRawData(value);
			return;
		}
		// Otherwise look the master id up in the full map and climb parents until a node whose
		// number is in the number map; after 15 climbs the row is discarded, so a leaf 16 levels
		// under any queried account never shows.
		account = (TreeNode) reportQuery.getAllMasterIdMap().get(value[accountIndex]);
		int i = 0;
		while (account != null && reportQuery.getAccNumIdMap().get(account.getPropValue("number")) == null) {
			account = ((TreeNode) reportQuery.getAllMasterIdMap().get(account.getId())).getParent();// 向上递归的找
			if (++i >= 15) {
				logger.info("foreach 15 time still not found, force quit");
				return;
			}
		}
		if (account == null) {
			logger.info("masterid " + value[accountIndex] + "not found!");
			return;
		}
		// When the found node's id is not in the id map, swap it for the node with the same
		// number, so later id-based lookups in the output methods succeed.
		if (reportQuery.getIdMap().get(account.getId()) == null) { // id不一致
			account = (TreeNode) reportQuery.getAccNumIdMap().get(account.getPropValue("number"));
		}
		value[accountIndex] = account.getId();
		// 找到父就只展示父级数据
		boolean isLeaf = (boolean) account.getPropValue("isleaf");
		// A row landing on a non-leaf account loses its assist group, so it sums at account level
		// instead of one line per assist combination.
		if (!isLeaf && fieldIndex.getAssgrpIndex() != -1) {
			value[fieldIndex.getAssgrpIndex()] = null;
		}
		if (isLeaf) {
			outPutRawData(value);
		} else {
			outPutParentRawData(value, account);
		}
	}

	@Override
	public DataSet finish() {
		// Pairs each selector with its filter batches; the total batch count sizes the latch
		// below.
		List<Tuple2<ISelector, List<QFilter[]>>> selToQFilterList = new ArrayList<>(8);
		int cnt = 0;
		// Filters are cut into fixed-size batches on each selector's split field, 5 per batch
		// unless the parameter sets another size; cnt counts every batch of every selector.
		int splitSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.accbalance.org.splitsize", 5);
		for (ISelector selector : selectors) { // 将qFilter进行切割为多个批次的qFilter
			QFilter[] qFilters = selector.getQFilters();
			List<QFilter[]> splitQFilters = RptUtil.splitQFilterByFixedSize(qFilters, selector.getSplitField(), splitSize);
			cnt += splitQFilters.size();
			selToQFilterList.add(new Tuple2<>(selector, splitQFilters));
		}
		boolean isSingleThread = BillParamService.isEnableSingleThread();
		// Sequential path: only for the qing entity with single-thread enabled; every batch runs
		// on the caller thread and getData() runs once at the end.
		if ("gl_rpt_accbalance_qing".equals(this.qpRpt.getEntityId()) && isSingleThread) {
			for (Tuple2<ISelector, List<QFilter[]>> tuple : selToQFilterList) {
				List<QFilter[]> splitQFilters = tuple.t2;
				for (QFilter[] splitQFilter : splitQFilters) {
					ISelector selector = tuple.t1;
					OutPutFunction opFunction = selector.getOutPutFunction();
					try (DataSet dataSet = selector.getDataSet(splitQFilter)) {
						dataSet.forEachRemaining(row -> opFunction.output(row, this));
					}
				}
			}
			List<Object[]> data = getData();
			DataSet ds = cacheDs(data);
			return  execute(ds);
		} else {
			// Holds cache ids of partial results flushed by workers; its synchronized wrapper lets
			// several tasks append concurrently.
			List<String> cacheIds = Collections.synchronizedList(new ArrayList<>());
			// One count per batch; each task counts down in finally, so await() returns even when
			// a batch throws.
			CountDownLatch cdl = new CountDownLatch(cnt);
			for (Tuple2<ISelector, List<QFilter[]>> tuple : selToQFilterList) {
				List<QFilter[]> splitQFilters = tuple.t2;

				for (QFilter[] splitQFilter : splitQFilters) {
					ThreadService.execute(() -> {
						try {
							ISelector selector = tuple.t1;
							OutPutFunction opFunction = selector.getOutPutFunction();
							try (DataSet dataSet = selector.getDataSet(splitQFilter)) {
								for (Row row : dataSet) {
									// For the qing entity, output and the size check run under the
									// sumSchema lock, so a flush reads and clears the stores while
									// no other worker writes; other entities call output without
									// this lock.
									if ("gl_rpt_accbalance_qing".equals(this.qpRpt.getEntityId())) {
										synchronized (sumSchema) {
											opFunction.output(row, this);
											// When any of the five stores reaches MAX_SIZE, the
											// current aggregate is built by getData(), cached, and
											// all stores but the totals cleared, so memory stays
											// bounded and later rows start fresh; the cached pieces are
											// unioned back after the latch.
											if (sumSchema.getLeafDataSchema().getData().size() >= MAX_SIZE ||
													sumSchema.getParentDataSchema().getData().size() >= MAX_SIZE ||
													sumSchema.getRawLeafDataSchema().getData().size() >= MAX_SIZE ||
													sumSchema.getRawParentDataSchema().getData().size() >= MAX_SIZE ||
													sumSchema.getTotalDataSchema().getData().size() >= MAX_SIZE        //超过批量上限时先缓存再清空
											) {
												cacheIds.add(this.cacheDs(getData()).cache(CacheHint.getDefault()).getCacheId());
												sumSchema.getLeafDataSchema().getData().clear();
												sumSchema.getParentDataSchema().getData().clear();
												sumSchema.getRawLeafDataSchema().getData().clear();
												sumSchema.getRawParentDataSchema().getData().clear();
											}
										}
									} else {
										opFunction.output(row, this);
									}
								}
							}
						} catch (Exception e) {
							String error = GLUtil.printError(e);
							logger.error("AbstractCollector calculate error：" + error, e);
							errorMap.put(Thread.currentThread().getName(), error);
						} finally {
							cdl.countDown();
						}
					}, TaskType.GL_ACCOUNT_BALANCE_QUERY_DATA);
				}
			}
			try {
				cdl.await();
			} catch (InterruptedException ex) {
				// Restores the interrupt flag before wrapping, so callers up the stack can still
				// see the interruption.
				Thread.currentThread().interrupt();
				throw new BOSException(ex);
			}
			// Several batches may fail, but only one recorded message is reported.
			if (errorMap.size() > 0) { // 先抛出一个
				String errorInfo = errorMap.values().iterator().next();
				throw new KDBizException(String.format(ResManager.loadKDString("查询报表错误：%s", "AbstractCollector_0", "fi-gl-report", new Object[0]), errorInfo));
			}
			DataSet build = null;
			int i = 0;
			// Iterating a synchronized list requires holding its lock; the first cache id seeds
			// the set, and later ones are unioned, e.g. three flushes give (c1 ∪ c2) ∪ c3.
			synchronized (cacheIds) {
				for (String cacheId : cacheIds) {
					if (i == 0) {
						build = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("cache"), true);
					} else {
						build = build.union(Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("cache"), true));
					}
					i++;
				}
			}
			// Rows still in memory after the last flush form the final piece; with no flush, build
			// stays null and this piece alone is used.
			List<Object[]> data = getData();
			DataSet ds = cacheDs(data);
			if (build != null) {
				build = build.union(ds);
			} else {
				build = ds;
			}
			//和缓存数据集进行union，然后进行execute
			DataSet result = execute(build);
			return result;
		}
	}

	/**
	 * Each array must follow the query row meta's field order, because the builder appends values
	 * positionally.
	 */
	private DataSet cacheDs(List<Object[]> data) {
		DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(reportQuery.getRowMeta());
		data.forEach(e -> builder.append(e));
		DataSet dataSet = builder.build();
		return dataSet;
	}

	/**
	 * Order matters: sumUpData() first moves the raw stores into the leaf, parent and total
	 * schemas; only then are the schema chains merged, netted, quantity-adjusted and sorted.
	 */
	private List<Object[]> getData() {
		sumUpData(); // 先将原始存储中的数据进行累加
		if (ReportConfiguration.ACCBAL_SHOW_ALL_ASS_AND_QTY.getBoolean()) {
			// 清理空的叶子行
			AccBalEmptyRowCollUtil.clearEmptyLeafRow(sumSchema.getLeafDataSchema(), (AccBalReportQuery) reportQuery);
			AccBalEmptyRowCollUtil.clearEmptyLeafRow(sumSchema.getParentDataSchema(), (AccBalReportQuery) reportQuery);
		}
		Map<GroupKey, Object[]> allData = new HashMap<>();
		putAll(allData, sumSchema.getLeafDataSchema()); // 递归查出所有数据放到   allData  中
		putAll(allData, sumSchema.getParentDataSchema());
		// Netting runs again after merging, because summed rows can carry both sides, e.g. 100/0
		// plus 0/30 gives 100/30, which becomes 70/0.
		Iterator<Entry<GroupKey, Object[]>> leafIter = allData.entrySet().iterator(); // 合并余额
		while (leafIter.hasNext()) {
			Entry<GroupKey, Object[]> entry = leafIter.next();
			mergeBalanceAmount(entry.getValue());
		}
		// 处理数量字段的SUM特殊场景
		postProcessQtySummaryFields(allData);
		List<Object[]> sort = sort(allData); // 排序
		return sort;
	}

	/**
	 * Pads missing accounts and joins account columns onto the body, then builds the total DataSet
	 * from the total schema's current values.
	 */
	private DataSet execute(DataSet subTotal) {
		subTotal = getAllAccount(subTotal); // 补充无数据的科目
		subTotal = addAccountInfo(subTotal, false); // 关联科目信息
		DataSet total = Algo.create(getClass().getName()).createDataSet(sumSchema.getTotalDataSchema().getData().values().iterator(), reportQuery.getRowMeta());
		// 没有合计数据但正文有数据时，补一个空合计行
		if (this.sumSchema.getTotalDataSchema().getData().isEmpty() && !subTotal.isEmpty()
				&& !"gl_rpt_accbalance_qing".equals(this.qpRpt.getEntityId())) {
			// An all-null array sized to the meta's field count; addAccountInfo gives it the
			// localized total name.
			List<Object[]> totalList = new ArrayList<>();
			totalList.add(new Object[reportQuery.getRowMeta().getFieldCount()]);
			total = Algo.create(getClass().getName()).createDataSet(totalList.iterator(), reportQuery.getRowMeta());
		}
		// 第三轮处理：SUM场景下，若合计行中涉及多个计量单位的数量，则数量置0
		postProcessTotalRowQtyFields();
		// The body and the total, with account info, are unioned, so the total row sorts inside
		// its own set, not the body's.
		DataSet result = subTotal.union(addAccountInfo(total, true));
		return addCurLocal(result);
	}

	/**
	 * Padding only happens when no zero-filter, leaf-only or hide-unused option is set; otherwise
	 * the input is returned unchanged.
	 */
	private DataSet getAllAccount(DataSet result) {
		// 不过滤零值且不隐藏未使用科目时，补充无数据的科目
		if (!qpRpt.isNoZeroAmount()
				&& !qpRpt.isNoZeroBalance()
				&& !qpRpt.isNoZeroYearBal()
				&& !qpRpt.isShowLeafAccount()
				&& !qpRpt.isHideUnused()) {
			// Accounts are padded only for a positive porg; with porg 0 or less only the original
			// data is returned.
			long porg = qpRpt.getPorg();
			// Restricts padded accounts to the level limit, the flex-filtered ids when an account
			// list is given, and any extra filter from the filter info.
			List<QFilter> extQFilterList = new ArrayList<>(4);
			if (qpRpt.isShowLeafAccount()) {
				//只显示叶子科目
				extQFilterList.add(new QFilter("isleaf", "=", true));
			} else {
				extQFilterList.add(new QFilter("level", "<=", qpRpt.getAccountLevel()));
			}
			if (qpRpt.getAccountList() != null) {
				extQFilterList.add(new QFilter("id", "in", reportQuery.getAccountFilterByFlex("id", reportQuery.getIdMap().keySet())));
			}
			QFilter extAccountFilter = RptUtil.filterAccbalAccount(qpRpt.getFilterInfo());
			if (extAccountFilter != null) {
				extQFilterList.add(extAccountFilter);
			}
			if (porg > 0) {
				// 初始化会计科目服务facade
				IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
				// Returns the accounts of porg's account table valid at the end period, as column
				// accmid.
				DataSet accountSet = accFacadeService.query("id accmid", Collections.singletonList(porg), qpRpt.getAccountTable(), qpRpt.getEndPeriod(), extQFilterList);
				// The full join keeps data rows without a matching account and accounts without
				// data; the selection keeps the original columns plus accmid.
				DataSet finish = result.fullJoin(accountSet).on("account", "accmid")
						.select(reportQuery.getRowMeta().getFieldNames(), new String[] { "accmid" }) // 结果集字段与原来一致
						.finish();
				List<String> sel = new ArrayList<>();
				for (String fieldName : reportQuery.getRowMeta().getFieldNames()) {
					if ("account".equalsIgnoreCase(fieldName)) {
						// Padded rows have a null account, so it is filled from accmid; data rows
						// keep their own account.
						sel.add("case account when null then accmid else account end as account");
					} else {
						sel.add(fieldName);
					}
				}
				result = finish.select(sel.toArray(new String[0]));
				//按照期间、科目补“显示期间”下的空数据
				if (qpRpt.isShowPeriod()) {
					// 期间查询条件
					QFilter type = new QFilter("periodtype", "=", qpRpt.getPeriodType());
					// Selects periods of the query's period type whose id lies between the start
					// and end period ids inclusive.
					QFilter start = new QFilter("id", "<=", qpRpt.getEndPeriod());
					QFilter end = new QFilter("id", ">=", qpRpt.getStartPeriod());
					DataSet periodSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id",
							new QFilter[] { type, start, end }, null);
					// The right join then filtering on a null account leaves only accounts with no
					// data; crossing them with periods gives one row per pair, e.g. 3 accounts × 4
					// periods = 12 rows.
					DataSet filter = result.join(accountSet, JoinType.RIGHT).on("account", "accmid")
							.select(reportQuery.getRowMeta().getFieldNames(), new String[] { "accmid" }) // 结果集字段与原来一致
							.finish().filter("account is null");
					// 取无数据的科目行和期间表进行笛卡尔积
					DataSet finish1 = filter.join(periodSet, JoinType.CROSS).select(filter.getRowMeta().getFieldNames(), // 结果集字段与原来一致
							new String[] { "id" }).finish();
					List<String> nullAccSel = new ArrayList<>();
					for (String fieldName : reportQuery.getRowMeta().getFieldNames()) {
						if ("account".equalsIgnoreCase(fieldName)) {
							nullAccSel.add("case account when null then accmid else account end as account");
						} else if ("period".equalsIgnoreCase(fieldName)) {
							nullAccSel.add("case period when null then id else account end as period");
						} else if ("id".equalsIgnoreCase(fieldName)) {
							// 不选择id字段
						} else {
							nullAccSel.add(fieldName);
						}
					}
					// The id column from the period set is left out, so the union below sees the
					// same fields as result.
					DataSet select = finish1.select(nullAccSel.toArray(new String[0]));
					result = result.union(select);
				}
			}
		}
		return result;
	}

	// 添加本位币和报告币字段
	private DataSet addCurLocal(DataSet finish) {
		// Local currency columns are added per org by the query param; the report currency id is
		// added as a constant column only when report currency is shown.
		finish = qpRpt.addCurLocal("org", finish);
		if (qpRpt.isShowRpt()) {
			finish = finish.addField(qpRpt.getCurRpt() + "", "currencyrptid");
		}
		return finish;
	}

	/**
	 * Rows within the level limit, or all rows in leaf-only mode, go to the raw leaf store; when
	 * outPutData returns null the row is also pushed through the leaf schema's parent chain,
	 * parent data and total.
	 */
	private void outPutRawData(Object[] value) {

		if (qpRpt.isShowLeafAccount() || filterAccountLevel(value)) {
			Object[] val = sumSchema.getRawLeafDataSchema().outPutData(value);
			if (val == null) {
				outPutDimData(sumSchema.getLeafDataSchema().getParent(), value);
				outPutParentData(value);
				outPutTotalData(value);
			}
		} else {
			// A leaf deeper than the level limit rolls up to its first ancestor within the limit;
			// a missing node aborts the query.
			TreeNode node = (TreeNode) reportQuery.getIdMap().get(value[accountIndex]);
			if (node == null) {
				throw new KDBizException("account masterid not exist：" + value[accountIndex]);
			}
			outPutParentRawData(value, node.getParent());
		}
	}

	/**
	 * Climbs ancestors until one within the level limit, e.g. limit 2 with a level-4 row: level 3
	 * is skipped and the row is stored under the level-2 ancestor's id; reaching a null parent
	 * drops the row.
	 */
	private void outPutParentRawData(Object[] value, TreeNode parentNode) {
		if (parentNode == null) {
			return;
		}
		if ((int) parentNode.getPropValue("level") <= qpRpt.getAccountLevel()) {
			Object[] parentValue = getParentValue(value, parentNode);
			Object[] val = sumSchema.getRawParentDataSchema().outPutData(parentValue);
			if (val == null) {
				outPutDimData(sumSchema.getParentDataSchema().getParent(), parentValue);
				outPutParentData(parentValue);
				outPutTotalData(parentValue);
			}
		} else {
			outPutParentRawData(getParentValue(value, parentNode), parentNode.getParent());
		}
	}

	/**
	 * Shallow clone, so the caller's array keeps its own account while the copy carries the
	 * ancestor id.
	 */
	private Object[] getParentValue(Object[] value, TreeNode parentNode) {
		Object[] parentValue = value.clone();
		parentValue[accountIndex] = parentNode.getId();
		return parentValue;
	}

	/**
	 * Used by sumUpData for drained raw leaf values: leaf store, every ancestor, then total.
	 */
	private void outPutData(Object[] value) {
		outPutLeafData(value);
		outPutParentData(value);
		outPutTotalData(value);
	}

	/**
	 * Walks the schema parent chain, writing the same row to each level; skipped entirely when
	 * only detail data is shown.
	 */
	private void outPutDimData(DataSchema schema, Object[] value) {
		if (schema != null && !qpRpt.isOnlyShowDetailData()) {
			schema.outPutData(value);
			outPutDimData(schema.getParent(), value);
		} else {
			return;
		}
	}

	/**
	 * Only rows within the level limit, or all rows in leaf-only mode, reach the leaf schema and
	 * its parent chain.
	 */
	private void outPutLeafData(Object[] value) {
		if (qpRpt.isShowLeafAccount() || filterAccountLevel(value)) {
			sumSchema.getLeafDataSchema().outPutData(value, (x) -> filterAssistAndQty(value), true); // 输入叶子科目
			outPutDimData(this.sumSchema.getLeafDataSchema().getParent(), value);
		}
	}

	/**
	 * Leaf-only mode never fills the parent schema; otherwise every qualifying ancestor of the
	 * row's account gets a copy.
	 */
	private void outPutParentData(Object[] value) {
		if (!qpRpt.isShowLeafAccount()) {
			outPutParentDataHelper(value, ((TreeNode) reportQuery.getIdMap().get(value[accountIndex])).getParent());
		}
	}

	/**
	 * Accounts shallower than the begin level stay out of the total unless leaf-only mode is set;
	 * ids missing from the id map still count.
	 */
	private void outPutTotalData(Object[] value) {
		if (!qpRpt.isOnlyShowDetailData()) {

			if (this.accountIndex >= 0) {
				// 科目ID可能不在科目集合中
				TreeNode accNode = (TreeNode) reportQuery.getIdMap().get(value[accountIndex]);
				if (accNode != null && accNode.getPropValue("level") != null) {
					int level = (int) accNode.getPropValue("level");
					if (!qpRpt.isShowLeafAccount() && level < qpRpt.getAccountBeginLevel()) {
						return;
					}
				}
			}

			DataSchema totalDataSchema = this.sumSchema.getTotalDataSchema();
			if (totalDataSchema != null) {
				totalDataSchema.outPutData(value);
			}
		}

	}

	/**
	 * Unlike outPutParentRawData this visits every ancestor up to the root, e.g. limit 2 with a
	 * level-3 account whose ancestors are levels 2 and 1: both get a copy.
	 */
	private void outPutParentDataHelper(Object[] value, TreeNode parentNode) {
		if (parentNode == null) {
			return;
		}
		if (filterAccountLevel(parentNode)) {// 把数量进行过滤
			Object[] parentValue = getParentValue(value, parentNode);
			DataSchema parentDataSchema = sumSchema.getParentDataSchema();
			parentDataSchema.outPutData(parentValue, (x) -> filterQty(value), !qpRpt.isShowQty()); // 输入父科目
			outPutDimData(parentDataSchema.getParent(), parentValue);
		}
		outPutParentDataHelper(value, parentNode.getParent());
	}

	/**
	 * A row whose account id is not in the id map aborts the query instead of being skipped.
	 */
	private boolean filterAccountLevel(Object[] value) {
		TreeNode node = (TreeNode) reportQuery.getIdMap().get(value[accountIndex]);
		if (node == null) {
			logger.error("account masterid not exist: " + value[accountIndex]);
			throw new KDBizException("account masterid not exist: " + value[accountIndex]);
		}
		return((int) node.getPropValue("level") <= qpRpt.getAccountLevel());
	}

	private boolean filterAccountLevel(TreeNode node) {
		return ((int) node.getPropValue("level") <= qpRpt.getAccountLevel());
	}

	/**
	 * Merges a schema and its whole parent chain into one map; duplicate keys are combined with
	 * the schema's sum, and a first occurrence is stored as the schema's own array.
	 */
	private void putAll(Map<GroupKey, Object[]> data, DataSchema dataSchema) {
		if (dataSchema != null) {
			Map<GroupKey, Object[]> schemaData = dataSchema.getData();
			for (Entry<GroupKey, Object[]> groupKeyEntry : schemaData.entrySet()) {
				data.compute(groupKeyEntry.getKey(), (k, v) -> {
					if (v == null) {
						return groupKeyEntry.getValue();
					} else {
						return dataSchema.sum(v, groupKeyEntry.getValue());
					}
				});
			}
			putAll(data, dataSchema.getParent());
		}
	}

	/**
	 * Sorts ascending by the first element of each key's ids, read as an int.
	 */
	private List<Object[]> sort(Map<GroupKey, Object[]> data) {
		return data.entrySet().stream().sorted((e1, e2) -> {
			Object[] k1 = e1.getKey().getIds();
			Object[] k2 = e2.getKey().getIds();
			return (int) k1[0] - (int) k2[0];
		}).map(Entry::getValue).collect(Collectors.toList());
	}

	/**
	 * Drains both raw stores: each value is netted, filtered and routed, then removed, so a later
	 * getData() call after a flush does not route it again.
	 */
	private void sumUpData() {

		logger.info("sumUpData_Size:{}", sumSchema.getRawLeafDataSchema().getData().size());
		// 原始叶子科目的输出存储数据输出到下一层（与核算维度同级）的输出存储中
		Iterator<Entry<GroupKey, Object[]>> leafIter = sumSchema.getRawLeafDataSchema().getData().entrySet().iterator();
		while (leafIter.hasNext()) {
			Object[] value = leafIter.next().getValue();
			mergeBalanceAmount(value);
			// Rows rejected by the zero filters are removed without reaching any schema.
			if (filterRawData(value)) {
				outPutData(value);
			}
			leafIter.remove();
		}
		// 原始父科目的输出存储数据输出到下一层（与核算维度同级）的输出存储中
		Iterator<Entry<GroupKey, Object[]>> parentIter = sumSchema.getRawParentDataSchema().getData().entrySet().iterator();
		while (parentIter.hasNext()) {
			Object[] value = parentIter.next().getValue();
			mergeBalanceAmount(value);
			if (filterRawData(value)) {
				// Raw parent values start at their own account node, so they are stored under that
				// account and every qualifying ancestor.
				outPutParentDataHelper(value, (TreeNode) reportQuery.getIdMap().get(value[accountIndex]));
				outPutTotalData(value);
			}
			parentIter.remove();
		}
	}

	/**
	 * 处理数量字段的SUM特殊场景 若汇总行涉及多个计量单位的数量，则数量为0 否则直接按SUM处理
	 *
	 * @param allData
	 *            所有数据的Map
	 */
	private void postProcessQtySummaryFields(Map<GroupKey, Object[]> allData) {
		// Runs only when quantities are shown without summed quantities.
		if (!qpRpt.isShowQty() || qpRpt.isShowSumQty()) {
			return;
		}
		// 找到计量单位字段的索引
		int muIndex = getMeasureUnitIndex();
		if (muIndex < 0) {
			return;
		}
		// 按科目分组收集所有明细行的计量单位ID
		Map<Long, Set<Long>> accountMUs = buildAccountMeasureUnits(allData, muIndex);
		if (accountMUs.isEmpty()) {
			return;
		}
		// 找到所有数量字段的索引
		int[] qtyIndexes = getQtySumFieldIndexes();
		if (qtyIndexes.length == 0) {
			return;
		}
		// 汇总所有科目涉及的计量单位
		Set<Long> allMUs = new HashSet<>();
		for (Set<Long> mus : accountMUs.values()) {
			allMUs.addAll(mus);
		}
		// E.g. account A with units {1, 2} and B with {1} give {1, 2}, so null-account rows get
		// zero quantities.
		boolean allMultiUnit = allMUs.size() > 1;

		// 需要处理合计行统计（科目为空且计量单位为0/空的行）
		for (Object[] row : allData.values()) {
			Object accountObj = row[this.accountIndex];
			if (accountObj == null) {
				// 科目为空的合计行，若涉及多个计量单位，则数量置0
				if (allMultiUnit) {
					for (int idx : qtyIndexes) {
						row[idx] = BigDecimal.ZERO;
					}
				}
				continue;
			}
			// 检查当前行的计量单位
			Object mu = row.length > muIndex ? row[muIndex] : null;
			// A row whose unit is missing or 0 is an account summary; its quantities are zeroed
			// when the account has more than one unit.
			boolean isSummaryRow = !(mu instanceof Long) || ((Long) mu).longValue() == 0L;
			if (isSummaryRow) {
				// 科目汇总行（计量单位为0或空），检查该科目是否有多计量单位
				long accountId = (long) accountObj;
				if (hasMultipleMeasureUnits(accountMUs, accountId)) {
					for (int idx : qtyIndexes) {
						row[idx] = BigDecimal.ZERO;
					}
				}
			}
		}
	}
	/**
	 * 处理合计行的数量字段（第三轮处理）
	 * SUM场景下，若合计行中涉及多个计量单位的数量，则数量置0
	 */
	private void postProcessTotalRowQtyFields() {
		if (!qpRpt.isShowQty() || qpRpt.isShowSumQty()) {
			return;
		}
		// 找到计量单位字段的索引
		int muIndex = getMeasureUnitIndex();
		if (muIndex < 0) {
			return;
		}
		// 找到所有数量字段的索引
		int[] qtyIndexes = getQtySumFieldIndexes();
		if (qtyIndexes.length == 0) {
			return;
		}
		// 检查合计行是否有多计量单位
		Set<Long> allMUs = new HashSet<>();
		collectMeasureUnits(this.sumSchema.getLeafDataSchema(), muIndex, allMUs);
		collectMeasureUnits(this.sumSchema.getParentDataSchema(), muIndex, allMUs);
		if (allMUs.size() <= 1) {
			return;
		}
		// 合计行有多计量单位，数量置0
		for (Object[] totalRow : this.sumSchema.getTotalDataSchema().getData().values()) {
			for (int idx : qtyIndexes) {
				totalRow[idx] = BigDecimal.ZERO;
			}
		}
	}
	/**
	 * 获取计量单位字段的索引
	 *
	 * @return 计量单位字段索引，若未找到返回-1
	 */
	private int getMeasureUnitIndex() {
		String[] fieldNames = reportQuery.getRowMeta().getFieldNames();
		for (int i = 0; i < fieldNames.length; i++) {
			if ("measureunit".equals(fieldNames[i])) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * 从输出存储中收集所有计量单位ID
	 *
	 * @param schema
	 *            输出存储
	 * @param muIndex
	 *            计量单位字段索引
	 * @param allMUs
	 *            收集结果集合
	 */
	private void collectMeasureUnits(DataSchema schema, int muIndex, Set<Long> allMUs) {
		if (schema == null) {
			return;
		}
		for (Object[] row : schema.getData().values()) {
			Object mu = row.length > muIndex ? row[muIndex] : null;
			if (mu instanceof Long && ((Long) mu).longValue() != 0L) {
				allMUs.add((Long) mu);
			}
		}
	}
	/**
	 * 按科目分组收集所有明细行的计量单位ID
	 *
	 * @param allData
	 *            所有数据的Map
	 * @param muIndex
	 *            计量单位字段索引
	 * @return Map<科目ID, 计量单位ID集合>
	 */
	private Map<Long, Set<Long>> buildAccountMeasureUnits(Map<GroupKey, Object[]> allData, int muIndex) {
		Map<Long, Set<Long>> map = new HashMap<>();
		for (Object[] row : allData.values()) {
			Object accountObj = row[this.accountIndex];
			if (accountObj == null) {
				continue;
			}
			// 只收集明细行的计量单位（非0）
			Object mu = row.length > muIndex ? row[muIndex] : null;
			if (mu instanceof Long && ((Long) mu).longValue() != 0L) {
				map.computeIfAbsent((Long) accountObj, k -> new HashSet<>()).add((Long) mu);
			}
		}
		return map;
	}
	/**
	 * 获取所有数量字段的索引
	 *
	 * @return 数量字段索引数组
	 */
	private int[] getQtySumFieldIndexes() {
		String[] fieldNames = reportQuery.getRowMeta().getFieldNames();
		List<Integer> qtyIndexes = new ArrayList<>();
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].contains("qty")) {
				qtyIndexes.add(i);
			}
		}
		return qtyIndexes.stream().mapToInt(Integer::intValue).toArray();
	}
	/**
	 * 判断某科目是否有多个计量单位的明细行
	 *
	 * @param accountMUs
	 *            科目-计量单位映射
	 * @param accountId
	 *            科目ID
	 * @return true表示该科目涉及多个计量单位
	 */
	private boolean hasMultipleMeasureUnits(Map<Long, Set<Long>> accountMUs, long accountId) {
		Set<Long> mus = accountMUs.get(accountId);
		return mus != null && mus.size() > 1;
	}
	/**
	 * Enabled checks are ORed and no enabled check means keep; e.g. with only no-zero-balance set
	 * and all end balances zero, both flags end false and the row is dropped.
	 */
	private boolean filterRawData(Object[] value) {
		boolean result = false;
		boolean noFilter = true;
		if (qpRpt.isNoZeroAmount()) {
			result = this.filterAmount(value);
			noFilter = false;
		}
		if (qpRpt.isNoZeroBalance()) {
			result = result || filterBalance(value);
			noFilter = false;
		}
		if (qpRpt.isNoZeroYearBal()) {
			result = result || filterYearBal(value);
			noFilter = false;
		}
		if (isDifYearAndZero(value)) {
			result = false;
			noFilter = false;
		}
		return result || noFilter;
	}
	/*
	 * 判断是否为无发生额、无本年累计、无期初期末余额的行
	 */
	private boolean isDifYearAndZero(Object[] value) {
		if (qpRpt.isHideUnused()) {
			return false;
		}
		boolean hasCount = this.filterAmount(value);
		boolean hasYearBal = this.filterYearBal(value);
		boolean hasBal = this.filterBeginEndBalance(value);
		return !hasCount && !hasYearBal && !hasBal;
	}
	// 查询科目信息
	private DataSet getSelAllAcctSet() {
		boolean isShowAccountFullName = qpRpt.isShowAccountFullName();
		String selectFields = String.format("id,number,%s name,dc,level,isleaf",
				isShowAccountFullName ? "fullname" : "name");
		QFilter filter;
		if (reportQuery.getIdMap() == null) {
			filter = new QFilter("accounttable", "=", qpRpt.getAccountTable());
		} else {

			filter = new QFilter("id", "in", reportQuery.getIdMap().keySet());
		}
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview", selectFields,
				new QFilter[] { filter }, null);
		selectFields = "id,number,name,dc,level,isleaf";
		ds = ds.select(selectFields);
		return ds;
	}
	/**
	 * Several options accept every row; otherwise the node flags decide, and the node must exist
	 * in the id map.
	 */
	private boolean filterAssistAndQty(Object[] value) {
		if (qpRpt.isOnlyShowDetailData())
			return true;
		if (qpRpt.isShowComassist()) { //公共辅助项也需要展示非叶子的辅助数据
			return true;
		}
		if (ReportConfiguration.ACCBAL_SHOW_ALL_ASS_AND_QTY.getBoolean()) {
			//展示所有核算维度，不需要过滤
			return true;
		}
		if (!qpRpt.isShowAssist() && !qpRpt.isShowQty()) {
			return true;
		}
		TreeNode node = (TreeNode) reportQuery.getIdMap().get(value[accountIndex]);
		if (qpRpt.isShowAssist() && qpRpt.isShowQty()) {
			return (boolean) node.getPropValue("isLeafHasAssist") || (boolean) node.getPropValue("isLeafHasQty");
		} else if (qpRpt.isShowAssist()) {
			return (boolean) node.getPropValue("isLeafHasAssist");
		} else {
			return (boolean) node.getPropValue("isLeafHasQty");
		}
	}
	/**
	 * Returns true unless quantities are shown, in which case the account's isLeafHasQty flag
	 * decides.
	 */
	private Boolean filterQty(Object[] value) {
		if (qpRpt.isOnlyShowDetailData())
			return true;
		if (ReportConfiguration.ACCBAL_SHOW_ALL_ASS_AND_QTY.getBoolean()) {
			return true;
		}
		if (qpRpt.isShowQty()) {
			TreeNode node = (TreeNode) reportQuery.getIdMap().get(value[accountIndex]);
			return (boolean) node.getPropValue("isLeafHasQty");
		}
		return true;
	}
	/**
	 * Total rows get null number, dc, level and isleaf plus the total name; body rows left-join
	 * account info, so unknown accounts keep null account columns. Both sort by number, then
	 * currency, org, assgrp and measureunit when shown.
	 */
	private DataSet addAccountInfo(DataSet ds, boolean isTotal) {
		DataSet finish;
		if (isTotal) {
			finish = ds.addNullField("number").addField("'" + getTotalName() + "'", "name").addNullField("dc", "level",
					"isleaf");
		} else {
			DataSet selAllAcctSet = getSelAllAcctSet();
			finish = ds
					.join(selAllAcctSet, JoinType.LEFT).on("account", "id").select(
							(String[]) GLUtil.getDataSetCols(ds).toArray(new String[0]),
							new String[] { "number", "name", "dc", "level", "isleaf" })
					.finish();
		}
		List<String> orderList = new ArrayList<>();
		orderList.add("number");
		if (qpRpt.isShowCurrency()) {
			orderList.add("currency");
		}
		if (qpRpt.isShowOrg() || qpRpt.isShowOrgTree()) {
			orderList.add("org");
		}
		if (qpRpt.isShowAssist()) {
			orderList.add("assgrp");
		}
		if (qpRpt.isShowQty()) {
			orderList.add("measureunit");
		}
		finish = finish.orderBy(orderList.toArray(new String[0]));
		return finish;
	}
	private static String getTotalName() {
		return ResManager.loadKDString("合计", "AbstractCollector_1", "fi-gl-report", new Object[0]);
	}
	/**
	 * True when any year column holds a nonzero BigDecimal; nulls count as zero.
	 */
	private boolean filterYearBal(Object[] value) {
		for (Integer endIndex : this.fieldIndex.getYearIndexes()) {
			Object val = value[endIndex];
			if (val != null && ((BigDecimal) val).compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		}
		return false;
	}
	/**
	 * True when any end balance column is nonzero.
	 */
	private boolean filterBalance(Object[] value) {
		for (Integer endIndex : this.fieldIndex.getEndIndexes()) {
			Object val = value[endIndex];
			if (val != null && ((BigDecimal) val).compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Scans begin then end balance columns; any nonzero value keeps the row.
	 */
	private boolean filterBeginEndBalance(Object[] value) {
		List<Integer> beginEndIndexes = new ArrayList<>(4);
		beginEndIndexes.addAll(this.fieldIndex.getBeginIndexes());
		beginEndIndexes.addAll(this.fieldIndex.getEndIndexes());
		for (Integer endIndex : beginEndIndexes) {
			Object val = value[endIndex];
			if (val != null && ((BigDecimal) val).compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Count columns are Integers; only a positive count counts as activity.
	 */
	private boolean filterAmount(Object[] value) {
		for (Integer countIndex : this.fieldIndex.getCountIndexes()) {
			Object val = value[countIndex];
			if (val != null && (int) val > 0) {
				return true;
			}
		}
		return false;
	}
	// 将借方余额与贷方余额相减，得到余额
	private void mergeBalanceAmount(Object[] value) {
		// By-direction mode: a "1" account keeps debit minus credit in the debit column, e.g.
		// 100/30 gives 70/0; other accounts keep credit minus debit, e.g. 100/30 gives 0/-70.
		if (qpRpt.isShowDataByDC()) {
			TreeNode node = (TreeNode) reportQuery.getIdMap().get(value[accountIndex]);
			String dc = (String) node.getPropValue("dc");
			String accDc = dc != null ? dc : (String) node.getPropValue("dc");
			// Debit and credit index lists are paired by position, so both must have the same
			// length and order.
			for (int i = 0; i < fieldIndex.getDebitBalanceIndexes().size(); i++) {
				Integer debitIndex = this.fieldIndex.getDebitBalanceIndexes().get(i);
				Integer creditIndex = this.fieldIndex.getCreditBalanceIndexes().get(i);
				if ("1".equals(accDc)) {
					value[debitIndex] = RptUtil.subtract(value[debitIndex], value[creditIndex]);
					value[creditIndex] = BigDecimal.ZERO;
				} else {
					value[creditIndex] = RptUtil.subtract(value[creditIndex], value[debitIndex]);
					value[debitIndex] = BigDecimal.ZERO;
				}
			}
		} else {
			// Otherwise the sign picks the side, e.g. 30/100 gives 0/70; a null difference leaves
			// both values as they were.
			for (int i = 0; i < this.fieldIndex.getDebitBalanceIndexes().size(); i++) {
				Integer debitIndex = this.fieldIndex.getDebitBalanceIndexes().get(i);
				Integer creditIndex = this.fieldIndex.getCreditBalanceIndexes().get(i);
				Object val = RptUtil.subtract(value[debitIndex], value[creditIndex]);
				if (val != null) {
					BigDecimal valB = (BigDecimal) val;
					if (valB.compareTo(BigDecimal.ZERO) >= 0) {
						value[debitIndex] = valB;
						value[creditIndex] = BigDecimal.ZERO;
					} else {
						value[debitIndex] = BigDecimal.ZERO;
						value[creditIndex] = valB.negate();
					}
				}
			}
		}
	}
}
