/*
 * Gathers cash flow report rows one at a time into shared summing buckets and turns them into the
 * final cash flow report data set. putData gives each source row to an output function together
 * with this collector. collectIt maps the row onto a node of the display tree and writes copies
 * into the leaf, parent and total DataSchema buckets of the SumSchema, with signs set by item
 * direction. finish must run after all rows are in: it merges the buckets, joins item attributes,
 * adds subtotal rows, and appends closing cash sections built from the balances in the account
 * SumSchema. Items with a newer version in the period get generated ids in the constructor, so
 * their rows appear as an extra child under the original item.
 */
package kd.fi.gl.report.cashflow;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.interfaces.service.ICashFlowItemService;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.cashflow.label.CashFlowLabelProvider;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;

/**
 * One instance serves one query: the constructor fills the version ids, collect fills the buckets,
 * and finish reads both.
 */
public class CashFlowCollector implements ICollector {

	private static final Log logger = LogFactory.getLog(CashFlowCollector.class);

	private final ICashFlowItemService cashFlowItemService = (ICashFlowItemService) BDGLServiceFactory.getService(ICashFlowItemService.class);

	public static final String ORDER_S = "、";

	private final SumSchema sumSchema;

	/**
	 * Display tree nodes keyed by master id. A row whose own master id is found here is always
	 * written as a leaf row, even if the node has children.
	 */
	private final Map<Object, TreeNode> cfMasterIdMap;

	/**
	 * Display tree nodes keyed by item number. Rows whose master id is outside the display tree
	 * are mapped onto the displayed node with the same number.
	 */
	private Map<Object, TreeNode> cfNumMap;

	/**
	 * All item nodes keyed by master id, including items outside the display tree. collectIt uses
	 * it only to find the number of such items.
	 */
	private Map<Object, TreeNode> allCfIdMap;


	private final RowMeta rowMeta;

	private final CashFlowQueryParam qpRpt;

	/**
	 * Position of the cfitem column in rowMeta. Every value array passed to collect is indexed
	 * with it.
	 */
	private int cfitemIndex;

	/**
	 * Names of the common assist fields that checkComassist inspects.
	 */
	private Set<String> comassists;

	/**
	 * Maps master id to the isassist flag of items valid at the end period. The leaf filter uses
	 * it when assist details are shown.
	 */
	Map<Long, Boolean> masterIsassistMap;

	private Map<String, String> errorMap = new HashMap<>();

	private RowMeta outPutAccountRowMeta;

	/**
	 * Account balance buckets. finish reads their leaf data as the account balance data set.
	 */
	private final SumSchema accountSumSchema;

	private Map<Object, TreeNode> accIdMap;

	/**
	 * Maps the master id of an item that has a newer version to a tuple of the version's item id
	 * and the pair {item id, generated id}. The generated id becomes the master id of the
	 * version's child row. The map stays empty for queries from init.
	 */
	private Map<Long, Tuple<Long, Object[]>> versionCfItemMap;

	/**
	 * Two-column data set (versionid, versionmasterid) built from the generated pairs. It stays
	 * null unless version items were found, so every use first checks for null or for an empty
	 * versionCfItemMap.
	 */
	private DataSet addVersionItemDs;

	/**
	 * Amount columns that clearData blanks on non-leaf rows and that the net-amount rows keep as
	 * numbers.
	 */
	private static final Set<String> amountFields = ImmutableSet.of("amount", "amountfor", "yearamount", "yearamountfor");

	/**
	 * The rows, buckets and query come from param. The query must be a CashFlowQueryParam, or the
	 * cast fails.
	 */
	public CashFlowCollector(CollectorParam param, RowMeta accRowMeta, SumSchema accountSumSchema,
							 Set<String> comassistSet, long org, long endPeriod, Map<Object, TreeNode> numMap,
							 Map<Object, TreeNode> msterIdMap) {
		this.cfMasterIdMap = param.getAccMasterIdMap();
		this.rowMeta = param.getRowMeta();
		this.outPutAccountRowMeta = accRowMeta;
		this.accountSumSchema = accountSumSchema;
		this.sumSchema = param.getSumSchema();
		this.qpRpt = (CashFlowQueryParam) param.getParam();
		this.cfitemIndex = this.rowMeta.getFieldIndex("cfitem", false);
		// Loads the isassist flags for the query's porg once per collector, for items valid at
		// endPeriod.
		this.masterIsassistMap = getCashMasteridToIsassist(this.qpRpt.getPorg(), endPeriod);
		this.comassists = comassistSet;

		this.versionCfItemMap = new HashMap<>();
		// Version items are resolved only when not querying from init. For init queries the map
		// stays empty and addVersionItemDs stays null.
		if (!qpRpt.isQueryFromInit()) {
			Map<Long, Long> addNewVersionCfItems = CashFlowItemHelper.getAddNewVersionCfItems(org, endPeriod);
			// Each version gets one new id from DB.genLongId. These ids are used only inside this
			// instance, in versionCfItemMap and addVersionItemDs.
			addNewVersionCfItems.forEach((id, masterid) -> versionCfItemMap.put(masterid, new Tuple<>(id,
					new Object[]{id, DB.genLongId("gl_cashflowitem")})));
			if (!CollectionUtils.isEmpty(versionCfItemMap)) {
				List<Field> fieldList = new ArrayList<>();
				fieldList.add(new Field("versionid", DataType.LongType));
				fieldList.add(new Field("versionmasterid", DataType.LongType));
				RowMeta rowMeta = new RowMeta(fieldList.toArray(new Field[0]));
				// Each data set row is the array {item id, generated id}, in the order of the
				// versionid and versionmasterid fields.
				this.addVersionItemDs = Algo.create(getClass().getName()).createDataSet(versionCfItemMap.values()
						.stream().map(m -> m.item2).collect(Collectors.toSet()).iterator(), rowMeta);
			}
		}
		this.cfNumMap = numMap;
		this.allCfIdMap = msterIdMap;
	}

	/**
	 * Passes every source row, together with this collector, to cashFlowOutPut. Rows reach the
	 * buckets only through what that function calls back on this collector.
	 */
	public void putData(DataSet dataSource, OutPutFunction cashFlowOutPut) {
		for (Row row : dataSource) {
			cashFlowOutPut.output(row, this);
		}
	}

