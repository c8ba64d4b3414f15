/*
 * Builds the general-ledger report: for each account (and currency or measure unit when the filter
 * asks) it produces an opening-balance row, then a period-total and a year-to-date row for every
 * period in the chosen range. query drives the whole path. Balances are read per period and merged
 * with opening balances. Missing periods can be filled in, and balances are rolled forward row by
 * row with PreRowValue. The data is then split into three labelled row kinds, filtered by the
 * zero-amount and zero-balance checkboxes, and tidied for display. qParam is set once per query
 * and read by almost every helper, so query must run before getColumns.
 */
package kd.fi.gl.report;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.fiilter.ReportGroupFilter;
import kd.fi.gl.util.GLUtil;

public class GeneralLedgerQueryRpt extends AbstractReportListDataPlugin {
	/**
	 * Localized opening-balance label; gainCleanedSet also compares description against it, so the
	 * label written by addDescription and the one tested must be the same string.
	 */
	private String BEGIN_BALANCE = ResManager.loadKDString("期初余额","GeneralLedgerQueryRpt_0", "fi-gl-report",new Object[0]);
	/**
	 * Parsed report filter, replaced on every query call by init.
	 */
	private QueryParamRpt qParam;

	private static String getPeriodAmount() {
		return ResManager.loadKDString("本期合计", "GeneralLedgerQueryRpt_1", "fi-gl-report", new Object[0]);
	}

	private static String getYearAmount() {
		return ResManager.loadKDString("本年累计", "GeneralLedgerQueryRpt_2", "fi-gl-report", new Object[0]);
	}


	/**
	 * Must run first in query, since every helper reads qParam.
	 */
	private void init(ReportQueryParam param) {
		// 查询参数解析
		FilterInfo filterInfo = param.getFilter();
		qParam = new QueryParamRpt(filterInfo);
	}

	@Override
	public DataSet query(ReportQueryParam param, Object obj) {
		init(param);
		// 查询主表与期初数据
		DataSet mainSet = queryBalanceMainSet();
		// Copies are passed because each consumer reads its own DataSet; the begin set is derived
		// from the main set's groups.
		DataSet beginSet = queryBalanceBeginSet(mainSet.copy());
		
		// After this call the main set holds rolled-forward begin, end and year values for every
		// row.
		mainSet = getModifiedSet(beginSet.copy(), mainSet.copy());
		// When not showing leaf accounts only, rows deeper than the requested account level are
		// dropped from both sets before the ledger rows are built.
		if(!qParam.isShowLeafAccount()){
			mainSet = mainSet.filter("level <= " + qParam.getAccountLevel());
			beginSet = beginSet.filter("level <= " + qParam.getAccountLevel());
		}
		// The three ledger sets have the same columns, because getLedgerSet renames each flag's
		// columns onto the period-balance names, so they can be unioned.
		DataSet beginBalanceSet = getLedgerSet(beginSet.copy(), "beginbalance");
		DataSet periodBalanceSet = getLedgerSet(mainSet.copy(), "periodbalance");
		DataSet yearBalanceSet = getLedgerSet(mainSet.copy(), "yearbalance");
		
		// orderStr is '1' for opening, '2' for period total and '3' for year total, so within an
		// account and period the rows come out in that order.
		DataSet dSet = periodBalanceSet.union(yearBalanceSet).union(beginBalanceSet).orderBy(new String[]{"number", "period", "orderStr"});
		dSet = doCheckBoxFilter(dSet);
		// With all currencies, rows are re-sorted so that each currency of an account forms its
		// own run of periods.
		if (qParam.isAllCurrency()) {
			dSet = dSet.orderBy(new String[]{"number", "currencyid", "period", "orderStr"});
		}
		// gainCleanedSet relies on this order: it blanks number and name whenever the previous row
		// has the same account.
		dSet = gainCleanedSet(dSet);
		dSet = dSet.addField(String.valueOf(qParam.getCurLocal()), "currencylocalid");
		return ReportDsExtProcessHelper.doExtProcess(param,dSet,"gl_rpt_generalledger");
	}

