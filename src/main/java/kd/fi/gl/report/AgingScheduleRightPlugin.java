/*
 * Builds the aging schedule report for the accounts of the selected tree node. query resolves the
 * leaf accounts and assist dimensions from the filter, turns the overdue and undue limits into
 * range maps, and runs a simulated write-off for each reciprocal scheme to get balances. It then
 * groups those balances into detail rows (rowtype 1) and per-currency subtotal rows (rowtype 2),
 * sorts them and adds org and date control fields. getColumns builds the matching dynamic column
 * tree from the same instance state (qParam, assistVOMap and the range column maps), so it relies
 * on query having filled that state first. In export-all mode the summary is repeated for each
 * node account, and the rows are stamped with that account's id.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.schedule.metrics.GLBizMetricsServiceHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DataSetUtils;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 账龄分析表取数插件
 *
 */
public class AgingScheduleRightPlugin extends AbstractReportListDataPlugin {
	private static final Log LOG = LogFactory.getLog(AgingScheduleRightPlugin.class);
	/**
	 * 未到期
	 */
	private static final String UNDUE = "undue";
	/**
	 * 逾期
	 */
	private static final String OVERDUE = "overdue";
	/**
	 * 辅助资料
	 */
	private static final String ASSIST_TYPE = "bd_asstacttype";
	/**
	 * 余额合计
	 */
	protected static final String COLKEY_BALTOTAL_GROUP = "baltotalgroup";
	/**
	 * Every amount key here is summed by caculateDetailCol and caculateSubTotal because it either
	 * ends with "total" or starts with the undue/overdue prefix; a key renamed to match neither
	 * would be treated as a null filler field in subtotal rows.
	 */
	protected static final String COLKEY_BALTOTAL = "baltotal";
	protected static final String COLKEY_BALTOTAL_LOCAL = "localbaltotal";
	/**
	 * 未到期合计
	 */
	protected static final String COLKEY_UNDUETOTAL_GROUP = "unduetotalgroup";
	protected static final String COLKEY_UNDUETOTAL = "unduetotal";
	protected static final String COLKEY_UNDUETOTAL_LOCAL = "unduetotallocal";
	/**
	 * 逾期合计
	 */
	private static final String COLKEY_OVERDUETOTAL_GROUP = "overduetotalgroup";
	protected static final String COLKEY_OVERDUETOTAL = "overduetotal";
	protected static final String COLKEY_OVERDUETOTAL_LOCAL = "overduetotallocal";
	/**
	 * 未到期的列标识
	 */
	private static final String COLKEY_UNDUERANGE_GROUP = "unduerangegroup";
	/**
	 * 逾期的列标识
	 */
	private static final String COLKEY_OVERDUERANGE_GROUP = "overduerangegroup";
	/**
	 * 币别
	 */
	protected static final String COLKEY_CUR = "currencyid";
	/**
	 * Local currency id; together with currencyid it forms the subtotal grouping key, and
	 * createCurLocalColumn formats local amount columns by it.
	 */
	private static final String COLKEY_LOCAL_CUR = "currencylocal";
	private static final String COLKEY_ORG = "orgname";
	private static final String COLKEY_ACCOUNT = "accountid";
	/**
	 * 失效日列
	 */
	protected static final String COLKEY_EXPIREDATE = "expiredate";

	/**
	 * 类型
	 */
	protected static final String COLKEY_ROWTYPE = "rowtype";
	/**
	 * 未到期大分组列标识
	 */
	private static final String COLKEY_UNDUE_GROUP = "undue_group";
	/**
	 * 逾期大分组列标识
	 */
	private static final String COLKEY_OVERDUE_GROUP = "overdue_group";
	/**
	 * When this property is present in the filter, it replaces the scheme orgs with that single
	 * org.
	 */
	private static final String AGINGDETAILORG = "agingdetailorg";
	private static final String CENTER = "center";

	/**
	 * Assist dimensions keyed by flexfield, filled by fillAssistTypeName only for flex filter
	 * items whose dimension the queried accounts actually check; insertion order drives the assist
	 * column order in getColumns.
	 */
	protected Map<String, AssistVO> assistVOMap = new LinkedHashMap<>(8);

	/**
	 * Keys run "overdue0", "overdue1", and so on; overDueRangeMap holds the bounds handed to the
	 * write-off schemes (converted to days when agingUnit is "2"), while the ColumnMap variants
	 * keep the entered limits and are used only for column captions and keys.
	 */
	protected Map<String, Tuple<Integer, Integer>> overDueRangeMap = new LinkedHashMap<>();
	protected Map<String, Tuple<Integer, Integer>> overDueRangeColumnMap = new LinkedHashMap<>();
	/**
	 * Undue bounds are stored negated, for example (-31,-60), so both directions share one tuple
	 * layout; an item2 of 0 marks the open-ended last range.
	 */
	protected Map<String, Tuple<Integer, Integer>> unDueRangeMap = new LinkedHashMap<>();
	protected Map<String, Tuple<Integer, Integer>> unDueRangeColumnMap = new LinkedHashMap<>();

	/** 公有参数 */
	protected MulOrgQPRpt qParam;

	/**
	 * Master ids of leaf accounts with enabled assist checks that passed the end-init filter; used
	 * to find end-init orgs and to load schemes.
	 */
	private Set<Long> accounts;

	/**
	 * Set only by setQueryType; it switches query to per-account grouping and makes sort order by
	 * account long number.
	 */
	private boolean isExportAll;

	/**
	 * Maps each requested node account id to the master ids of leaf accounts whose long number
	 * starts with that node's long number; filled only in export-all mode.
	 */
	private Map<Long, Set<Long>> accountGroup;

	/**
	 * Id of the period that contains the booked date, passed to every scheme.
	 */
	private Long queryEndPeriod;

	/** 辅助核算分组 */
	protected CommonAssistGroup commonAssistGroup;

	// 账龄单位
	private String agingUnit;

	/**
	 * Caption helpers; each builds a LocaleString from the fi-gl-report resource by key, with the
	 * Chinese text as the default.
	 */
	private static LocaleString getCurrency() {
		return ResManager.getLocaleString("币种", "AgingScheduleRightPlugin_0", "fi-gl-report");
	}

	private static LocaleString getBal() {
		return ResManager.getLocaleString("余额", "AgingScheduleRightPlugin_1", "fi-gl-report");
	}

	private static LocaleString getUnDueTotal() {
		return ResManager.getLocaleString("未到期合计", "AgingScheduleRightPlugin_2", "fi-gl-report");
	}

	private static LocaleString getOverDueTotal() {
		return ResManager.getLocaleString("逾期合计", "AgingScheduleRightPlugin_3", "fi-gl-report");
	}