	@Override
	public void collect(Object[] data) {
		collectIt(data);

	}

	/**
	 * Selectors are ignored. Filtering happens by master id and item level inside collectIt.
	 */
	@Override
	public void addSelector(ISelector selector) {

	}

	/**
	 * Routes one value array into the buckets. When the item is remapped, the cfitem slot of the
	 * array is overwritten in place, so the caller's array changes.
	 */
	private void collectIt(Object[] value) {
		// When a custom item filter is set, rows for any other master id are dropped before any
		// bucket sees them.
		if (qpRpt.getCustomFilteredItemMasterIds() != null
				&& !qpRpt.getCustomFilteredItemMasterIds().contains(value[cfitemIndex])) {
			return;
		}
		// Decided before any remapping, so it is true only when the row's own master id is in the
		// display tree.
		boolean isOutPutLeaf = cfMasterIdMap.containsKey(value[cfitemIndex]);


		TreeNode treeNode = cfMasterIdMap.get(value[cfitemIndex]);
		Long originalItemMasterId = -1L;
		// The row's master id is not displayed, so the code finds its node among all items and
		// switches to the displayed node with the same number. Example: master 501 with number
		// 1001, absent from cfMasterIdMap, is rewritten to the master id of displayed node 1001.
		if (treeNode == null) {
			originalItemMasterId = (Long) value[cfitemIndex];
			treeNode = allCfIdMap.get(value[cfitemIndex]);
			if (treeNode == null) {
				logger.warn(String.format("现金流量数据异常!masterid=%s,allCfIdMap不存在该节点", value[cfitemIndex]));
				return;
			}
			String number = (String) treeNode.getPropValue("number");
			// Items whose number is not displayed are dropped with an info log, not a warning.
			if (cfNumMap.get(number) == null) {
				logger.info("Item masterId={} (number={}) is not in display tree, skip", originalItemMasterId, number);
				return;
			}
			treeNode = cfNumMap.get(number);
			value[cfitemIndex] = treeNode.getMasterId();
		}

		boolean localIsLeaf = (boolean) treeNode.getPropValue("isleaf");
		String localDirection = (String) treeNode.getPropValue("direction");

		if (!localIsLeaf && isOutPutLeaf) {
			localIsLeaf = true;
		}

		// Only remapped rows get here. Their sign follows the direction of the original item,
		// loaded from the service, not the direction of the display node.
		if (originalItemMasterId > 0) {
			CashFlowItemVO cashFlowItemVO = cashFlowItemService.loadSingle(originalItemMasterId);
			localDirection = cashFlowItemVO.getDirection();
		}
		logger.info("collectIt value : " + Arrays.toString(value) + " ; treeNode : " + treeNode.toString());
		String type = (String) treeNode.getPropValue("type");
		// Type '3' rows only feed the parent chain, starting at their own node. They get no leaf
		// row and are left out of the total.
		if (type.equals("3")) {
			outPutSuppData(value, treeNode, localDirection);
		} else {
			// Rows that were not remapped always get a leaf row. Remapped rows get one only when
			// their display node is a leaf.
			if (localIsLeaf || isOutPutLeaf) {
				outPutLeafData(value);
			}
			outPutParentData(value, treeNode, localDirection);
			// The total adds 'o' items negated, and the negation is done on a clone so the
			// caller's array keeps its sign. Example: an 'o' row with amount 80 adds -80 to the
			// total.
			if ("o".equals(localDirection)) {
				Object[] clone = value.clone();
				for (int sumIndex : sumSchema.getTotalDataSchema().getSumIndex()) {
					clone[sumIndex] = ((BigDecimal) clone[sumIndex]).negate();
				}
				sumSchema.getTotalDataSchema().outPutData(clone);
			} else {
				sumSchema.getTotalDataSchema().outPutData(value);
			}
		}
	}

	/**
	 * Maps master id to isassist for the items of the org that are valid on the end date of
	 * endPeriod.
	 */
	private Map<Long, Boolean> getCashMasteridToIsassist(Long orgId, long endPeriod) {
		Map<Long, Boolean> masterIsassistMap = new HashMap<>(16);
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
		DynamicObject endPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
		// Valid means startdate on or before the period end date and enddate after it.
		QFilter startDate = new QFilter("startdate", "<=", endPeriodDyn.getDate("enddate"));
		QFilter endDate = new QFilter("enddate", ">", endPeriodDyn.getDate("enddate"));
		DynamicObjectCollection cashflowitems = QueryServiceHelper.query("gl_cashflowitem", "masterid,isassist",
				new QFilter[]{baseDataFilter, startDate, endDate}, "startdate");
		if (cashflowitems == null || cashflowitems.size() == 0) {
			return masterIsassistMap;
		}

		// Rows are ordered by startdate, so when one master id has several valid versions, the
		// latest-starting one overwrites the others.
		for (DynamicObject dyn : cashflowitems) {
			masterIsassistMap.put(dyn.getLong("masterid"), dyn.getBoolean("isassist"));
		}
		return masterIsassistMap;

	}

	/**
	 * Writes the leaf row only when the item's level is within the requested item level.
	 */
	private void outPutLeafData(Object[] value) {
		if (filterCfitemLevel(value)) {
			Object[] copyObject = Arrays.copyOf(value, value.length);
			// For an item with a newer version, the leaf row is keyed by the generated id, which
			// finish joins to the version's child row one level deeper. The original master id
			// still gets a parent row in outPutParentData.
			if (versionCfItemMap.containsKey(value[cfitemIndex])) {
				copyObject[cfitemIndex] = versionCfItemMap.get(value[cfitemIndex]).item2[1];
			}
			DataSchema leafDataSchema = sumSchema.getLeafDataSchema();

			leafDataSchema.outPutData(copyObject, x -> {
				// With assist details shown and a currency type other than ALL, a row passes only
				// when its item is flagged isassist or a common assist value is nonzero. In every
				// other case all rows pass. An item missing from masterIsassistMap counts as not
				// flagged.
				if (qpRpt.isShowAssist() && qpRpt.getCurType() !=CurType.ALL) {
					Boolean hasAss = masterIsassistMap.get(value[cfitemIndex]);
					if (hasAss == null) {
						hasAss = Boolean.FALSE;
					}
					return hasAss || checkComassist(copyObject);
				} else {
					return Boolean.TRUE;
				}
			}, true);
			// The same copy also goes to every schema in the leaf schema's parent chain.
			outPutDimData(leafDataSchema.getParent(), copyObject);
		}
	}