	/**
	 * Groups rows by account number, plus currency unless currencies are merged, plus unit when
	 * quantities are shown. It then applies the filter that matches the two checkboxes: exactly
	 * one checked gives that single filter, both give the combined filter, and neither returns ds
	 * unchanged.
	 */
	private DataSet doCheckBoxFilter(DataSet ds){
		List<String> groupList = new ArrayList<>();
		groupList.add("number");
		if (!qParam.isSynCurrency()){
			groupList.add("currencyid");
		}
		if(qParam.isShowQty()){
			groupList.add("measureunit");
		}
		
		FilterInfo filterInfo = qParam.getFilterInfo();
		boolean noZeroAmount = filterInfo.getBoolean("nodisplayforzero");
		boolean noZeroBalance = filterInfo.getBoolean("balancezero");
		//可能nodisplayforzero, balancezero都没勾选 或都勾选, 或只勾选了其中一个
		if (noZeroAmount ^ noZeroBalance) {
			if(noZeroAmount) return filterNoZeroAmount(ds,groupList);
			if(noZeroBalance) return filterNoZeroBalance(ds,groupList);
		} 
		if(noZeroAmount && noZeroBalance)
			return filterZeroAmountAndBalance(ds,groupList);
		return ds;
	}
	
	/**过滤本期无发生且期末为0的数据
	 */
	private DataSet filterZeroAmountAndBalance(DataSet ds, List<String> assTypeList) {
		Set<String> checkFields = new HashSet<>();
		checkFields.add("endlocal");
		if (qParam.isQueryCurrency()) {
			checkFields.add("endfor");
		}
		if (qParam.isShowQty()) {
			checkFields.add("endqty");
		}
		RowMeta rowMeta = ds.getRowMeta();
		// Each group is buffered into a list because its rows are read once for the test and again
		// to emit them. The kept group is emitted whole, with the input row meta.
		return ds.groupBy(assTypeList.toArray(new String[0])).reduceGroup(new ReduceGroupFunction() {
			@Override
			public Iterator<Object[]> reduce(Iterator<Row> rows) {
				List<Row> singleGrpRows = Lists.newArrayList(rows);
				boolean hasAmount = false;
				boolean hasBalance = false;
				for (Row row : singleGrpRows) {
					// Only period-total rows are examined: a positive count marks activity, and
					// the row of the end period supplies the closing balance checked against zero.
					if ("2".equals(row.getString("orderstr"))) {
						// 本期
						hasAmount = hasAmount || row.getInteger("count") > 0;
						if (qParam.getEndPeriod() == row.getLong("period")) {
							hasBalance = checkFields.stream().map(row::getBigDecimal).anyMatch(bal -> BigDecimal.ZERO.compareTo(bal) != 0);
						}
					}
				}
				// Example: a group whose period rows all have count 0 and whose end-period row has
				// endlocal 0 (and endfor/endqty 0 when checked) produces no rows at all.
				if (hasAmount || hasBalance) {
					return Iterators.transform(singleGrpRows.iterator(), item -> ((AbstractRow) item).values());
				}
				return Collections.emptyIterator();
			}
	
			@Override
			public RowMeta getResultRowMeta() {
				return rowMeta;
			}
		});
	}

