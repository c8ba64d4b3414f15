/*
 * Turns voucher rows into balance report output rows, negating every amount copied from the row.
 * When period display is on, one voucher row yields a row for each selected period at or after the
 * voucher's period, and the selected period serves as both start and end. Otherwise one row is
 * built against the query's start period. Each output row places current-year amounts, either
 * begin or current amounts, and end amounts, then derives the year-begin balance from them.
 */
package kd.fi.gl.report.accbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

public class AccBalVouFunction implements OutPutFunction {
	private AccBalVouSelector selector;
	private AccBalOutPutIndex opIndex;
	private MulOrgQPRpt qpRpt;
	private Map<Long,RateBean> orgRateMap;
	private long startPeriod;
	private Set<Long> periods;
	private boolean isShowPeriod;

	public AccBalVouFunction(AccBalVouSelector selector) {
		this.selector = selector;
		AccBalReportQuery reportQuery = selector.getReportQuery();
		this.opIndex=reportQuery.getOutPutIndex();
		this.qpRpt = reportQuery.getQueryParam();
		this.orgRateMap = qpRpt.getOrgRateMap();
		this.startPeriod = qpRpt.getStartPeriod();
		this.periods = qpRpt.getPeriods();
		this.isShowPeriod = qpRpt.isShowPeriod();
	}

	@Override
	public void output(Row row, ICollector collector) {
		if(isShowPeriod){
			// For example, a voucher in period 4 with selected periods 3, 4 and 5 yields rows for
			// periods 4 and 5 only.
			long period = row.getLong(selector.getPeriodIndex());
			List<Object[]> results = new ArrayList<>(periods.size());
			for(Long selectPeriod : periods){
				if(selectPeriod >= period){
					Object[] result = outputData(row,selectPeriod);
					result[opIndex.getPeriodIndex()] = selectPeriod;
					results.add(result);
				}
			}

			for(Object[] obj : results){
				collector.collect(obj);
			}
		}else {
			Object[] result = outputData(row, startPeriod);
			collector.collect(result);
		}
	}

	/**
	 * The parameter shadows the field. In period mode it is the selected period, which also
	 * replaces the end period.
	 */
	private Object[] outputData(Row row, long startPeriod) {
		Object[] result = new Object[opIndex.getFieldCount()];
		int[] groupIndexes = selector.getGroupIndexes();
		int[] opGrpIndexes = opIndex.getGroupIndexes();
		for(int i = 0; i < opGrpIndexes.length; i++) {
			result[opGrpIndexes[i]] = row.get(groupIndexes[i]);
		}
		result[opIndex.getAccountIndex()] = row.getLong(selector.getAccountIndex());
		String entrydc = row.getString(selector.getEntryDCIndex());
		Long period = row.getLong(selector.getPeriodIndex());   //凭证行的期间
		int[] debitIndexes = selector.getDebitIndexes();
		int[] creditIndexes = selector.getCreditIndexes();
		int[] opYearDebitIndexes = opIndex.getYearDebitIndexes();
		int[] opYearCreditIndexes = opIndex.getYearCreditIndexes();
		Long endPeriod = qpRpt.getEndPeriod();   //结束期间
		if(isShowPeriod){
			endPeriod = startPeriod;
		}
		// Dividing by GLUtil.YEAR_PERIOD_L compares only the year parts of the two periods.
		if(period/GLUtil.YEAR_PERIOD_L == endPeriod/GLUtil.YEAR_PERIOD_L) { // 凭证行的期间是当年
			copyValue(result, row, opYearDebitIndexes, debitIndexes);
			copyValue(result, row, opYearCreditIndexes, creditIndexes);
		}
		handleQty(result, entrydc, "year");   //按借贷方向将另一方的数量置为0
		int[] opEndDebitIndexes = opIndex.getEndDebitIndexes();
		int[] opEndCreditIndexes = opIndex.getEndCreditIndexes();
		if(period < startPeriod) { // 凭证行的期间< 开始期间
			copyValue(result, row, opIndex.getBeginDebitIndexes(), debitIndexes);
			copyValue(result, row, opIndex.getBeginCreditIndexes(), creditIndexes);
			copyValue(result, row, opEndDebitIndexes, debitIndexes);
			copyValue(result, row, opEndCreditIndexes, creditIndexes);
			handleQty(result,entrydc,"begin");
			handleQty(result,entrydc,"end");
		} else { // 凭证行的期间>=开始期间
			int countIndex = opIndex.getCountIndex();
			if(countIndex != -1){
				result[countIndex] = -1;  // 如果是-1则忽略
			}
			copyValue(result, row, opIndex.getDebitIndexes(), debitIndexes);
			copyValue(result, row, opIndex.getCreditIndexes(), creditIndexes);
			copyValue(result, row, opEndDebitIndexes, debitIndexes);
			copyValue(result, row, opEndCreditIndexes, creditIndexes);
			// handleQty must run after copyValue, because copyValue sets both quantity sides and
			// handleQty then overwrites one of them.
			handleQty(result,entrydc,"");
			handleQty(result,entrydc,"end");
		}

		//年初余额=期末余额-本年累计发生数
		int[] opYearBDebitIndexes = opIndex.getYearBDebitIndexes();
		// For example, with end debit -100, end credit 0, year debit -40 and year credit 0, the
		// year-begin debit is -100 - (-40) = -60.
		for(int i = 0; i < opYearBDebitIndexes.length; i++) {
			Object endDebit = RptUtil.subtract(result[opEndDebitIndexes[i]], result[opEndCreditIndexes[i]]);
			Object yearDebit = RptUtil.subtract(result[opYearDebitIndexes[i]], result[opYearCreditIndexes[i]]);
			result[opYearBDebitIndexes[i]] = RptUtil.subtract(endDebit, yearDebit);
		}

		Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
		RptUtil.setRptAmount(row,result,rptLocalIndexMap,orgRateMap,selector.getOrgIndex());

		return result;
	}

	/**
	 * Entry direction "1" zeroes the prefixed credit quantity; any other value zeroes the prefixed
	 * debit quantity. This happens only when quantities are shown.
	 */
	private void handleQty(Object[] result,String entrydc,String prefix) {
		if(qpRpt.isShowQty()){
			if("1".equals(entrydc)){
				result[opIndex.getFieldIndex(prefix + "creditqty")] = BigDecimal.ZERO;
			}else{
				result[opIndex.getFieldIndex(prefix + "debitqty")] = BigDecimal.ZERO;
			}
		}
	}

	private void copyValue(Object[] result, Row row, int[] opIndexes, int[] ipIndexes) {
		for(int i = 0; i < opIndexes.length; i++) {
			result[opIndexes[i]] = row.getBigDecimal(ipIndexes[i]).negate();
		}
	}

}