	private void outPutSuppData(Object[] value, TreeNode treeNode, String childDirection) {
		outPutParentDataHelper(value, treeNode, childDirection);
	}

	/**
	 * For a leaf, aggregation starts at its parent. The exception is an item with a newer version:
	 * its own node becomes a parent row above the version's child row. For a non-leaf, the node
	 * itself is the first parent row.
	 */
	private void outPutParentData(Object[] value, TreeNode treeNode, String childDirection) {
		if (((boolean) treeNode.getPropValue("isleaf"))) {
			TreeNode parent = treeNode.getParent();
			if (versionCfItemMap.containsKey(treeNode.getMasterId())) {
				parent = treeNode;
			}
			outPutParentDataHelper(value, parent, childDirection);
		} else {
			outPutParentDataHelper(value, treeNode, childDirection);
		}
	}

	/**
	 * Walks from parentNode up to the root and adds one copy of the row per ancestor to the parent
	 * bucket, keyed by that ancestor's master id.
	 */
	private void outPutParentDataHelper(Object[] value, TreeNode parentNode, String childDirection) {
		if (parentNode == null) {
			return;
		}
		// Ancestors deeper than the requested item level are skipped, but the walk still continues
		// upward.
		if (filterCfitemLevel(parentNode)) {
			DataSchema parentDataSchema = sumSchema.getParentDataSchema();
			Object masterId = parentNode.getMasterId();
			Object[] parentValue = value.clone();
			parentValue[cfitemIndex] = masterId;
			String parentDirect = (String) parentNode.getPropValue("direction");
			// An 'o' child is negated only under a parent with a different direction, so it
			// reduces that parent. An inflow child under an 'o' parent is never negated. Example:
			// an 'o' child of 50 under an inflow parent adds -50.
			if ("o".equals(childDirection) && !childDirection.equals(parentDirect)) {
				int[] sumIndex = parentDataSchema.getSumIndex();
				for (int index : sumIndex) {
					parentValue[index] = ((BigDecimal) parentValue[index]).negate();
				}
			}

			parentDataSchema.outPutData(parentValue);
			outPutDimData(parentDataSchema.getParent(), parentValue);
		}

		outPutParentDataHelper(value, parentNode.getParent(), childDirection);
	}

	/**
	 * Writes the same array to schema and to every schema above it, and stops at null.
	 */
	private void outPutDimData(DataSchema schema, Object[] value) {
		if (schema == null) {
			return;
		}
		schema.outPutData(value);
		outPutDimData(schema.getParent(), value);
	}

	/**
	 * Looks up the row's item in cfMasterIdMap, so the row's cfitem must be a displayed master id.
	 */
	private boolean filterCfitemLevel(Object[] value) {
		TreeNode treeNode = cfMasterIdMap.get(value[cfitemIndex]);
		return ((int) treeNode.getPropValue("level")) <= qpRpt.getItemLevel();
	}

	private boolean filterCfitemLevel(TreeNode node) {
		return ((int) node.getPropValue("level")) <= qpRpt.getItemLevel();
	}

	/**
	 * Called once collection is done. It builds the account balance data set from the leaf bucket
	 * of the account schema and passes it to the internal finish.
	 */
	@Override
	public DataSet finish() {
		logger.info("finish---create");
		Collection<Object[]> values = accountSumSchema.getLeafDataSchema().getData().values();
		DataSet accBalance = Algo.create(this.getClass().getName()).createDataSet(values.iterator(),
				outPutAccountRowMeta);
		DataSet finish = finish(accBalance);
		logger.info("finish--end");
		long currency = (long) qpRpt.getCurLocal();
		// The local currency id is added as a long literal expression; for example, id 1 gives the
		// expression 1L.
		finish = finish.addField(currency + "L ", "currencylocalid");

		// When a single currency is specified, every row gets it as currencyid.
		if (qpRpt.isSingleCurrencySpecified()) {

			finish = finish.updateField("currencyid", String.valueOf(qpRpt.getCurrency()));
		}
		return finish;
	}

	/**
	 * Builds the item section of the report and appends the closing cash sections, ordered for
	 * display.
	 */
	private DataSet finish(DataSet accountBalance) {
		logger.info("finish start--putAll");
		Map<GroupKey, Object[]> allData = new HashMap<>();
		// The leaf and parent buckets, with their parent chains, are merged into one map. Equal
		// group keys are summed with the schema's own sum.
		putAll(allData, sumSchema.getLeafDataSchema());
		putAll(allData, sumSchema.getParentDataSchema());
		logger.info("putAll allDataSize" + allData.size());
		// Orders rows by the first element of each group key. That element is cast to Integer, so
		// every key must start with an Integer.
		List<Object[]> sort = sort(allData);
		DataSet leafDataSet = Algo.create(this.getClass().getName()).createDataSet(sort.iterator(), rowMeta);
		logger.info("addCashFlowInfo");
		// A right join to all selected items, so items with no collected data still appear, with
		// null amounts.
		leafDataSet = addCashFlowInfo(leafDataSet, false);

		// Zero filtering keeps type '2' and '4' rows whatever their amounts. Any other row is kept
		// only when at least one amount is non-null and nonzero.
		if (qpRpt.isNoZeroAmount()) {
			leafDataSet = leafDataSet.filter(
					"type='2' or type='4' or (amount!=0 and amount!=null) or (yearamount!=0 and yearamount!=null) or (amountfor!=0 and amountfor!=null) or (yearamountfor!=0 and yearamountfor!=null)");
		}
		logger.info("gainSecondLevelSet+gainFirstLevelSet");
		// Subtotal rows are derived before clearData blanks the parent amounts, so they carry the
		// aggregated figures while the parent rows themselves show null.
		DataSet secondLevelSet = gainSecondLevelSet(leafDataSet);
		DataSet firstLevelSet = gainFirstLevelSet(leafDataSet);
		leafDataSet = clearData(leafDataSet).union(secondLevelSet).union(firstLevelSet);
		logger.info("getNetAmount");
		DataSet netAmount = getNetAmount(accountBalance);
		logger.info("orderBy");
		// Item rows are flagged isnetamount false before the union. The sort key replaces '@' in
		// longnumber with a space, so the subtotal suffix '@、' becomes ' 、'.
		return leafDataSet.addField("false", "isnetamount")
				.union(netAmount)
				.addField("REPLACE(longnumber, '@', ' ')", "sortable_longnumber")
				.orderBy(getOrder());
	}