	private static LocaleString getUnDue() {
		return ResManager.getLocaleString("未到期", "AgingScheduleRightPlugin_4", "fi-gl-report");
	}

	private static LocaleString getOverDue() {
		return ResManager.getLocaleString("逾期", "AgingScheduleRightPlugin_5", "fi-gl-report");
	}

	private static LocaleString getCurOri() {
		return ResManager.getLocaleString("原币", "AgingScheduleRightPlugin_8", "fi-gl-report");
	}

	private static LocaleString getCurLocal() {
		return ResManager.getLocaleString("本位币", "AgingScheduleRightPlugin_9", "fi-gl-report");
	}

	private static LocaleString getTotal() {
		return ResManager.getLocaleString("合计", "AgingScheduleRightPlugin_10", "fi-gl-report");
	}


	/**
	 * obj carries the selected account node or nodes and is stored in the query param under
	 * "curSelectNode" before any other work.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		if (obj == null)
			// 如果不返回一个空的结构无法生成动态的列
			return createEmptyData();
		param.setCustomParam(ImmutableMap.of("curSelectNode",obj));
		FilterInfo filterInfo = param.getFilter();
		// Must run before init, because init fills accountGroup through addAccoutToGroup only when
		// isExportAll is already set.
		setQueryType(filterInfo);

		DataSet dsRst = null;

		long startTime = System.currentTimeMillis();
		// init must come before initAgingRange, which reads the agingUnit that init loads; both
		// must finish before queryReciprocalBal, whose schemes receive the accounts, assist map
		// and range maps they build.
		try (TraceSpan span = Tracer.create(AgingScheduleRightPlugin.class.getSimpleName(), "query")) {
			// 初始化基本信息
			init(param, obj, "gl_rpt_agingschedule");
			// 初始化账龄范围
			initAgingRange(param);
			// Balances from the simulated write-off, already narrowed to the selected assist
			// values.
			DataSet dsRcpBal = queryReciprocalBal(filterInfo);
			if (DebugTrace.enable()) {
				DataSetHelper.logDataSet("==kd.fi.gl.report.AgingScheduleRightPlugin.query#dsRcpBal", dsRcpBal);
			}

			// Export-all computes details and subtotals separately for each node account;
			// otherwise the whole set is summarized once.
			dsRst = isExportAll ? processGroupedBalance(dsRcpBal) : getResult(dsRcpBal);
			if (DebugTrace.enable()) {
				DataSetHelper.logDataSet("==kd.fi.gl.report.AgingScheduleRightPlugin.query#dsRst", dsRst);
			}

			// Sort first, then add the flexorgid and namectrldate fields that
			// showBaseDataHistoryName derives.
			dsRst = showBaseDataHistoryName(filterInfo, sort(dsRst));
		} catch (Exception e) {
			// Logged with its stack trace before rewrapping, so callers always receive a
			// KDBizException.
			LOG.error(e.getMessage(), e);
			if (Strings.isNullOrEmpty(e.getMessage())) { // 如果没有错误信息, 那这个错误肯定不是主动抛出来的
				throw new KDBizException(e, BosErrorCode.systemError);
			} else {
				// 主动抛出来的, 直接取其中的message信息
				throw new KDBizException(e.getMessage());
			}
		} finally {
			// Runs in finally, so elapsed time is recorded for failed queries too.
			GLBizMetricsServiceHelper
					.recordQueryTimeMetrics("gl_rpt_agingschedule", startTime);
		}

		return dsRst;
	}

	/**
	 * Example: accountGroup {101: {7, 8}} keeps the rows with accountid in (7,8), summarizes them,
	 * then replaces accountid with the constant 101, so every row of that node carries the node
	 * id.
	 */
	private DataSet processGroupedBalance(DataSet balanceData) {
		// 按当前节点科目分组分别计算明细和小计
		// The fields of a summarized group (getResult drops the leaf ids), then the node id.
		List<Field> fields = Arrays.stream(getResult(balanceData.copy().top(0)).getRowMeta().getFields())
				.collect(Collectors.toList());
		fields.add(new Field(COLKEY_ACCOUNT, DataType.LongType));
		String[] fieldNames = fields.stream().map(Field::getName).toArray(String[]::new);
		DataSetBuilder builder = Algo.create(kd.fi.bd.util.DataSetHelper.class.getName())
				.createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
		for (Map.Entry<Long, Set<Long>> entry : accountGroup.entrySet()) {
			String ids = entry.getValue().stream().map(String::valueOf).collect(Collectors.joining(","));
			// Each group filters its own copy, leaving balanceData available for the next group.
			DataSet groupData = balanceData.copy().filter("accountid in (" + ids + ")");
			groupData = getResult(groupData);
			// The node id stands in for the leaf ids, which the summary dropped; sort later joins on
			// it to order rows by long number.
			groupData = groupData.addField(String.valueOf(entry.getKey()), COLKEY_ACCOUNT);
			if (DebugTrace.enable()) {
				DataSetHelper.logDataSet("==kd.fi.gl.report.AgingScheduleRightPlugin.processGroupedBalance#groupData",
						groupData);
			}
			// 确保覆盖所有字段保持一致
			groupData = groupData.select(fieldNames);
			groupData.forEach(builder::append);
		}
		// With no groups the result has the full schema and no rows.
		return builder.build();
	}

	@Override
	@SdkDeprecated
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		// Reads qParam, assistVOMap and the range column maps, so it depends on query having run
		// init and initAgingRange on this instance; the incoming org column is taken out here and
		// re-added after the currency columns only when showOrg is set.
		ReportColumn orgColumn = null;
		for (AbstractReportColumn col : columns) {
			ReportColumn rptColumn = (ReportColumn) col;
			if (COLKEY_ORG.equals(rptColumn.getFieldKey())) {
				orgColumn = rptColumn;
				break;
			}
		}
		if (orgColumn != null) {
			columns.remove(orgColumn);
		}
		List<AbstractReportColumn> list = new ArrayList<>(assistVOMap.size());