	/**过滤期末为0的数据
	 */
	private DataSet filterNoZeroBalance(DataSet ds, List<String> assTypeList) {
		ReportGroupFilter filter = new ReportGroupFilter(assTypeList);
		Set<String> checkFields = new HashSet<>();
		checkFields.add("endlocal");
		if (qParam.isQueryCurrency()) {
			checkFields.add("endfor");
		}
		if (qParam.isShowQty()) {
			checkFields.add("endqty");
		}
		long endPeriod = qParam.getEndPeriod();
		RowMeta rowMeta = ds.getRowMeta();
		// Field positions are resolved once; fields absent from the row meta (index -1) are left
		// out instead of failing per row.
		List<Integer> endFieldsIdxes = checkFields.stream().map(field -> rowMeta.getFieldIndex(field, false)).filter(i -> i != -1).collect(Collectors.toList());
		filter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
			@Override
			public boolean needRemain(Row row) {
				return endFieldsIdxes.stream().anyMatch(f -> {
					return row.getBigDecimal(f) != null && row.getBigDecimal(f).compareTo(BigDecimal.ZERO) != 0;
				});
			}
			@Override
			public boolean isCharacteristicRow(Row row) {
				return Objects.equals(row.getString("orderStr"), "2") && row.getLong("period") == endPeriod;
			}
		});
		return filter.doFilter(ds);
	}

	/**过滤本期发生额为0的数据
	 */
	private DataSet filterNoZeroAmount(DataSet ds, List<String> assTypeList) {
		ReportGroupFilter filter = new ReportGroupFilter(assTypeList);
		Set<String> checkFields = new HashSet<>();
		checkFields.add("debitlocal");
		checkFields.add("creditlocal");
		if (qParam.isQueryCurrency()) {
			checkFields.add("debitfor");
			checkFields.add("creditfor");
		}
		if (qParam.isShowQty()) {
			checkFields.add("debitqty");
			checkFields.add("creditqty");
		}
		RowMeta rowMeta = ds.getRowMeta();
		List<Integer> checkFieldsIdxes = checkFields.stream().map(field -> rowMeta.getFieldIndex(field, false)).filter(i -> i != -1).collect(Collectors.toList());
		filter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
			@Override
			public boolean needRemain(Row row) {
				return checkFieldsIdxes.stream().anyMatch(f -> (row.getBigDecimal(f) != null 
						&& row.getBigDecimal(f).compareTo(BigDecimal.ZERO) != 0) || row.getInteger("count") > 0);
			}
			@Override
			public boolean isCharacteristicRow(Row row) {
				return Objects.equals(row.getString("orderStr"), "2");
			}
		});
		return filter.doFilter(ds);
	}

	/**
	 * Merges the opening rows into the per-period balances and recomputes running values. Rows of
	 * one group that follow each other take begin from the previous end. End becomes previous end
	 * plus debit minus credit. Year columns accumulate within a year.
	 */
	private DataSet getModifiedSet(DataSet beginSet, DataSet mainSet) {
		List<String> groupBy = new ArrayList<>();
		groupBy.add("account");
		if (qParam.isAllCurrency()) {
			groupBy.add("currencyid");
		}
		if(qParam.isShowQty()){
			groupBy.add("measureunit");
		}
		groupBy.add("period");
		// Start-period rows from the main query are replaced by the begin set's rows, which carry
		// the start period id.
		mainSet = mainSet.filter("period != " + qParam.getStartPeriod());
		List<String> mainFields = GLUtil.getDataSetCols(mainSet);
		// Sorting by group then period is what makes PreRowValue refer to the previous period of
		// the same group.
		mainSet = mainSet.union(beginSet.select(mainFields.toArray(new String[0]))).orderBy(groupBy.toArray(new String[0]));
		groupBy.remove("period");
		
		// Missing periods are filled unless only the no-zero-amount box is checked.
		if(!qParam.isNoZeroAmount() || qParam.isNoZeroBalance())
			mainSet = fillPeriodSet(mainSet, groupBy);
		
		List<String> selList = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (String group : groupBy) {
			// Example with groupBy [account, currencyid]: check becomes "PreRowValue(account) =
			// account and PreRowValue(currencyid) = currencyid"; the substring below cuts the
			// trailing " and " (5 characters), while yearCheck keeps it to append the period test.
			sb.append("PreRowValue(").append(group).append(") = ").append(group).append(" and ");
		}
		String check = sb.toString();
		// Two periods count as the same year when their ids give the same quotient by
		// GLUtil.YEAR_PERIOD_L.
		String yearCheck = check + "PreRowValue(period) / " + GLUtil.YEAR_PERIOD_L + " = period / " + GLUtil.YEAR_PERIOD_L;
		check = check.substring(0, check.length() - 5);

		Field[] fields = mainSet.getRowMeta().getFields();
		for (Field field : fields) {
			String name = field.getName().toLowerCase();
			// The first row of a group keeps its own value in each case below; only later rows of
			// the same group take the carried-forward value.
			if (name.startsWith("begin")) {
				selList.add("case when " + check + " then PreRowValue(" + name.replace("begin", "end") + ") else " + name
						+ " end as " + name);
			} else if (name.startsWith("end")) {
				selList.add("case when " + check + " then PreRowValue() + " + name.replace("end", "debit") + " - "
						+ name.replace("end", "credit") + " else " + name + " end as " + name);// 期末=上期期末+借方发生-贷方发生
			} else if (name.startsWith("year")) {
				selList.add("case when " + yearCheck + " then PreRowValue() + " + name.replace("year", "") + " else "
						+ name + " end as " + name);
			} else {
				selList.add(name);
			}
		}
		return mainSet.select(selList.toArray(new String[0])).orderBy(new String[] { "number"});
	}

	/**
	 * Adds a row for every period id of the query's period type between the start and end period
	 * for every group found in balanceSet. Groups and periods that already have data keep their
	 * sums, because the union is summed again per group and period.
	 */
	private DataSet fillPeriodSet(DataSet balanceSet, List<String> fieldList) {
		List<String> groupList = getGroupBy();
		//查询期间
		QFilter type = new QFilter("periodtype", "=", qParam.getPeriodType());
		QFilter start = new QFilter("id", "<=", qParam.getEndPeriod());
		QFilter end = new QFilter("id", ">=", qParam.getStartPeriod());
		DataSet periodSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id period",
				new QFilter[] { type, start, end }, null);
		
		Field[] fields = balanceSet.getRowMeta().getFields();
		
		DataSet groupBalanceSet = balanceSet.copy();
		// Grouping with no aggregates gives the distinct groups to cross with the periods.
		groupBalanceSet = groupBalanceSet.groupBy(groupList.toArray(new String[0])).finish();
		//期间 与 账户 叉乘(全期间的数据集)
		DataSet allPeriodBalanceSet = periodSet.join(groupBalanceSet, JoinType.CROSS).select(new String[] {"period"}, groupList.toArray(new String[0])).finish();
		
		// The cross product is given balanceSet's fields so it can be unioned with it.
		allPeriodBalanceSet = ReportUtils.gainSumSetHelper(allPeriodBalanceSet, fields);
		
		allPeriodBalanceSet = allPeriodBalanceSet.union(balanceSet);
		groupList.add("period");
		GroupbyDataSet grpDataSet = allPeriodBalanceSet.groupBy(groupList.toArray(new String[0]));
		for(String sum : getSumValue().split(",")) {
			grpDataSet.sum(sum);
		}
		allPeriodBalanceSet = grpDataSet.finish();
		return allPeriodBalanceSet.orderBy(groupList.toArray(new String[0]));
	}

	/**
	 * Keeps every row of an account whose non-opening rows show any foreign or local debit or
	 * credit, matching on number with an IN list built from the qualifying rows.
	 */
	private DataSet gainExcludeZeroBalance(DataSet dSet) {
		List<String> list = new ArrayList<>();
		DataSet ds = dSet.copy();
		String filter1 = "description != '" + BEGIN_BALANCE + "'";
		String filter2 = "debitfor != 0.0 or debitlocal != 0.0 or creditfor != 0.0 or creditlocal != 0.0";
		ds = ds.filter(filter1).filter(filter2);
		for (Row row : ds) {
			list.add("'" + row.getString("number") + "'");
		}
		// An empty list would give an invalid IN clause, so a single empty literal is used and
		// nothing matches a real number.
		if (list.isEmpty()) {
			list.add("''");
		}
		String filter3 = "number in " + list;
		filter3 = filter3.replace('[', '(').replace(']', ')');
		dSet = dSet.filter(filter3);
		return dSet;
	}

	/**
	 * Same number-based filter as gainExcludeZeroBalance, but only period-total rows are tested
	 * for debit or credit amounts.
	 */
	private DataSet gainExcludeZeroAmount(DataSet dSet) {
		List<String> list = new ArrayList<>();
		DataSet ds = dSet.copy();
		String filter1 = "description = '" + getPeriodAmount() + "'";
		String filter2 = "debitfor != 0.0 or debitlocal != 0.0 or creditfor != 0.0 or creditlocal != 0.0";
		ds = ds.filter(filter1).filter(filter2);
		for (Row row : ds) {
			list.add("'" + row.getString("number") + "'");
		}
		if (list.isEmpty()) {
			list.add("''");
		}
		String filter3 = "number in " + list;
		filter3 = filter3.replace('[', '(').replace(']', ')');
		dSet = dSet.filter(filter3);
		return dSet;
	}

	/**
	 * Produces the final column set and order: number and name appear only on an account's first
	 * row, and opening rows show zero debit and credit so that only their balance is visible.
	 */
	private DataSet gainCleanedSet(DataSet dSet) {
		String[] sel2 = new String[]{"account", "case when PreRowValue(account) = account then '' else number end as number",
				"case when PreRowValue(account) = account then '' else name end as name", "dc", "period", "description", "currencyid", "currencyname",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else debitfor end as debitfor",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else debitlocal end as debitlocal",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else debitqty end as debitqty",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else creditfor end as creditfor",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else creditlocal end as creditlocal",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else creditqty end as creditqty",
				"endfor", "endlocal", "endqty", "direction", "orderstr"};
		if(qParam.isShowQty()) {
			sel2 = (String[]) ArrayUtils.addAll(sel2, new String[] { "measureunit", "measureunitname"});
		}
		return dSet.select(sel2);
	}

	/**
	 * Adds description, direction and orderStr for the given row kind and signs the end columns.
	 * Only the period-balance names are used, because getLedgerSet has already renamed the flag's
	 * columns onto them.
	 */
	private DataSet addDescription(DataSet ds, String flag) {
		String[] sel1 = (String[]) ArrayUtils.addAll(getSel("account"), getSel("periodbalance"));
		//为sel1增加一些列
		List<String> selList = new ArrayList<>(Arrays.asList(sel1));
		switch (flag) {
		case "periodbalance":
			selList.add("'" + getPeriodAmount() + "' description");
			// The three localized templates are filled with case-expression fragments: a zero or
			// null endlocal yields the balanced word, dc '1' yields the debit word, otherwise the
			// credit word.
			selList.add(String.format(getNonSpaceStr(ResManager.loadKDString("%s平", "GeneralLedgerQueryRpt_4", "fi-gl-report",new Object[0])),
					"case when endlocal = 0.0 or endlocal = null then '") +
					String.format(getNonSpaceStr(ResManager.loadKDString("%1$s借%2$s", "GeneralLedgerQueryRpt_5", "fi-gl-report",new Object[0])),
					"' when dc = '1' then '", "' else '") + 
					String.format(getNonSpaceStr(ResManager.loadKDString("贷%s", "GeneralLedgerQueryRpt_6", "fi-gl-report",new Object[0])),
					"' end as direction"));

			selList.add("'2' orderStr");
			break;

		case "yearbalance":
			selList.add("'" + getYearAmount() + "' description");
			selList.add(String.format(getNonSpaceStr(ResManager.loadKDString("%s平", "GeneralLedgerQueryRpt_4", "fi-gl-report",new Object[0])),
					"case when endlocal = 0.0 or endlocal = null then '") +
					String.format(getNonSpaceStr(ResManager.loadKDString("%1$s借%2$s", "GeneralLedgerQueryRpt_5", "fi-gl-report",new Object[0])),
					"' when dc = '1' then '", "' else '") + 
					String.format(getNonSpaceStr(ResManager.loadKDString("贷%s", "GeneralLedgerQueryRpt_6", "fi-gl-report",new Object[0])),
					"' end as direction"));

			selList.add("'3' orderStr");
			break;

		case "beginbalance":
			selList.add("'" + BEGIN_BALANCE + "' description");
			selList.add(String.format(getNonSpaceStr(ResManager.loadKDString("%s平", "GeneralLedgerQueryRpt_4", "fi-gl-report", new Object[0])),
					"case when endlocal = 0.0 or endlocal = null then '") +
					String.format(getNonSpaceStr(ResManager.loadKDString("%1$s借%2$s", "GeneralLedgerQueryRpt_5", "fi-gl-report", new Object[0])),
					"' when dc = '1' then '", "' else '") + 
					String.format(getNonSpaceStr(ResManager.loadKDString("贷%s", "GeneralLedgerQueryRpt_6", "fi-gl-report", new Object[0])),
					"' end as direction"));

			selList.add("'1' orderStr");
			break;
		}
		// The plain end columns are swapped for signed ones. When dc is not '1' the value is
		// negated, so an endlocal of -500 on such an account is shown as 500.
		selList.remove("endfor");
		selList.remove("endlocal");
		selList.remove("endqty");
		selList.add("case when dc = '1' then endfor else -1.0*endfor end as endfor");
		selList.add("case when dc = '1' then endlocal else -1.0*endlocal end as endlocal");
		selList.add("case when dc = '1' then endqty else -1.0*endqty end as endqty");
		// Unit columns are not in the period-balance selection, so they are re-added here.
		if (qParam.isShowQty()) {
			selList.add("measureunit");
			selList.add("measureunitname");
		}
		return ds.select(selList.toArray(new String[0]));
	}

	/**
	 * Whitespace is stripped from a translated template so that no extra spaces end up inside the
	 * quoted case literals.
	 */
	private String getNonSpaceStr(String originalStr) {
		return originalStr.replaceAll("\\s+", "");
	}

	/**
	 * Renames the flag's columns onto one common layout: year amounts become debit and credit, and
	 * begin balances become end. addDescription then labels the rows.
	 */
	private DataSet getLedgerSet(DataSet ds, String flag) {
		String[] sel1 = (String[]) ArrayUtils.addAll(getSel("account"), getSel(flag));
		//计量单位设置
		if(qParam.isShowQty()) {
			sel1 = (String[]) ArrayUtils.addAll(sel1, new String[] { "measureunit", "measureunitname"});
		}
		ds = ds.select(sel1);
		return addDescription(ds, flag);
	}

	private Date getEndDate() {
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qParam.getEndPeriod(),
				"bd_period");
		return period.getDate("enddate");
	}

	/**
	 * Reads balances for every period from the start to the end period, one row per account,
	 * currency and unit per period. The period column is requested so that rows can be ordered and
	 * rolled forward.
	 */
	private DataSet queryBalanceMainSet() {
		String selectFields = getBalanceSelector();
		selectFields = selectFields + ",period";
		QueryParam param = getGLQueryParam();
		param.setZeroAmtNoDisplay(false);// 主表要把空数据包括期初为0的也查出来,,,以方便补期间(不存在的期间)--主表查出来的时候所含的期间，就全都是有余额的期间
		DataSet amountBegin = getBalance(selectFields, param, qParam.getEndPeriod());
		// With merged currencies the selector has no currency columns, so constants are added to
		// keep the column layout that grouping and selection expect.
		if (qParam.isSynCurrency()) {
			amountBegin = amountBegin.addField("0L", "currencyid").addField("null", "currencyname");
		}
		return amountBegin;
	}

	// 查询期初数据,其中的groupby和main表是一样的
	private DataSet queryBalanceBeginSet(DataSet mainSet) {
		String selectFields = getBalanceSelector();
		QueryParam param = getGLQueryParam();
		param.setZeroAmtNoDisplay(false);
		//科目版本取结束期间
		param.setAccountVersionPeriodId(qParam.getEndPeriod());
		DataSet amountBegin = getBalance(selectFields, param, qParam.getStartPeriod());
		amountBegin = amountBegin.addField("" + qParam.getStartPeriod() + "L", "period");
		if (qParam.isSynCurrency()) {
			amountBegin = amountBegin.addField("0L", "currencyid").addField("null", "currencyname");
		}

		// Example: an account whose rows are in periods 3 and 5 when the start is 1 has min period
		// 3, survives the filter below, and clearData turns it into a zero row for period 1.
		GroupbyDataSet grpDataSet = mainSet.groupBy(getGroupBy().toArray(new String[0])).min("period");
		for(String sum : getSumValue().split(",")) {
			grpDataSet.sum(sum);
		}
		mainSet = grpDataSet.finish();	
		//以上是第一期的全数据 自此 仅保留期初
		mainSet = mainSet.filter("period != " + qParam.getStartPeriod()); 
		mainSet = clearData(mainSet);
		List<String> sel = new ArrayList<>(20);
		for (Field field : amountBegin.getRowMeta().getFields()) {
			sel.add(field.getName());
		}
		// The selection puts the main rows into amountBegin's column order before the union. The
		// grouping after it merges an account that appears in both into one row per period.
		mainSet = mainSet.select(sel.toArray(new String[0])).union(amountBegin);
		List<String> groupBy = getGroupBy();
		groupBy.add("period");
		GroupbyDataSet grpDataSet1 = mainSet.groupBy(groupBy.toArray(new String[0]));
		for(String sum : getSumValue().split(",")) {
			grpDataSet1.sum(sum);
		}
		mainSet = grpDataSet1.finish();
		return mainSet.select(sel.toArray(new String[0]));
	}

	/**
	 * Only the first selected organization is queried. Rows come from the start period through
	 * endPeriodId and are then narrowed by the filter's account-level settings, matching account
	 * to id.
	 */
	private DataSet getBalance(String selectFields, QueryParam param, long endPeriodId) {
		Long orgId = qParam.getOrgs().get(0);
		DataSet balanceDataSet = BalanceQueryExecutor.getInstance().getBalance(selectFields, new Long[]{orgId}, qParam.getBookType(),
				qParam.getAccountTable(),qParam.getStartPeriod(), endPeriodId,  param);
		
		FilterInfo filterInfo = qParam.getFilterInfo();
		balanceDataSet = ReportHelper.filterLevel(balanceDataSet, filterInfo, Tuple.create("account", "id"), orgId);
		return balanceDataSet;
	}
	/**
	 * Columns summed whenever rows are merged; they must all exist in the set being grouped, which
	 * the balance selector and clearData keep true.
	 */
	private String getSumValue() {
		return "beginfor,beginlocal,beginqty,debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty,endfor,endlocal,endqty,"
				+ "yeardebitfor,yeardebitlocal,yeardebitqty,yearcreditfor,yearcreditlocal,yearcreditqty,count";
	}
	/**
	 * Zeros every amount and count column and stamps the start period, keeping the account and
	 * currency columns, to make an empty opening row.
	 */
	private DataSet clearData(DataSet mainSet) {
		List<String> sel = new ArrayList<>();
		Field[] fields = mainSet.getRowMeta().getFields();
		for (Field field : fields) {
			String name = field.getName();
			if (name.startsWith("begin") || name.startsWith("end") || name.startsWith("debit")
					|| name.startsWith("credit") || name.startsWith("year")) {
				sel.add("0L " + name);
			} else if (name.equals("period")) {
				sel.add(qParam.getStartPeriod() + " period");
			} else if (name.equalsIgnoreCase("count")) {
				sel.add("0L count");
			} else {
				sel.add(name);
			}
		}
		return mainSet.select(sel.toArray(new String[0]));
	}
	/**
	 * Returns a new list on each call, so callers can append period without affecting other
	 * callers. currencyid is always present, either queried or added as a constant.
	 */
	private List<String> getGroupBy() {
		List<String> groupBy = new ArrayList<>();
		groupBy.add("account");
		groupBy.add("name");
		groupBy.add("number");
		groupBy.add("dc");
		groupBy.add("level");
		groupBy.add("currencyid");
		groupBy.add("currencyname");
		if(qParam.isShowQty()){
			groupBy.add("measureunit");
			groupBy.add("measureunitname");
		}
		return groupBy;
	}

	/**
	 * The report's name column comes from the account's full name or short name depending on the
	 * filter.
	 */
	private String getBalanceSelector() {
		String accountNameField = qParam.isShowAccountFullName() ? "fullname" : "name";
		String selectFields = String.format(
				"account,account.%s name,account.number number,account.dc dc,account.level level,beginfor,beginlocal,beginqty,"
						+ "debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty,endfor,endlocal,"
						+ "endqty,yeardebitfor,yeardebitlocal,yeardebitqty,yearcreditfor,yearcreditlocal,yearcreditqty",
				accountNameField);
		if (!qParam.isSynCurrency()) {
			selectFields += (",currency currencyid,currency.name currencyname");
		}
		if (qParam.isShowQty()) {
			selectFields += ",measureunit,measureunit.name measureunitname";
		}
		selectFields += (",count");
		return selectFields;
	}

	/**
	 * A currency filter is set only when one specific currency is chosen. Merged and all-currency
	 * queries read every currency.
	 */
	private QueryParam getGLQueryParam() {
		QueryParam param = new QueryParam();
		if (!qParam.isSynCurrency() && !qParam.isAllCurrency())
			param.setCurrencyIds(new Long[] { qParam.getCurrency() });
		if (qParam.getAccountList() != null) {
			param.setAccountFilter(new QFilter("id", "in", qParam.getAccountList()));
		}
		param.setOnlyLeafAcctBal(qParam.isShowLeafAccount());
		param.setSubstractPL(qParam.isSubstractPL());// 结转普通账户普通账户发生额和期末余额是否减除损益结转凭证发生额
		return param;
	}

	/**
	 * Shared arrays; getLedgerSet and addDescription only combine them into new arrays with
	 * ArrayUtils.addAll.
	 */
	private static String[] accSel = new String[] { "number", "dc" , "name"};
	private static String[] periodBalSel = new String[] { "period", "account", "currencyid", "currencyname", "debitfor",
			"debitlocal", "debitqty", "creditfor", "creditlocal", "creditqty", "endfor", "endlocal", "endqty", "count"};
	/**
	 * Year-to-date amounts are aliased to debit and credit so that year rows line up with period
	 * rows in the union.
	 */
	private static String[] yearBalSel = new String[] { "period", "account", "currencyid", "currencyname",
			"yeardebitfor debitfor", "yeardebitlocal debitlocal", "yeardebitqty debitqty", "yearcreditfor creditfor",
			"yearcreditlocal creditlocal", "yearcreditqty creditqty", "endfor", "endlocal", "endqty", "count"};
	/**
	 * Opening balances are aliased to the end columns, so an opening row shows its balance where
	 * the other rows show the closing one.
	 */
	private static String[] beginBalSel = new String[] { "period", "account", "currencyid", "currencyname", "debitfor",
			"debitlocal", "debitqty", "creditfor", "creditlocal", "creditqty", "beginfor endfor", "beginlocal endlocal",
			"beginqty endqty", "count"};

	/**
	 * Returns null for any flag other than the four handled.
	 */
	private String[] getSel(String flag) {
		switch (flag) {
		case "account":
			return accSel;

		case "periodbalance":
			return periodBalSel;

		case "yearbalance":
			return yearBalSel;

		case "beginbalance":
			return beginBalSel;
		}
		return null;
	}

	/**
	 * Reads qParam, so this works only after query has run init.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		GeneralLedgerHelperRpt.addColumns(columns,qParam);
		return columns;
	}
}