	/**
	 * Keeps every column but sets the four amounts to null on non-leaf rows. Leaf rows pass
	 * through unchanged.
	 */
	private DataSet clearData(DataSet ds) {
		List<String> dataSetCols = GLUtil.getDataSetCols(ds);
		List<String> sel = new ArrayList<>();
		for (String col : dataSetCols) {
			if (amountFields.contains(col)) {
				String s = "case when isleaf = false then null else " + col + " end as " + col + "";
				sel.add(s);
			} else {
				sel.add(col);
			}
		}
		return ds.select(sel.toArray(new String[0]));
	}

	/**
	 * Builds the closing sections from the collected total and the account balances. Type '2' rows
	 * hold the net increase, beginning total and ending total; type '4' rows hold cash and
	 * cash-equivalent balances and the net change. Each row is a select over an existing data set,
	 * with constants written into the expressions.
	 */
	private DataSet getNetAmount(DataSet accountBalance) {
		DataSchema totalDataSchema = sumSchema.getTotalDataSchema();
		Map<GroupKey, Object[]> data = totalDataSchema.getData();
		// With no collected data, a single all-null row under an empty key is inserted, so the
		// closing rows are still produced.
		if (data.size() == 0) {
			Object[] obj = new Object[rowMeta.getFieldCount()];
			data.put(new GroupKey(new Object[0]), obj);
		}
		DataSet total = Algo.create(this.getClass().getName()).createDataSet(data.values().iterator(),
				rowMeta);
		// A left join keeps the total rows even though they match no item.
		total = addCashFlowInfo(total, true);
		total = total.addField("false", "isnetamount");
		List<String> cols = GLUtil.getDataSetCols(total);
		List<String> sel = new ArrayList<>();
		// Net increase row: keeps the collected total amounts and sets a fixed label, level 1 and
		// type '2'. isnetamount is true only when flag output is on; the other columns are null.
		for (String col : cols) {
			col = col.toLowerCase(Locale.ENGLISH);
			if ("longnumber".equals(col)) {
				sel.add("'、' longnumber");
			} else if ("name".equals(col)) {
				sel.add(String.format("'%s' NAME", CashFlowLabelProvider.getNetIncreaseInCashAndEquivalentsLabel()));
			} else if ("level".equals(col)) {
				sel.add("1 LEVEL");
			} else if ("type".equals(col)) {
				sel.add("'2' TYPE");
			} else {
				if (amountFields.contains(col)) {
					sel.add(col);
				} else if (qpRpt.isOutputFlagValue() && "isnetamount".equals(col)) {
					sel.add("true isnetamount");
				} else {
					sel.add("null " + col);
				}
			}
		}
		DataSet netAmount = total.select(sel.toArray(new String[0]));
		// Beginning total of all cash, bank and cash-equivalent accounts, summed over the account
		// balance rows.
		DataSet beginSet = accountBalance.copy().filter("iscash=true or isbank=true or iscasheq=true");
		DynamicObjectCollection accBalance = sumDataSet(beginSet);
		BigDecimal beginlocal = BigDecimal.ZERO, endlocal = BigDecimal.ZERO, yearlocal = BigDecimal.ZERO,
				beginfor = BigDecimal.ZERO, endfor = BigDecimal.ZERO, yearfor = BigDecimal.ZERO;
		for (DynamicObject dyn : accBalance) {
			beginlocal = beginlocal.add(dyn.getBigDecimal("beginlocal"));
			endlocal = endlocal.add(dyn.getBigDecimal("endlocal"));
			yearlocal = yearlocal.add(dyn.getBigDecimal("yearlocal"));
			beginfor = beginfor.add(dyn.getBigDecimal("beginfor"));
			endfor = endfor.add(dyn.getBigDecimal("endfor"));
			yearfor = yearfor.add(dyn.getBigDecimal("yearfor"));
		}
		// The beginning row's yearamount is end minus the summed yearlocal; for example, end 1000
		// and yearlocal 300 give 700. The foreign side is derived the same way.
		yearlocal = endlocal.subtract(yearlocal);
		yearfor = endfor.subtract(yearfor);

		sel = new ArrayList<>();
		for (String col : cols) {
			if ("longnumber".equalsIgnoreCase(col)) {
				sel.add("'、.{' longnumber");
			} else if ("name".equalsIgnoreCase(col)) {
				sel.add(String.format("'%s' NAME", CashFlowLabelProvider.getBeginningCashAndEquivalentsLabel()));
			} else if ("amount".equalsIgnoreCase(col)) {
				sel.add(beginlocal + " amount");
			} else if ("yearamount".equalsIgnoreCase(col)) {
				sel.add(yearlocal + " yearamount");
			} else if ("amountfor".equalsIgnoreCase(col)) {
				sel.add(beginfor + " amountfor");
			} else if ("yearamountfor".equalsIgnoreCase(col)) {
				sel.add(yearfor + " yearamountfor");
			} else if ("level".equalsIgnoreCase(col)) {
				sel.add("2 LEVEL");
			} else if ("type".equalsIgnoreCase(col)) {
				sel.add("'2' TYPE");
			} else {
				sel.add("null " + col);
			}
		}
		DataSet cashAllBegin = netAmount.select(sel.toArray(new String[0]));

		// The ending total is the sum of the net increase and beginning rows; for example, net 200
		// plus beginning 1000 gives 1200. groupBy(null) collapses all rows into one.
		DataSet cashAllEnd = netAmount.union(cashAllBegin).select(new String[]{"amount", "yearamount", "amountfor", "yearamountfor"}).groupBy(null).sum("amount").sum("yearamount").sum("amountfor").sum("yearamountfor").finish();
		sel = new ArrayList<>();
		for (String col : cols) {
			if ("longnumber".equalsIgnoreCase(col)) {
				sel.add("'、、' longnumber");
			} else if ("name".equalsIgnoreCase(col)) {
				sel.add(String.format("'%s' NAME", CashFlowLabelProvider.getEndingCashAndEquivalentsLabel()));
			} else if (amountFields.contains(col)) {
				sel.add(col);
			} else if ("level".equalsIgnoreCase(col)) {
				sel.add("1 LEVEL");
			} else if ("type".equalsIgnoreCase(col)) {
				sel.add("'2' TYPE");
			} else {
				sel.add("null " + col);
			}
		}
		cashAllEnd = cashAllEnd.select(sel.toArray(new String[0]));



		// Cash and bank accounts only, without cash equivalents, feeding the cash balance rows.
		DataSet endSet = accountBalance.copy().filter("iscash=true or isbank=true");
		DynamicObjectCollection endBalance = sumDataSet(endSet);

		BigDecimal bdCashBeginLocal = BigDecimal.ZERO, bdCashEndLocal = BigDecimal.ZERO,
				bdCashYearLocal = BigDecimal.ZERO, bdCashBeginFor = BigDecimal.ZERO,
				bdCashEndFor = BigDecimal.ZERO, bdCashYearFor = BigDecimal.ZERO;
		for (DynamicObject dyn : endBalance) {
			bdCashBeginLocal = bdCashBeginLocal.add(dyn.getBigDecimal("beginlocal"));
			bdCashEndLocal = bdCashEndLocal.add(dyn.getBigDecimal("endlocal"));
			bdCashYearLocal = bdCashYearLocal.add(dyn.getBigDecimal("yearlocal"));
			bdCashBeginFor = bdCashBeginFor.add(dyn.getBigDecimal("beginfor"));
			bdCashEndFor = bdCashEndFor.add(dyn.getBigDecimal("endfor"));
			bdCashYearFor = bdCashYearFor.add(dyn.getBigDecimal("yearfor"));
		}

		sel = new ArrayList<>();
		BigDecimal bdCashAmountLocal;
		BigDecimal bdCashAmountFor;

		// Queries from init show the beginning balance as the cash balance; other queries show the
		// end balance. The same value fills both amount and yearamount.
		if (qpRpt.isQueryFromInit()) {
			bdCashAmountLocal = bdCashBeginLocal;
			bdCashAmountFor = bdCashBeginFor;
		} else {
			bdCashAmountLocal = bdCashEndLocal;
			bdCashAmountFor = bdCashEndFor;
		}

		for (String col : cols) {
			if ("longnumber".equalsIgnoreCase(col)) {
				sel.add("'、.{1' longnumber");
			} else if ("name".equalsIgnoreCase(col)) {
				sel.add(String.format("'%s' NAME", CashFlowLabelProvider.getEndingCashBalanceLabel()));
			} else if ("amount".equalsIgnoreCase(col)) {
				sel.add(bdCashAmountLocal + " amount");
			} else if ("yearamount".equalsIgnoreCase(col)) {
				sel.add(bdCashAmountLocal + " yearamount");
			} else if ("amountfor".equalsIgnoreCase(col)) {
				sel.add(bdCashAmountFor + " amountfor");
			} else if ("yearamountfor".equalsIgnoreCase(col)) {
				sel.add(bdCashAmountFor + " yearamountfor");
			} else if ("level".equalsIgnoreCase(col)) {
				sel.add("2 LEVEL");
			} else if ("type".equalsIgnoreCase(col)) {
				sel.add("'4' TYPE");
			} else {
				sel.add(col);
			}
		}
		// Selected from cashAllEnd, so the untouched columns carry that row's values, which are
		// null outside the amounts.
		DataSet cashEnd = cashAllEnd.select(sel.toArray(new String[0]));


		sel = new ArrayList<>();
		// The cash beginning yearamount is end minus the summed yearlocal, as for the combined
		// beginning row.
		BigDecimal cashYearLocal = bdCashEndLocal.subtract(bdCashYearLocal);
		BigDecimal cashYearFor = bdCashEndFor.subtract(bdCashYearFor);
		for (String col : cols) {
			if ("longnumber".equalsIgnoreCase(col)) {
				sel.add("'、.{2' longnumber");
			} else if ("name".equalsIgnoreCase(col)) {
				sel.add(String.format("'%s' NAME", CashFlowLabelProvider.getBeginningCashBalanceLabel()));
			} else if ("amount".equalsIgnoreCase(col)) {
				sel.add(bdCashBeginLocal + " amount");
			}
			else if ("yearamount".equalsIgnoreCase(col)) {
				sel.add(cashYearLocal + " yearamount");
			} else if ("amountfor".equalsIgnoreCase(col)) {
				sel.add(bdCashBeginFor + " amountfor");
			} else if ("yearamountfor".equalsIgnoreCase(col)) {
				sel.add(cashYearFor + " yearamountfor");
			} else {
				sel.add(col);
			}
		}
		DataSet cashBegin = cashEnd.select(sel.toArray(new String[0]));


		// Cash-equivalent accounts only, handled like the cash rows.
		DataSet endEqSet = accountBalance.copy().filter("iscasheq=true");
		DynamicObjectCollection endEqBalance = sumDataSet(endEqSet);
		BigDecimal bdCashEQBeginLocal = BigDecimal.ZERO, bdCashEQEndLocal = BigDecimal.ZERO,
				bdCashEQYearLocal = BigDecimal.ZERO, bdCashEQBeginFor = BigDecimal.ZERO,
				bdCashEQEndFor = BigDecimal.ZERO, bdCashEQYearFor = BigDecimal.ZERO;
		for (DynamicObject dyn : endEqBalance) {
			bdCashEQBeginLocal = bdCashEQBeginLocal.add(dyn.getBigDecimal("beginlocal"));
			bdCashEQEndLocal = bdCashEQEndLocal.add(dyn.getBigDecimal("endlocal"));
			bdCashEQYearLocal = bdCashEQYearLocal.add(dyn.getBigDecimal("yearlocal"));
			bdCashEQBeginFor = bdCashEQBeginFor.add(dyn.getBigDecimal("beginfor"));
			bdCashEQEndFor = bdCashEQEndFor.add(dyn.getBigDecimal("endfor"));
			bdCashEQYearFor = bdCashEQYearFor.add(dyn.getBigDecimal("yearfor"));
		}

		BigDecimal bdCashEQAmountLocal, bdCashEQAmountFor;

		if (qpRpt.isQueryFromInit()) {
			bdCashEQAmountLocal = bdCashEQBeginLocal;
			bdCashEQAmountFor = bdCashEQBeginFor;
		} else {
			bdCashEQAmountLocal = bdCashEQEndLocal;
			bdCashEQAmountFor = bdCashEQEndFor;
		}

		sel = new ArrayList<>();
		for (String col : cols) {
			if ("longnumber".equalsIgnoreCase(col)) {
				sel.add("'、.{3' longnumber");
			} else if ("name".equalsIgnoreCase(col)) {
				sel.add(String.format("'%s' NAME", CashFlowLabelProvider.getEndingCashEquivalentsLabel()));
			} else if ("amount".equalsIgnoreCase(col)) {
				sel.add(bdCashEQAmountLocal + " amount");
			} else if ("yearamount".equalsIgnoreCase(col)) {
				sel.add(bdCashEQAmountLocal + " yearamount");
			} else if ("amountfor".equalsIgnoreCase(col)) {
				sel.add(bdCashEQAmountFor + " amountfor");
			} else if ("yearamountfor".equalsIgnoreCase(col)) {
				sel.add(bdCashEQAmountFor + " yearamountfor");
			} else
				sel.add(col);
		}
		DataSet cashEQEnd = cashEnd.select(sel.toArray(new String[0]));


		BigDecimal cashEqYearLocal = bdCashEQEndLocal.subtract(bdCashEQYearLocal);
		BigDecimal cashEqYearFor = bdCashEQEndFor.subtract(bdCashEQYearFor);
		sel = new ArrayList<>();
		for (String col : cols) {
			if ("longnumber".equalsIgnoreCase(col)) {
				sel.add("'、.{4' longnumber");
			} else if ("name".equalsIgnoreCase(col)) {
				sel.add(String.format("'%s' NAME", CashFlowLabelProvider.getBeginningCashEquivalentsLabel()));
			} else if ("amount".equalsIgnoreCase(col)) {
				sel.add(bdCashEQBeginLocal + " amount");
			} else if ("yearamount".equalsIgnoreCase(col)) {
				sel.add(cashEqYearLocal + " yearamount");
			} else if ("amountfor".equalsIgnoreCase(col)) {
				sel.add(bdCashEQBeginFor + " amountfor");
			} else if ("yearamountfor".equalsIgnoreCase(col)) {
				sel.add(cashEqYearFor + " yearamountfor");
			} else {
				sel.add(col);
			}
		}
		DataSet cashEQBegin = cashEnd.select(sel.toArray(new String[0]));



		// Net change header row: all amounts null, level 1, type '4'.
		sel = new ArrayList<>();
		for (String col : cols) {
			if ("longnumber".equalsIgnoreCase(col)) {

				sel.add("'、' longnumber");
			} else if ("name".equalsIgnoreCase(col)) {
				sel.add(String.format("'%s' NAME", CashFlowLabelProvider.getNetChangeInCashAndEquivalentsLabel()));
			} else if ("level".equalsIgnoreCase(col)) {

				sel.add("1 LEVEL");
			} else if ("type".equalsIgnoreCase(col)) {
				sel.add("'4' TYPE");
			} else
				sel.add("null " + col);
		}
		DataSet cashNet = cashEnd.select(sel.toArray(new String[0]));



		// The period net is (cash end − cash begin) + (equivalent end − equivalent begin); for
		// example, (500 − 300) + (200 − 100) = 300. The year figure uses the shown cash and
		// equivalent amounts minus their derived yearamounts.
		BigDecimal bdNetCashLocal = bdCashEndLocal.subtract(bdCashBeginLocal).add(bdCashEQEndLocal)
				.subtract(bdCashEQBeginLocal);
		BigDecimal bdNetCashYearLocal = bdCashAmountLocal.subtract(cashYearLocal).add(bdCashEQAmountLocal)
				.subtract(cashEqYearLocal);
		BigDecimal bdNetCashFor = bdCashEndFor.subtract(bdCashBeginFor).add(bdCashEQEndFor)
				.subtract(bdCashEQBeginFor);
		BigDecimal bdNetCashYearFor = bdCashAmountFor.subtract(cashYearFor).add(bdCashEQAmountFor)
				.subtract(cashEqYearFor);



		sel = new ArrayList<>();
		for (String col : cols) {
			if ("longnumber".equalsIgnoreCase(col)) {
				sel.add("'、.、' longnumber");
			} else if ("name".equalsIgnoreCase(col)) {
				sel.add(String.format("'%s' NAME", CashFlowLabelProvider.getNetIncreaseInCashAndEquivalentsLabel()));
			} else if ("amount".equalsIgnoreCase(col)) {
				sel.add(bdNetCashLocal + " amount");
			} else if ("yearamount".equalsIgnoreCase(col)) {
				sel.add(bdNetCashYearLocal + " yearamount");
			} else if ("amountfor".equalsIgnoreCase(col)) {
				sel.add(bdNetCashFor + " amountfor");
			} else if ("yearamountfor".equalsIgnoreCase(col)) {
				sel.add(bdNetCashYearFor + " yearamountfor");
			} else if (qpRpt.isOutputFlagValue() && "isnetamount".equals(col)) {
				sel.add("true isnetamount");
			} else {
				sel.add(col);
			}
		}
		DataSet cashNetSum = cashEnd.select(sel.toArray(new String[0]));




		// Under character-code ordering of sortable_longnumber, type '2' rows come out as net
		// increase, beginning, ending, because '.' precedes '、'. Type '4' rows come out as header,
		// cash end, cash begin, equivalent end, equivalent begin, net, because '{' precedes '、'.
		DataSet result = netAmount.union(cashAllBegin).union(cashAllEnd).union(cashEnd).union(cashBegin)
				.union(cashEQEnd).union(cashEQBegin).union(cashNet).union(cashNetSum);

		// When no single currency is specified, the foreign amounts of these rows are zeroed.
		if (!qpRpt.isSingleCurrencySpecified()) {
			result = result.updateFields(new String[]{"amountfor", "yearamountfor"}, new String[]{"0", "0"});
		}
		return result;
	}