		for (Map.Entry<String, AssistVO> entry : assistVOMap.entrySet()) {

			AssistVO assistVO = entry.getValue();
			String assVal = assistVO.getFlexField();
			LocaleString assName = new LocaleString(assistVO.getName());
			String displayProperty = assistVO.getDispprop();

			// 添加字段用以动态查找，但是隐藏
			ReportColumn column = ReportColumn.createBaseDataColumn(assVal, assistVO.getValueSource());
			column.setHide(true);
			list.add(column);

			String assValNumber = assVal + ".number";
			String accValName = assVal + ".name";
			// Display property "1" gives a number column and "3" gives a number column and a name
			// column; any other value, including null when the assist type has no disprops, gives
			// a name column only.
			if ("1".equals(displayProperty)) {
				// 仅显示编码
				column = createColumn(assName, assValNumber, null, Boolean.FALSE);
				column.setRefBasedataProp(assVal);
				column.setDisplayProp("number");
				list.add(column);
				continue;
			}
			if ("3".equals(displayProperty)) {
				// 编码+名称
				column = createColumn(new LocaleString(
						String.format(ResManager.loadKDString("%s编码", "AgingScheduleRightPlugin_6", "fi-gl-report"), assName)),
						assValNumber, null, Boolean.FALSE);
				column.setRefBasedataProp(assVal);
				column.setDisplayProp("number");
				list.add(column);
				// 字段名称
				column = createColumn(assName, accValName, null, Boolean.FALSE);
				column.setRefBasedataProp(assVal);
				column.setDisplayProp("name");
				list.add(column);
				continue;
			}
			// 默认仅显示名称
			column = createColumn(assName, accValName, null, Boolean.FALSE);
			column.setRefBasedataProp(assVal);
			column.setDisplayProp("name");
			list.add(column);
		}

		// 币别ID
		ReportColumn column = createColumn(getCurrency(), COLKEY_CUR, "basedata",
				Boolean.FALSE);
		// The currency id column is hidden but must exist, since createColumn points every amount
		// column at currencyid for formatting.
		column.setEntityId("bd_currency");
		column.setHide(true);
		list.add(column);
		// 币别名称
		column = createColumn(getCurrency(), "currencyname", "text", Boolean.FALSE);
		list.add(column);
		// 本位币
		column = createColumn(getCurrency(), COLKEY_LOCAL_CUR, "basedata",
				Boolean.FALSE);
		column.setEntityId("bd_currency");
		column.setHide(true);
		list.add(column);

		// 显示组织
		if (orgColumn != null && qParam.showOrg) {
			list.add(orgColumn);
		}

		// Without synthesized currency, each total and range gets a nested pair of original and
		// local columns; with it, only flat local columns are produced.
		if (!qParam.isSynCurrency()) {
			// 余额合计
			ReportColumnGroup balTotalGroupColumn = createBalTotalGroupColumn();
			list.add(balTotalGroupColumn);

			// 未到期
			ReportColumnGroup undueGroupColumn = getUndueGroupColumn();
			list.add(undueGroupColumn);

			// 逾期
			ReportColumnGroup overdueGroupColumn = getOverdueGroupColumn();
			list.add(overdueGroupColumn);
			columns.addAll(list);
			// Common assist columns are appended after the aging columns on both branches.
			CommonAssistUtil.createComAssistColumns(columns, qParam);

			return columns;

		}

