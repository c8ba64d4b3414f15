/*
 * Reads the rows of gl_balance_log whose calculated flag is "0" for the account balance report,
 * and records the position of each needed column within the selected field list. The constructor's
 * order matters: the field list is built first because the group and amount index lookups search
 * it, and the output function is created last, after every index is set. getDataSet runs the query
 * through a flex-aware ORM when one is available, and otherwise through the plain query helper.
 * The index getters let the output function read each row by position instead of by name.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

public class AccBalLogSelector implements ISelector{
	private AccBalReportQuery accBalQuery;
	private List<String> queryField;
	private String selectField;
	private QFilter[] qFilters;
	private OutPutFunction outPutFunction;
	private MulOrgQPRpt qpRpt;
	private int[] groupIndexes;
	private int[] beginIndexes;
	private int[] debitIndexes;
	private int[] creditIndexes;
	private int orgIndex;
	private int periodIndex;
	private int entryDCIndex;
	private int accountIndex;
	private int countIndex;

	public AccBalLogSelector(AccBalReportQuery accBalQuery){
		this.accBalQuery = accBalQuery;
		qpRpt = accBalQuery.getQueryParam();
		initQueryField();
		initQFilters();
		initGroupIndexes();
		initIndexes();
		outPutFunction = new AccBalLogFunction(this);
	}

	/**
	 * indexOf gives -1 for a field that was not selected. For example, orgIndex stays -1 unless an
	 * org, report or org-tree display option added "org".
	 */
	private void initIndexes() {
		beginIndexes = setIndexes("begin");
		debitIndexes = setIndexes("debit");
		creditIndexes = setIndexes("credit");
		accountIndex = queryField.indexOf("account");
		orgIndex = queryField.indexOf("org");
		periodIndex = queryField.indexOf("period");
		countIndex = queryField.indexOf("count");
	}
	
	/**
	 * Maps each name produced by merge to its column position. Quantity and foreign begin values
	 * are selected as aliased expressions, so they are found by the full expression text. Local
	 * amounts are matched by the first selected entry that ends with the name, and get() throws if
	 * no entry matches. Other names use a plain lookup and give -1 when absent.
	 */
	private int[] setIndexes(String flag) {
		List<Integer> list = new ArrayList<>();
		for (String field :merge(flag)) {
			switch(field) {
			case "beginqty":
				list.add(queryField.indexOf("debitqty-creditqty beginqty")); 
				break;
			case "debitlocal":
			case "creditlocal":
			case "beginlocal":
				Optional<String> fieldOptional = queryField.stream().filter(x -> x.endsWith(field)).findFirst();
				list.add(queryField.indexOf(fieldOptional.get())); 
				break;
			case "beginfor":
				list.add(queryField.indexOf("debitfor-creditfor beginfor")); 
				break;
			default:
				list.add(queryField.indexOf(field));
			}
		}
		return list.stream().mapToInt(x->x).toArray();
	}
	
	/**
	 * Builds every prefix and type pair in order. For example, prefix "begin" with types
	 * "qty,local" gives "beginqty" and then "beginlocal". The prefix may itself hold several
	 * comma-separated values.
	 */
	private List<String> merge(String prefix){
		List<String> list = new ArrayList<>();
		for(String pre : prefix.split(",")) {
			for(String suf : accBalQuery.getOutPutIndex().getTypes().split(",")) {
				list.add(pre + suf);
			}
		}
		return list;
	}

	/**
	 * 初始化查询条件
	 */
	private void initQFilters() {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org","in",qpRpt.getFilteredChildOrg()));
		list.add(new QFilter("booktype","=",qpRpt.getBookType()));
		list.add(new QFilter("accounttable","=",qpRpt.getAccountTable()));
		list.add(new QFilter("period","<=",qpRpt.getEndPeriod()));
		list.add(new QFilter("period",">=", qpRpt.getEndPeriod()/GLUtil.TYPE_PERIOD_L*GLUtil.TYPE_PERIOD_L));// 从结束期间所在年度的起始期间开始查询
		list.add(new QFilter("calculated", "=","0"));
		// Takes the union of the keys of both master id maps, then widens it through
		// getAccountFilterByFlex, which can add subordinate accounts.
		if(qpRpt.getMasterIdSet() != null){
			Set<Object> mids = accBalQuery.getMasterIdMap().keySet().stream().collect(Collectors.toSet());
			if(!accBalQuery.getAllMasterIdMap().isEmpty()){
				accBalQuery.getAllMasterIdMap().keySet().stream().forEach(x -> mids.add(x));
			}
			list.add(new QFilter("account","in",accBalQuery.getAccountFilterByFlex("masterid",mids)));
		}
		// The currency is restricted only when the query is neither synced across currencies nor
		// covering all currencies.
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
		}
		list.addAll(qpRpt.getComAssistFiltersForBill(key -> key));
		qFilters = list.toArray(new QFilter[0]);
	}

	/**
	 * 初始化要查询的字段
	 */
	private void initQueryField() {
		// The order of entries here fixes the column positions that every later index lookup
		// relies on.
		List<String> sels = new ArrayList<>();
		sels.add("account");
		if(qpRpt.isQueryCurrency()){
			sels.add("currency");
		}
		if(!qpRpt.getComAssistValsList().isEmpty()){
			qpRpt.getComAssistValsList().stream().forEach(x -> sels.add(x.t1));
		}
		if(qpRpt.isShowOrg() || qpRpt.isShowRpt() || qpRpt.isShowOrgTree()){
			sels.add("org");
		}
		if(qpRpt.isShowAssist()){
			sels.add("assgrp");
		}
		if(qpRpt.isShowQty()) {
			sels.add("debitqty");
			sels.add("creditqty");
			sels.add("debitqty-creditqty beginqty");
			sels.add("measureunit");
		} 
		sels.add("period");
		sels.add("count");
		String mulcur = qpRpt.getFilterInfo().getString("mulcur");
		MulCurReportUtil.addBalanceLogAmountFields(sels, mulcur);
		if (qpRpt.isQueryCurrency()) {
			sels.add("debitfor");
			sels.add("creditfor");
			sels.add("debitfor-creditfor beginfor");
		}
		// A list's toString joins its entries with ", ", so [account, period] becomes "account,
		// period".
		selectField = sels.toString().replace("[", "").replace("]", "");
		queryField = new ArrayList<>(sels.size());
		for (String sel : sels) {
			queryField.add(sel);
		}
	}

	@Override
	public List<String> getQueryFields() {
		return queryField;
	}

	@Override
	public QFilter[] getQFilters() {
		return qFilters;
	}
	
	@Override
	public AccBalReportQuery getReportQuery() {
		return accBalQuery;
	}

	@Override
	public DataSet getDataSet(QFilter[] filters) {
		// A null argument falls back to the filters built in the constructor.
		filters = filters == null ? qFilters : filters;
		Optional<FlexDynamicOrmVO> flexDynamicOrmOp = qpRpt.buildFlexDynamicOrmVO("gl_balance_log");
		if(flexDynamicOrmOp.isPresent()){
			FlexDynamicOrmVO flexDynamicOrmVO = flexDynamicOrmOp.get();
			List<QFilter> allFilters = new ArrayList<>(Arrays.asList(filters));
			allFilters.addAll(flexDynamicOrmVO.getFilters());
			// Flex fields are appended after the base fields, so the positions recorded in
			// queryField still hold.
			String selectFields = selectField + "," + String.join(",", flexDynamicOrmVO.getSelectFields());
			ORM orm = ORM.create();
			orm.setDataEntityType("gl_balance_log", flexDynamicOrmVO.getMainEntityType());
			return orm.queryDataSet(this.getClass().getName(), "gl_balance_log", selectFields,
					allFilters.toArray(new QFilter[]{}), null, -1);
		}
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance_log", selectField, filters, null);
	}

	@Override
	public OutPutFunction getOutPutFunction() {
		return outPutFunction;
	}

	/**
	 * Each group-by field that is missing from queryField is stored as -1.
	 */
	private void initGroupIndexes() {
		List<Integer> list = new ArrayList<>(5);
		for(String groupByField : accBalQuery.getGroupByFields()) {
			list.add(queryField.indexOf(groupByField));
		}
		groupIndexes = list.stream().mapToInt(x->x).toArray();
	}

	public int[] getGroupIndexes() {
		return groupIndexes;
	}

	public int[] getDebitIndexes() {
		return debitIndexes;
	}

	public int[] getCreditIndexes() {
		return creditIndexes;
	}

	public int getPeriodIndex() {
		return periodIndex;
	}

	public int getEntryDCIndex() {
		return entryDCIndex;
	}

	public int getAccountIndex() {
		return accountIndex;
	}

	public int getOrgIndex() {
		return orgIndex;
	}

	public int getCountIndex() {
		return countIndex;
	}

	public void setCountIndex(int countIndex) {
		this.countIndex = countIndex;
	}

	public int[] getBeginIndexes() {
		return beginIndexes;
	}

	public void setBeginIndexes(int[] beginIndexes) {
		this.beginIndexes = beginIndexes;
	}
	
}