	/**
	 * Collapses a data set to one row of six summed balance columns and converts it to plain
	 * dynamic objects so the values can be read in Java.
	 */
	private DynamicObjectCollection sumDataSet(DataSet ds) {
		ds = ds.select(
						new String[]{"beginlocal", "endlocal", "yearlocal", "beginfor", "endfor", "yearfor"})
				.groupBy(null).sum("beginlocal").sum("endlocal").sum("yearlocal").sum("beginfor").sum("endfor")
				.sum("yearfor").finish();
		return ORM.create().toPlainDynamicObjectCollection(ds);

	}

	/**
	 * Sorts by type first, so each closing section stays together under its type value, then by
	 * the sort key. Org and assist group are added only when those columns are shown.
	 */
	private String[] getOrder() {
		List<String> orderList = new ArrayList<>();
		orderList.add("type");
		orderList.add("sortable_longnumber");
		if (qpRpt.isShowOrg()) {
			orderList.add("orgid");
		}
		if (qpRpt.isShowAssist()) {
			orderList.add("assgrp");
		}
		return orderList.toArray(new String[0]);
	}

	/**
	 * Copies each non-leaf, level-1, type '1' item as a net amount row: the label is appended to
	 * its name, longnumber gets the suffix '@、', level becomes 2, and the amounts are kept.
	 */
	private DataSet gainFirstLevelSet(DataSet dataSet) {
		DataSet result = dataSet.filter("level = 1 and type = '1' and isleaf = false");
		List<String> sel = new ArrayList<>();
		for (String col : GLUtil.getDataSetCols(result)) {
			if ("name".equalsIgnoreCase(col)) {
				sel.add(String.format("name + '%s' NAME", CashFlowLabelProvider.getNetAmountLabel()));
			} else if ("longnumber".equalsIgnoreCase(col)) {
				String s = "longnumber + '@、' longnumber";
				sel.add(s);
			} else if ("level".equalsIgnoreCase(col)) {
				String s = "2 LEVEL";
				sel.add(s);
			} else {
				sel.add(col);
			}
		}
		return result.select(sel.toArray(new String[0]));
	}