		// 余额
		column = createColumn(getBal(), COLKEY_BALTOTAL_LOCAL, "amount", Boolean.TRUE);
		list.add(column);
		// 未到期合计
		ReportColumn unDueTotalCol = createColumn(getUnDueTotal(), COLKEY_UNDUETOTAL_LOCAL,
				"amount", Boolean.TRUE);
		list.add(unDueTotalCol);
		// 未到期分组
		ReportColumnGroup unDueGroup = createAgingGroup(COLKEY_UNDUE_GROUP, unDueRangeColumnMap, getUnDue());
		list.add(unDueGroup);
		// 逾期合计
		ReportColumn overDueTotalCol = createColumn(getOverDueTotal(), COLKEY_OVERDUETOTAL_LOCAL,
				"amount", Boolean.TRUE);
		list.add(overDueTotalCol);
		// 逾期分组
		ReportColumnGroup overDueGroup = createAgingGroup(COLKEY_OVERDUE_GROUP, overDueRangeColumnMap, getOverDue());
		list.add(overDueGroup);
		columns.addAll(list);
		CommonAssistUtil.createComAssistColumns(columns, qParam);
		return columns;
	}

	/**
	 * Builds the synthesized-currency range columns keyed by range key plus "local". Example:
	 * overdue3 with (91,0) gets caption "91- " and field overdue3local, and overdue1 with (31,60)
	 * gets "31-60".
	 */
	private ReportColumnGroup createAgingGroup(String columnKey, Map<String, Tuple<Integer, Integer>> map,
			LocaleString caption) {
		ReportColumnGroup group = new ReportColumnGroup();
		group.setCaption(caption);
		group.setFieldKey(columnKey);

		for (Map.Entry<String, Tuple<Integer, Integer>> entry : map.entrySet()) {
			Tuple<Integer, Integer> range = entry.getValue();
			String colName = "";
			// [90,]格式
			if (range.item2 == 0) {
				colName = String.format("%s- ", range.item1);
			} else {
				// [30,60]
				colName = String.format("%s-%s", range.item1, range.item2);
			}
			ReportColumn amtCol = createColumn(new LocaleString(colName), entry.getKey().concat("local"),
					"amount", Boolean.TRUE);
			group.getChildren().add(amtCol);
		}
		return group;
	}

	/**
	 * Amount columns built here are formatted by the original currency field; createCurLocalColumn
	 * is the twin that uses the local currency field.
	 */
	private ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, Boolean hyperLink) {
		ReportColumn column = new ReportColumn();

		column.setCaption(caption);
		column.setFieldKey(fieldKey);
		column.setFieldType(fieldType);
		if ("amount".equals(fieldType)) {
			column.setCurrencyField(COLKEY_CUR);
		}
		column.setHyperlink(hyperLink);

		return column;
	}

	/**
	 * One Long accountid column and no rows.
	 */
	private DataSet createEmptyData() {
		RowMeta meta = RowMetaFactory.createRowMeta(new String[] { COLKEY_ACCOUNT },
				new DataType[] { DataType.LongType });
		DataSetBuilder builder = Algo.create("fi.gl.createEmptyData").createDataSetBuilder(meta);
		return builder.build();
	}

	/**
	 * 统一参数处理
	 * 
	 * @param param
	 */
	protected void init(ReportQueryParam param, Object obj, String entityId) {
		FilterInfo filter = param.getFilter();
		// agingUnit is loaded here because initAgingRange reads it when building the range maps.
		qParam = new MulOrgQPRpt(filter, entityId);
		// 查询账龄单位
		agingUnit = (String) filter.getFilterItem("agingunit").getValue();
		accounts = new HashSet<>();
		DynamicObject[] accountObjects = null;
		// obj may be a DynamicObject array, a DynamicObjectCollection or a single DynamicObject;
		// any other type fails the cast in the else branch.
		if (obj instanceof DynamicObject[] || obj instanceof DynamicObjectCollection) {
			accountGroup = new LinkedHashMap<>(10);
			if (obj instanceof DynamicObjectCollection) {
				accountObjects = ((DynamicObjectCollection) obj).toArray(new DynamicObject[0]);
			} else {
				accountObjects = (DynamicObject[]) obj;
			}
		} else {
			accountObjects = new DynamicObject[1];
			accountObjects[0] = (DynamicObject) obj;
			// In the array and collection branch, accountGroup is instead created as an ordered map
			// that addAccoutToGroup fills.
			accountGroup = new HashMap<>();
		}
		
		ICommonAssistService commonAssistService = BDGLServiceFactory.getService(ICommonAssistService.class);
		commonAssistGroup = commonAssistService.getGroup(filter.getString("commonassisttype"));

		// 高级过滤科目范围
		FilterItemInfo acctFilterItem = filter.getFilterItem("account");
		// 过滤条件:仅显示末级科目,科目启用辅助核算项
		QFilter extFilter = new QFilter("isleaf", "=", "1");
		extFilter.and(new QFilter("checkitementry.enaccheck", "=", "1"));
		// The advanced account filter is resolved to master ids under the same leaf and
		// assist-check conditions, so the node's accounts can be intersected with it below.
		DynamicObjectCollection acctDyns = (DynamicObjectCollection) acctFilterItem.getValue();
		Set<Long> fAcctMIdSet = new HashSet<>(4);
		if (Objects.nonNull(acctDyns)) {
			Set<String> longNumbers = new HashSet<>(acctDyns.size());
			for (DynamicObject dynAcct : acctDyns) {
				longNumbers.add(dynAcct.getString("longnumber"));
			}
			try (DataSet dataSet = RptAccountServiceHelper.queryAccountData(new ArrayList<>(qParam.getChildOrg()),
					qParam.getAccountTable(), qParam.getEndPeriod(), "masterid", longNumbers, extFilter)) {
				while (dataSet.hasNext()) {
					fAcctMIdSet.add(dataSet.next().getLong("masterid"));
				}
			}
		}

		// 只查询启用了辅助核算项的末级科目
		Set<String> acctLongNumbers = new HashSet<>(accountObjects.length);
		// 当前请求节点下的所有末级科目id(用于导出全部时查询区别当前请求节点)
		Map<Long, String> curNodeAcctIdMap = new LinkedHashMap<>(4);
		for (DynamicObject account : accountObjects) {
			String acctLongNumber = account.getString("longnumber");
			acctLongNumbers.add(acctLongNumber);
			long acctId = account.getLong("id");
			curNodeAcctIdMap.putIfAbsent(acctId, acctLongNumber);
		}
		Set<Long> masterIds = new HashSet<>(4);
		try (DataSet dataSet = RptAccountServiceHelper.queryAccountData(new ArrayList<>(qParam.getChildOrg()),
				qParam.getAccountTable(), qParam.getEndPeriod(), "masterid", acctLongNumbers,
				extFilter)) {
			while (dataSet.hasNext()) {
				masterIds.add(dataSet.next().getLong("masterid"));
			}
		}
		// An empty set means no advanced restriction, so the intersection is skipped; for example,
		// node ids {1,2,3} with filter ids {2,9} leave {2}.
		if (fAcctMIdSet.size() > 0) {
			masterIds.retainAll(fAcctMIdSet);
		}
		List<QFilter> filters = new ArrayList<>(5);
		filters.add(new QFilter("isleaf", "=", "1"));
		filters.add(new QFilter("accounttable", "=", qParam.getAccountTable()));

		// 过滤条件:科目启用辅助核算、辅助核算项启用
		filters.add(new QFilter("accheck", "=", "1"));
		filters.add(new QFilter("checkitementry.enaccheck", "=", "1"));

		// 根据单据日期计算结束期间
		Date bookedDate = filter.getDate("bookeddate");
		// The period type comes from qParam, and the period found for the booked date becomes
		// queryEndPeriod.
		long periodType = qParam.getPeriodType();
		DynamicObject periodByDate = PeriodUtil.getPeriodByDate(bookedDate, periodType);
		queryEndPeriod = periodByDate.getLong("id");

		// masterIds, not the raw node ids, are passed to the end-init filter, so the advanced
		// account filter also limits this query.
		IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

		// 过滤是否有期初往来
		filters.add(reciprocalService.queryEndInitFilter(qParam.getChildOrg(), qParam.getBookType(),
				qParam.getAccountTable(), periodByDate.getLong("id"), masterIds));

		// 构建辅助项查询的 Filter集合
		Set<String> flexFields = filter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName)
				.collect(Collectors.toSet());
		// When flex filter items exist, only accounts that check at least one of those dimensions
		// are kept.
		if (flexFields.size() > 0) {
			filters.add(new QFilter("checkitementry.asstactitem.flexfield", "in", flexFields));
		}

		// 要过滤的辅助资料FLEXFIELD
		Set<String> valueTypes = new HashSet<>();
		// key flexfield, value accountids
		Map<String, Set<Long>> flexfieldAcctMap = new HashMap<>(8);
		// Returns one row per account and assist dimension, ordered by long number; an account
		// with several dimensions appears several times, which the sets absorb.
		try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"bd_accountview",
				Joiner.on(",").join("masterid", "longnumber", "checkitementry.asstactitem.flexfield assist"),
				filters.toArray(new QFilter[0]), "longnumber")) {
			while (dSet.hasNext()) {
				Row row = dSet.next();
				accounts.add(row.getLong("masterid"));
				// 记录导出全部数据时，各账户包含的末级科目id
				String longNumber = row.getString("longnumber");
				// The prefix match on long number adds a leaf to every node whose long number it
				// starts with, so one leaf can belong to more than one node group.
				if (isExportAll) {
					for (Map.Entry<Long, String> entry : curNodeAcctIdMap.entrySet()) {
						if (longNumber.startsWith(entry.getValue())) {
							addAccoutToGroup(entry.getKey(), row.getLong("masterid"));
						}
					}
				}
				String flexfield = row.getString("assist");
				valueTypes.add(flexfield);
				Long accountId = row.getLong("masterid");
				flexfieldAcctMap.computeIfAbsent(flexfield, k -> new HashSet<>(8)).add(accountId);
			}
		}

		List<FilterItemInfo> items = filter.getFlexFilterItems();
		// Flex filter items for dimensions that none of the accounts check are ignored, so they
		// add no assist column and no balance filter.
		for (FilterItemInfo filterItemInfo : items) {
			String propName = filterItemInfo.getPropName();
			// 只处理辅助项等于核算维度的辅助项查询条件
			if (!valueTypes.contains(propName)) {
				continue;
			}
			fillAssistTypeName(propName, filterItemInfo);
		}

	}

	/**
	 * The OVERDUERANGE and UNDUERANGE filter items hold Integer limits; each list fills both a
	 * scheme map and a caption map.
	 */
	private void initAgingRange(ReportQueryParam param) {
		FilterInfo filter = param.getFilter();
		// 逾期账龄范围 - 处理为具体的日期区间
		List<Integer> overDueRange = (List<Integer>) filter.getFilterItem("OVERDUERANGE").getValue();
		fillRangeMap(overDueRange, overDueRangeMap, OVERDUE, filter);
		// 列标识
		fillRangeColumnMap(overDueRange, overDueRangeColumnMap, OVERDUE);
		// 未到期账龄范围 - 处理为具体的日期区间
		List<Integer> unDueRange = (List<Integer>) filter.getFilterItem("UNDUERANGE").getValue();
		fillRangeMap(unDueRange, unDueRangeMap, UNDUE, filter);
		// 列标识
		fillRangeColumnMap(unDueRange, unDueRangeColumnMap, UNDUE);
	}

	/**
	 * Map(colKey,Tuple(起始天数， 截止天数))
	 * 
	 * @param range
	 */
	private void fillRangeColumnMap(List<Integer> range, Map<String, Tuple<Integer, Integer>> rangeColumnMap,
			String colFieldName) {
		// Example for overdue [30,60,90]: overdue0 (1,30), overdue1 (31,60), overdue2 (61,90),
		// then overdue3 (91,0) when agingUnit is "0", or (90,0) otherwise. Undue [30,60] is
		// negated: undue0 (0,-30), undue1 (-31,-60), then undue2 (-61,0) or (-60,0).
		int curRangeNum = OVERDUE.equals(colFieldName) ? 0 : -1;
		int tag = OVERDUE.equals(colFieldName) ? 1 : -1;
		for (int i = 0; i < range.size(); i++) {
			int day = range.get(i);
			String colKey = colFieldName + i;
			rangeColumnMap.put(colKey, new Tuple<>((curRangeNum + 1) * tag, tag * day));
			curRangeNum = day;
			// Bumping i here also ends the loop after the extra open-ended entry, so n limits
			// yield n+1 keys and an empty list yields none.
			if (i == range.size() - 1) {
				i++;
				String lastColKey = colFieldName + i;
				Integer rangeStartDay = Objects.equals(agingUnit, "0") ? tag * day + tag : tag * day;
				rangeColumnMap.put(lastColKey, new Tuple<>(rangeStartDay, 0));
			}
		}
	}

	/**
	 * 
	 * Map(逾期天数范围,Tuple(起始天数， 截止天数))
	 * 
	 * @param range
	 * @param map
	 */
	private void fillRangeMap(List<Integer> range, Map<String, Tuple<Integer, Integer>> map, String colFieldName,
			FilterInfo filterInfo) {
		// The year conversion below is anchored on the expiredate filter date, not on bookeddate.
		Date bookedDate = filterInfo.getDate("expiredate");
		int curDay = OVERDUE.equals(colFieldName) ? 0 : -1;
		int tag = OVERDUE.equals(colFieldName) ? 1 : -1;
		for (int i = 0; i < range.size(); i++) {
			int rangNum = range.get(i);
			int day = rangNum;
			// 账龄按年，当前账期和账龄区间为年份
			if ("2".equals(agingUnit)) {
				// With agingUnit "2" each limit counts years and DateUtils turns it into a day
				// count, backward from that date for overdue and forward for undue; other units
				// use the limits as entered.
				if (OVERDUE.equals(colFieldName)) {
					day = (int) DateUtils.yearsAgoDays(bookedDate, rangNum);
				} else if (UNDUE.equals(colFieldName)) {
					day = (int) DateUtils.yearsAfterDays(bookedDate, rangNum);
				}
			}
			// Example for overdue [30,60] in days: overdue0 (1,30), overdue1 (31,60), overdue2
			// (61,0); undue [30,60] gives undue0 (0,-30), undue1 (-31,-60), undue2 (-61,0). Unlike
			// the caption map, the open end here always starts one past the last limit.
			String colKey = colFieldName + i;
			// 天数范围放入处理后的日期数范围
			map.put(colKey, new Tuple<>(tag * (curDay + 1), tag * day));
			curDay = day;
			// 第一个范围大于0、第二个参数为0，如: 大于90天[90,0]
			if (i == range.size() - 1) {
				i++;
				String lastColKey = colFieldName + i;
				map.put(lastColKey, new Tuple<>(tag * (curDay + 1), 0));
			}
		}

	}

	/**
	 * Looks up the assist type by flexfield; the result is used without a null check, so the
	 * flexfield must exist in bd_asstacttype.
	 */
	private void fillAssistTypeName(String flexfield, FilterItemInfo filterItemInfo) {
		QFilter qFilter = new QFilter("flexfield", "=", flexfield);
		DynamicObject queryOne = QueryServiceHelper.queryOne(ASSIST_TYPE, "name,valuesource,valuetype,disprops",
				new QFilter[] { qFilter });
		String disprops = queryOne.getString("disprops");
		String dispprop = null;
		// Only the disp.dispprop path of the disprops JSON is read; empty disprops leaves dispprop
		// null, which getColumns treats as name only.
		if (StringUtils.isNotEmpty(disprops)) {
			JSONObject jsonObject = JSONObject.parseObject(disprops);
			dispprop = jsonObject.getJSONObject("disp").getString("dispprop");
		}
		// The filter value must be a HashSet of ids; an empty set later becomes an is-not-null
		// condition in fileterDataSet.
		HashSet<Long> value = (HashSet<Long>) filterItemInfo.getValue();
		// Value type "2" records the fixed bos_assistantdata_detail entity instead of the type's
		// own valuesource.
		if ("2".equals(queryOne.getString("valuetype"))) {
			this.assistVOMap.put(flexfield, new AssistVO(flexfield, queryOne.getString("name"),
					"bos_assistantdata_detail", dispprop, value));
		} else {
			this.assistVOMap.put(flexfield, new AssistVO(flexfield, queryOne.getString("name"),
					queryOne.getString("valuesource"), dispprop, value));
		}
	}

	protected DataSet queryReciprocalBal(FilterInfo filterInfo) {
		// 查询相关参数
		List<ReciprocalScheme> schemes = buildReciprocalScheme(filterInfo);

		// 按方案模拟核销并汇总往来余额
		DataSet ds = WriteOff.getWriteOffInstance().schemeSimulateWriteOffSummary(schemes);
		Set<String> dsFields = Arrays.stream(ds.getRowMeta().getFieldNames()).collect(Collectors.toSet());
		// Only assist fields that the summary actually returned are filtered; an empty condition
		// skips filtering.
		StringBuilder filter = fileterDataSet(dsFields);
		if (filter.length() > 0) {
			// 按辅助项过滤
			ds = ds.filter(filter.toString());
		}
		return ds;

	}

	protected StringBuilder fileterDataSet(Set<String> dsFields) {
		// 拼接辅助项过滤条件
		StringBuilder filter = new StringBuilder();
		// Conditions are joined with or, so a row passes when any one assist condition matches.
		// Example: {f1: {5,6}, f2: {}} with both fields present gives "f1 in (5,6) or f2 is not
		// null "; the order of the ids inside the list is not fixed.
		assistVOMap.forEach((k, v) -> {
			if (dsFields.contains(k)) {
				if (filter.length() > 0) {
					filter.append(" or ");
				}
				Set<Long> assValue = assistVOMap.get(k).getAssValue();
				if (assValue.size() > 0) {
					filter.append(k).append(" in (")
							.append(String.join(",",
									assValue.stream().map(String::valueOf).collect(Collectors.toSet())))
							.append(")");
				} else {
					// 未选择辅助资料值时只要求非空
					filter.append(k).append(" is not null ");
				}

			}
		});
		return filter;
	}

	protected List<ReciprocalScheme> buildReciprocalScheme(FilterInfo filterInfo) {
		long pOrgId = qParam.getPorg();

		// Scheme orgs are the end-init orgs of all entity orgs for these accounts, unless the
		// filter names a single detail org, which replaces them.
		Set<Long> childOrgs = ReciprocalUtils.queryEndInitOrgs(qParam.getAllEntityOrgSet(), qParam.getBookType(),
				accounts);
		if (filterInfo.containProp(AGINGDETAILORG)) {
			// 过滤条件查询单位明细
			childOrgs = new HashSet<>(1);
			childOrgs.add(filterInfo.getLong(AGINGDETAILORG));
		}

		Long currencyId = qParam.getCurrency();
		Long accountTableId = qParam.getAccountTable();
		// Schemes are loaded for the parent org and account table, limited to the resolved
		// accounts and to the one selected currency.
		List<ReciprocalScheme> schemes = ReciprocalUtils.loadRcpSchemes(pOrgId, accountTableId, new ArrayList<>(accounts),
				Collections.singletonList(currencyId));
		Date bookedDate = filterInfo.getDate("bookeddate");
		// 确保查询到结束期间
		bookedDate = DateUtil.makeDateOnDayEnd(bookedDate);
		boolean showbyamount = filterInfo.getBoolean("showbyamount");

		// 通用辅助核算过滤条件
		Map<String, Set<Long>> comAssistFilterMap = new LinkedHashMap<>(2);
		List<Tuple2<String, Set<Long>>> comAssistValsList = qParam.getComAssistValsList();
		for (Tuple2<String, Set<Long>> comAssist : comAssistValsList) {
			// Common assist types with no selected values are left out, so they do not restrict
			// the write-off.
			if (Objects.nonNull(comAssist.t2) && !comAssist.t2.isEmpty()) {
				comAssistFilterMap.put(comAssist.t1, comAssist.t2);
			}
		}
		
		Date expiredate = filterInfo.getDate(COLKEY_EXPIREDATE);
		boolean showByExpireDate = filterInfo.getBoolean("showbyexpiredate");
		for (ReciprocalScheme scheme : schemes) {
			scheme.setBookType(qParam.getBookType());
			scheme.setAccountTableId(accountTableId);
			scheme.setPeriodType(qParam.getPeriodType());
			scheme.setChildOrgs(childOrgs);
			scheme.setBookedDate(bookedDate);
			scheme.setShowByamount(showbyamount);
			scheme.setExpiredate(expiredate);
			scheme.setShowByExpireDate(showByExpireDate);
			// Each scheme gets its own copy of the assist map, while the range maps and the common
			// assist map are the same instances for all schemes.
			scheme.setAssistVOMap(new HashMap<>(assistVOMap));
			scheme.setOverDueRangeMap(overDueRangeMap);
			scheme.setUnDueRangeMap(unDueRangeMap);
			scheme.setSynCurrency(qParam.isSynCurrency());
			scheme.setComAssistFilterMap(comAssistFilterMap);
			scheme.setQueryEndPeriodId(queryEndPeriod);
		}
		return schemes;
	}

	/**
	 * Detail rows and their per-currency subtotals come back in one set.
	 */
	private DataSet getResult(DataSet ds) {
		// 计算明细
		DataSet dsGroupBy = caculateDetailCol(ds);
		// 计算小计
		return caculateSubTotal(dsGroupBy);
	}

	/**
	 * 明细合计计算 rowtype为1
	 * 
	 * @param ds
	 * @return
	 */
	private DataSet caculateDetailCol(DataSet ds) {
		// The grouping key is built in order: assist fields present in the set, common assist id
		// fields when shown, currency, local currency, and org when shown.
		List<String> groupFields = new ArrayList<>();
		List<String> fields = GLUtil.getDataSetCols(ds);
		for (String field : fields) {
			if (null != assistVOMap.get(field)) {
				groupFields.add(field);
			}
		}

		// 拼装辅助核算维度
		if (qParam.isShowComassist() && commonAssistGroup != null) {
			commonAssistGroup.getFields().forEach(caField -> {
				// Common assist fields appear in the data as the group field key plus "id".
				String commonAssistField = caField.getKey() + "id";
				if (fields.contains(commonAssistField)) {
					groupFields.add(commonAssistField);
				}
			});

		}

		groupFields.add(COLKEY_CUR);
		groupFields.add(COLKEY_LOCAL_CUR);
		// 组织维：折叠组织不显示组织字段
		if (qParam.showOrg) {
			groupFields.add(COLKEY_ORG);
		}

		List<String> sumFields = new ArrayList<>();
		for (String field : fields) {
			// Amount fields are recognized by name, ending in "total" or starting with the
			// overdue/undue prefix, which covers range keys such as overdue2 and overdue2local.
			if (field.endsWith("total")) {
				sumFields.add(field);
			} else if (field.startsWith(OVERDUE) || field.startsWith(UNDUE)) {
				sumFields.add(field);
			}
		}
		DataSet dsRst = MulOrgQPRpt.gainSumSet(ds, groupFields.toArray(new String[0]), sumFields.toArray(new String[0]));
		// Applied only when both local totals exist; a row whose balance is non-zero but whose two
		// totals are both zero is removed as well.
		if ((qParam.isSynCurrency() && fields.contains(COLKEY_OVERDUETOTAL_LOCAL)
				&& fields.contains(COLKEY_UNDUETOTAL_LOCAL))) {
			// 综合本位币下,隐藏未到期合计和逾期合计都为0的行
			StringBuilder filter = new StringBuilder();
			filter.append(COLKEY_OVERDUETOTAL_LOCAL).append(" != 0 ");
			filter.append(" or ");
			filter.append(COLKEY_UNDUETOTAL_LOCAL).append(" != 0 ");
			dsRst = dsRst.filter(filter.toString());
		}
		// rowtype 1 marks detail rows; subtotals use 2, so they sort after the details of the same
		// currency.
		return dsRst.addField("1", COLKEY_ROWTYPE);
	}

	/**
	 * 小计计算 rowType 为2
	 * 
	 * @param ds
	 * @return
	 */
	private DataSet caculateSubTotal(DataSet ds) {

		// 按币别分组
		String[] groupFields = new String[] { COLKEY_CUR, COLKEY_LOCAL_CUR };

		// 需要小计的字段
		List<String> sumFields = new ArrayList<>();

		// 填充null的字段
		List<String> nullFields = new ArrayList<>();

		List<String> fields = GLUtil.getDataSetCols(ds);

		// Every field that is not summed and is not a currency or rowtype field becomes null in
		// subtotal rows, for example assist ids and orgname.
		for (String field : fields) {
			if (field.endsWith("total")) {
				sumFields.add(field);
			} else if (field.startsWith(OVERDUE) || field.startsWith(UNDUE)) {
				sumFields.add(field);
			} else if (!field.equals(COLKEY_ROWTYPE) && !field.equals(COLKEY_CUR) && !field.equals(COLKEY_LOCAL_CUR)) {
				nullFields.add(field);
			}
		}

		// 按币别分组字段和需要小计的字段
		List<String> selectFields = new ArrayList<>();
		selectFields.add(COLKEY_CUR);
		selectFields.add(COLKEY_LOCAL_CUR);
		selectFields.addAll(sumFields);
		// Works on a copy so that ds is still available for the union below.
		DataSet dsTmp = ds.copy().select(selectFields.toArray(new String[0]));

		DataSet sum = MulOrgQPRpt.gainSumSet(dsTmp, groupFields, sumFields.toArray(new String[0]));

		// 填充null字段 rowtype 设置为2(rowtype为1表示 明细)
		DataSet dsSubTotal = sum.addNullField(nullFields.toArray(new String[0])).addField("2", COLKEY_ROWTYPE);
		
		// Projecting onto the detail field list gives both halves the same fields in the same
		// order for the union.
		return ds.union(dsSubTotal.select(fields.toArray(new String[0])));
	}

	/**
	 * 排序 科目>币别ID>rowtype>辅助项>组织
	 * 
	 * @param ds
	 * @return
	 */
	private DataSet sort(DataSet ds) {
		List<String> orderByString = new ArrayList<>();
		if (isExportAll) {
			// 对科目排序
			Set<Long> acctId = new HashSet<>(accountGroup.size());
			for (Map.Entry<Long, Set<Long>> entry : accountGroup.entrySet()) {
				acctId.add(entry.getKey());
			}
			List<QFilter> filters = new ArrayList<>(10);
			filters.add(new QFilter("id", "in", acctId));

			// Looks up the node accounts by id under the parent org and account table to get each
			// node's long number.
			DataSet acctDs = AccountUtils.queryAccountDataSet(qParam.getPorg(), qParam.getAccountTable(),
					"id accountid, masterid, longnumber", filters);
			List<String> fields = DataSetUtils.getFields(ds);
			fields.remove(COLKEY_ACCOUNT);

			// The left join keeps every balance row; accountid and longnumber come from the
			// account side.
			ds = ds.join(acctDs, JoinType.LEFT).on(COLKEY_ACCOUNT, COLKEY_ACCOUNT)
					.select(fields.toArray(new String[0]), new String[] { COLKEY_ACCOUNT, "longnumber" }).finish();
			orderByString.add("longnumber");
		}
		// Within an account, rows are ordered by currency and then by rowtype, so each currency's
		// subtotal (2) follows its details (1).
		orderByString.add("currencyid");
		orderByString.add(COLKEY_ROWTYPE);

		List<String> cols = GLUtil.getDataSetCols(ds);

		// Assist sort keys follow the dataset's column order, not assistVOMap's order.
		for (String col : cols) {
			if (assistVOMap.containsKey(col)) {
				orderByString.add(col);
			}
		}
		// The org column is there only when orgs are shown.
		if (cols.contains(COLKEY_ORG)) {
			orderByString.add(COLKEY_ORG);
		}

		return ds.orderBy(orderByString.toArray(new String[0]));
	}

	/**
	 * Only QUERY_TYPE 1 turns export-all on; a null filter turns it off, and any other type leaves
	 * the current value.
	 */
	private void setQueryType(FilterInfo filterInfo) {
		if (null != filterInfo) {
			int queryType = filterInfo.getInt("QUERY_TYPE");
			if (queryType == 1) {
				// 查询全部(按末级科目)
				isExportAll = Boolean.TRUE;
			}
		} else {
			isExportAll = Boolean.FALSE;
		}
	}

	/**
	 * Does nothing outside export-all; it creates accountGroup on first use, keeps node insertion
	 * order, and ignores duplicate leaf ids within a node.
	 */
	private void addAccoutToGroup(Long key, Long value) {
		if (isExportAll) {
			if (null == accountGroup) {
				accountGroup = new LinkedHashMap<>(10);
			}
			accountGroup.computeIfAbsent(key, k -> new HashSet<>()).add(value);
		}

	}

	/**
	 * 逾期分组
	 * 
	 * @return
	 */
	public ReportColumnGroup getOverdueGroupColumn() {
		// Nested header: a totals subgroup first, then one subgroup per overdue range, each
		// holding an original and a local column.
		ReportColumnGroup overdueGroup = new ReportColumnGroup();
		overdueGroup.setCaption(getOverDue());
		overdueGroup.setFieldKey(COLKEY_OVERDUE_GROUP);
		overdueGroup.setTextAlign(CENTER);

		ReportColumnGroup dueTotalGroupColumn = getDueTotalGroupColumn(COLKEY_OVERDUETOTAL_GROUP, COLKEY_OVERDUETOTAL,
				COLKEY_OVERDUETOTAL_LOCAL);
		overdueGroup.getChildren().add(dueTotalGroupColumn);

		getDueRangeGroupColumn(overdueGroup, overDueRangeColumnMap, COLKEY_OVERDUERANGE_GROUP);

		return overdueGroup;
	}

	/**
	 * 合计
	 * 
	 * @param colkeyDuetotalGroup
	 * @param colkeyDuetotal
	 * @param colkeyDuetotalLocal
	 * @return
	 */
	public ReportColumnGroup getDueTotalGroupColumn(String colkeyDuetotalGroup, String colkeyDuetotal,
			String colkeyDuetotalLocal) {
		// Only the original-currency column is a hyperlink; the local one is formatted by the
		// local currency field.
		ReportColumnGroup overduetotalgroup = new ReportColumnGroup();
		overduetotalgroup.setCaption(getTotal());
		overduetotalgroup.setFieldKey(colkeyDuetotalGroup);
		overduetotalgroup.setTextAlign(CENTER);

		// 原币
		ReportColumn overdueTotalOriCol = createColumn(
				new LocaleString(ResManager.loadKDString("原币", "AgingScheduleRightPlugin_8", "fi-gl-report")),
				colkeyDuetotal, "amount", Boolean.TRUE);
		// 本位币
		ReportColumn overdueTotalLocalCol = createCurLocalColumn(
				new LocaleString(ResManager.loadKDString("本位币", "AgingScheduleRightPlugin_9", "fi-gl-report")),
				colkeyDuetotalLocal, "amount", Boolean.FALSE);
		overduetotalgroup.getChildren().add(overdueTotalOriCol);
		overduetotalgroup.getChildren().add(overdueTotalLocalCol);
		return overduetotalgroup;
	}

	/**
	 * 未到期分组
	 * 
	 * @return
	 */
	public ReportColumnGroup getUndueGroupColumn() {
		ReportColumnGroup undueGroup = new ReportColumnGroup();
		undueGroup.setCaption(getUnDue());
		undueGroup.setFieldKey(COLKEY_UNDUE_GROUP);
		undueGroup.setTextAlign(CENTER);

		ReportColumnGroup dueTotalGroupColumn = getDueTotalGroupColumn(COLKEY_UNDUETOTAL_GROUP, COLKEY_UNDUETOTAL,
				COLKEY_UNDUETOTAL_LOCAL);
		undueGroup.getChildren().add(dueTotalGroupColumn);

		getDueRangeGroupColumn(undueGroup, unDueRangeColumnMap, COLKEY_UNDUERANGE_GROUP);
		return undueGroup;
	}

	/**
	 * 账龄范围分组
	 * 
	 * @param dueGroup
	 * @param dueRangeMap
	 * @param colkeyDuerangeGroup
	 */
	public void getDueRangeGroupColumn(ReportColumnGroup dueGroup, Map<String, Tuple<Integer, Integer>> dueRangeMap,
			String colkeyDuerangeGroup) {
		// Range subgroups are keyed by position (the prefix plus 0, 1, and so on), while their
		// amount columns use the range keys, for example overdue1 and overdue1local.
		int i = 0;
		// Map(列标识,Tuple(起始天数， 截止天数))
		for (Map.Entry<String, Tuple<Integer, Integer>> entry : dueRangeMap.entrySet()) {
			Tuple<Integer, Integer> range = entry.getValue();
			String colName = "";
			// [90,]格式
			if (range.item2 == 0) {
				colName = String.format("%s- ", range.item1);
			} else {
				// [30,60]
				colName = String.format("%s-%s", range.item1, range.item2);
			}

			ReportColumnGroup dueRangeGroup = new ReportColumnGroup();
			dueRangeGroup.setCaption(new LocaleString(colName));
			dueRangeGroup.setFieldKey(colkeyDuerangeGroup + i);
			dueRangeGroup.setTextAlign(CENTER);

			// 原币
			ReportColumn dueRangeOriCol = createColumn(
					new LocaleString(ResManager.loadKDString("原币", "AgingScheduleRightPlugin_8", "fi-gl-report")),
					entry.getKey(), "amount", Boolean.TRUE);
			// 本位币
			ReportColumn dueRangeLocalCol = createCurLocalColumn(
					new LocaleString(ResManager.loadKDString("本位币", "AgingScheduleRightPlugin_9", "fi-gl-report")),
					entry.getKey() + "local", "amount", Boolean.FALSE);

			dueRangeGroup.getChildren().add(dueRangeOriCol);
			dueRangeGroup.getChildren().add(dueRangeLocalCol);
			dueGroup.getChildren().add(dueRangeGroup);
			i++;
		}

	}

	/**
	 * 余额分组
	 * 
	 * @return
	 */
	public ReportColumnGroup createBalTotalGroupColumn() {
		// The same original and local pair, used for the balance totals.
		ReportColumnGroup balTotalGroup = new ReportColumnGroup();
		balTotalGroup.setCaption(getBal());
		balTotalGroup.setFieldKey(COLKEY_BALTOTAL_GROUP);
		balTotalGroup.setTextAlign(CENTER);

		// 余额（原币）
		ReportColumn column = createColumn(getCurOri(), COLKEY_BALTOTAL, "amount", Boolean.TRUE);
		balTotalGroup.getChildren().add(column);
		// 余额（本位币）
		column = createCurLocalColumn(getCurLocal(), COLKEY_BALTOTAL_LOCAL, "amount", Boolean.FALSE);
		balTotalGroup.getChildren().add(column);
		return balTotalGroup;
	}
	
	/**
	 * Same as createColumn, except that amounts are formatted by currencylocal.
	 */
	private ReportColumn createCurLocalColumn(LocaleString caption,String fieldKey, String fieldType, Boolean hyperLink) {
		ReportColumn column = new ReportColumn();

		column.setCaption(caption);
		column.setFieldKey(fieldKey);
		column.setFieldType(fieldType);
		if ("amount".equals(fieldType)) {
			column.setCurrencyField(COLKEY_LOCAL_CUR);
		}
		column.setHyperlink(hyperLink);

		return column;
	}

	/**
	 * 基础资料显示历史名称
	 * 
	 * @param filterInfo
	 * @param dsRst
	 */
	private DataSet showBaseDataHistoryName(FilterInfo filterInfo, DataSet dsRst) {
		Field[] fields = dsRst.getRowMeta().getFields();
		// flexorgid copies orgname when that field exists and orgs are shown; otherwise it is the
		// constant first org id from qParam, so qParam.getOrgs() must not be empty.
		boolean isShowOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals(COLKEY_ORG));
		if (isShowOrgField && qParam.isShowOrg()) {
			dsRst = dsRst.addField(COLKEY_ORG, "flexorgid");
		} else {
			dsRst = dsRst.addField(String.valueOf(qParam.getOrgs().get(0)), "flexorgid");
		}

		Date bookedDate = filterInfo.getDate("bookeddate");
		// namectrldate is a date expression built from the booked date and is the same for every
		// row.
		dsRst = dsRst.addField(DateUtils.getYearMonthDayFuncStr(bookedDate), "namectrldate");

		return dsRst;
	}
}