	/**
	 * Builds subtotal rows for non-leaf type '1' items below level 1, plus one
	 * operating-activities row whose amounts are the supplementary sums.
	 */
	private DataSet gainSecondLevelSet(DataSet dataSet) {

		// Sums the four amounts over type '3' leaf schedule items. The loop keeps the values of
		// the last row, and a missing sum becomes zero further down.
		DataSet suppCfDs = dataSet.copy().filter("type = '3' and isleaf = true and isscheduleitem = true").groupBy()
				.sum("amount").sum("yearamount").sum("amountfor").sum("yearamountfor").finish();
		Optional<BigDecimal> suppAmount = Optional.empty(),
				suppYearAmount = Optional.empty(),
				suppAmountFor = Optional.empty(),
				suppYearAmountFor = Optional.empty();
		for (Row row : suppCfDs) {
			suppAmount = Optional.ofNullable(row.getBigDecimal("amount"));
			suppYearAmount = Optional.ofNullable(row.getBigDecimal("yearamount"));
			suppAmountFor = Optional.ofNullable(row.getBigDecimal("amountfor"));
			suppYearAmountFor = Optional.ofNullable(row.getBigDecimal("yearamountfor"));
		}

		DataSet result = dataSet.copy().filter("level <> 1 and isleaf = false");
		List<String> mainSel = new ArrayList<>(16);
		List<String> suppSel = new ArrayList<>(16);
		for (String col : GLUtil.getDataSetCols(result)) {
			String mainCol = col;
			String suppCol = col;
			if ("name".equalsIgnoreCase(col)) {

				// Type '1' rows get the subtotal text, loaded from resources, appended to their
				// name.
				mainCol = String.format("case type when '3' then '%s' else name + '%s' end as NAME",
						CashFlowLabelProvider.getNetCashFromOperatingActivitiesLabel(),
						ResManager.loadKDString("小计", "CashFlowCollector_10", "fi-gl-report", new Object[0]));
				suppCol = String.format("'%s' as NAME", CashFlowLabelProvider.getNetCashFromOperatingActivitiesLabel());
			} else if ("longnumber".equalsIgnoreCase(col)) {
				String s = "longnumber + '@、' longnumber";
				mainCol = s;
				suppCol = s;
			} else if ("amount".equalsIgnoreCase(col)) {
				// The supplementary row takes the summed schedule amounts as plain-string
				// constants instead of its own amounts.
				suppCol = suppAmount.orElse(BigDecimal.ZERO).toPlainString() + " amount";
			} else if ("yearamount".equalsIgnoreCase(col)) {
				suppCol = suppYearAmount.orElse(BigDecimal.ZERO).toPlainString() + " yearamount";
			} else if ("amountfor".equalsIgnoreCase(col)) {
				suppCol = suppAmountFor.orElse(BigDecimal.ZERO).toPlainString() + " amountfor";
			} else if ("yearamountfor".equalsIgnoreCase(col)) {
				suppCol = suppYearAmountFor.orElse(BigDecimal.ZERO).toPlainString() + " yearamountfor";
			} else if ("level".equalsIgnoreCase(col)) {
				suppCol = "2 level";
			}
			mainSel.add(mainCol);
			suppSel.add(suppCol);
		}
		if (DebugTrace.enable()) {
			logger.info("gainSecondLevelSet dataSet : " + DataSetHelper.printDataSet(dataSet));
			logger.info("gainSecondLevelSet mainSel : " + mainSel + " suppSel: " + suppSel);
		}

		DataSet type1 = result.select(mainSel.toArray(new String[0])).filter("type = '1'");
		// Among non-leaf type '3' schedule items below level 1, only the one with the greatest
		// longnumber carries the supplementary row.
		DataSet suppResult = dataSet
				.filter("type = '3' and level <> 1 and isleaf = false  and isscheduleitem = true ")
				.orderBy(new String[]{"longnumber desc"}).top(1);

		DataSet type3 = suppResult.select(suppSel.toArray(new String[0]));
		result = type1.union(type3);
		return result;
	}

	/**
	 * Joins item attributes such as id, number, name, level, leaf flag, type and direction onto
	 * the rows, matching cfitem to masterid.
	 */
	private DataSet addCashFlowInfo(DataSet ds, boolean isTotal) {
		DataSet selAllAcctSet = getSelAllCashFlowSet();
		if (DebugTrace.enable()) {
			logger.info("addCashFlowInfo selAllAcctSet data : " + DataSetHelper.printDataSet(selAllAcctSet));
			logger.info("addCashFlowInfo ds data : " + DataSetHelper.printDataSet(ds));
		}
		// Totals use a left join to keep rows that have no item. Item rows use a right join so
		// every selected item appears.
		JoinType joinType = isTotal ? JoinType.LEFT : JoinType.RIGHT;
		ds = ds.join(selAllAcctSet, joinType).on("cfitem", "masterid")
				.select(GLUtil.getDataSetCols(ds).toArray(new String[0]),
						new String[]{"cfitemid", "number", "name", "level", "isleaf", "type", "direction",
								"parent", "isprefit", "isscheduleitem", "longnumber"})
				.finish();
		// When versions exist, rows keyed by a generated id get cfitem replaced with the version's
		// item id; all other rows keep their cfitem.
		if (addVersionItemDs != null) {
			List<String> dataSetCols = new ArrayList<>(10);
			for (String col : GLUtil.getDataSetCols(ds)) {
				if ("cfitem".equals(col)) {
					col = "case when versionmasterid is not null then versionid else cfitem end cfitem";
				}
				dataSetCols.add(col);
			}
			ds = ds.join(addVersionItemDs, JoinType.LEFT).on("cfitem", "versionmasterid")
					.select(dataSetCols.toArray(new String[0])).finish();
		}
		return ds;
	}

	/**
	 * Selects item rows valid on the end date of the query's end period, up to the requested
	 * level, and limited to the custom master ids when those are set.
	 */
	private DataSet getSelAllCashFlowSet() {
		DynamicObject endPeriod = BusinessDataServiceHelper.loadSingleFromCache(qpRpt.getPeriodEndIdByQueryType(),
				"bd_period");
		QFilterBuilder qFilterBuilder = new QFilterBuilder()
				.add(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", qpRpt.getPorg()))
				.add("level", "<=", qpRpt.getItemLevel())
				.add("startdate", "<=", endPeriod.getDate("enddate"))
				.add("enddate", ">", endPeriod.getDate("enddate"));
		if (qpRpt.getCustomFilteredItemMasterIds() != null) {
			qFilterBuilder.addIn("masterid", qpRpt.getCustomFilteredItemMasterIds());
		}

		DataSet cfItemDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".cfitem", "gl_cashflowitem",

				"id cfitemid,longnumber,number,name,level,isleaf,type,parent,direction,"
						+ "isdealactivity,isexchangerate,isprefit,masterid,isscheduleitem",
				qFilterBuilder.toArray(new QFilter[0]), null);
		// Version items are added as extra rows one level deeper. Their masterid is replaced with
		// the generated id so they match the leaf rows written by outPutLeafData.
		if (!CollectionUtils.isEmpty(versionCfItemMap)) {
			DataSet versionCfItemDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".cfitem",
					"gl_cashflowitem",
					"id cfitemid,longnumber,number, name,(level+1) level,isleaf,type,parent,direction,"
							+ "isdealactivity,isexchangerate,isprefit,id masterid,isscheduleitem",
					new QFilter[]{
							new QFilter("id", "in", versionCfItemMap.values().stream().map(m -> m.item1)
									.collect(Collectors.toSet()))
					}, null);
			List<String> dataSetCols = new ArrayList<>(10);
			for (String col : GLUtil.getDataSetCols(versionCfItemDs)) {
				if ("masterid".equals(col)) {
					col = "case when versionmasterid is not null then versionmasterid else masterid end masterid";
				}
				dataSetCols.add(col);
			}
			versionCfItemDs = versionCfItemDs.join(addVersionItemDs, JoinType.LEFT).on("cfitemid", "versionid")
					.select(dataSetCols.toArray(new String[0])).finish();
			cfItemDs = cfItemDs.union(versionCfItemDs);
		}
		return cfItemDs;
	}

	/**
	 * Merges a schema and all its parent schemas into data. Keys already present are combined with
	 * dataSchema.sum; new keys are inserted with the schema's own array.
	 */
	private void putAll(Map<GroupKey, Object[]> data, DataSchema dataSchema) {
		if (dataSchema != null) {
			Map<GroupKey, Object[]> schemaData = dataSchema.getData();
			for (Map.Entry<GroupKey, Object[]> groupKeyEntry : schemaData.entrySet()) {
				data.compute(groupKeyEntry.getKey(), (k, v) -> {
					if (v == null) {
						return groupKeyEntry.getValue();
					}
					return dataSchema.sum(v, groupKeyEntry.getValue());
				});
			}
			putAll(data, dataSchema.getParent());

		}

	}

	private List<Object[]> sort(Map<GroupKey, Object[]> data) {
		return data.entrySet().stream().sorted((e1, e2) -> {
			Object[] k1 = e1.getKey().getIds();
			Object[] k2 = e2.getKey().getIds();
			return ((Integer) k1[0] - (Integer) k2[0]);
		}).map(Map.Entry::getValue).collect(Collectors.toList());
	}

	public Map<String, String> getErrorMap() {
		return errorMap;
	}

	public SumSchema getAccountSumSchema() {
		return accountSumSchema;
	}

	public RowMeta getOutPutAccountRowMeta() {
		return outPutAccountRowMeta;
	}

	public Map<Object, TreeNode> getAccIdMap() {
		return accIdMap;
	}

	public void setAccIdMap(Map<Object, TreeNode> accIdMap) {
		this.accIdMap = accIdMap;
	}


	/**
	 * True only when common assists are shown and some listed field holds a nonzero value. Those
	 * field values must be Long, or the cast fails.
	 */
	private boolean checkComassist(Object[] value) {
		if (this.qpRpt.isShowComassist()) {
			for (String comassist : comassists) {
				int index = this.rowMeta.getFieldIndex(comassist, false);
				if (value.length > index && value[index] != null && (long) value[index] != 0) {
					return true;
				}
			}
		}
		return false;
	}

}
