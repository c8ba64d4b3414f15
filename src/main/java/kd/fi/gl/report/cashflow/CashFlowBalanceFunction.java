/*
 * Turns account balance rows into opening, closing and year-to-date figures for the cash flow
 * report, in both local and foreign currency. The constructor reads the query's begin and end
 * period ids once, and finds every field position in the input and output row metas. output then
 * runs once for each input row. It drops rows whose account is missing from the tree map or is not
 * flagged as cash, bank or cash equivalent. Each kept row becomes an output array that starts at
 * zero, is filled only where the row's period span covers a query boundary, and is pushed into the
 * collector's account sum schema.
 */
package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.util.GLUtil;

/**
 * @Description 现金流量表现金流量科目期初和期末的转化
 */
public class CashFlowBalanceFunction implements OutPutFunction {
	private int fieldCount;
	/**
	 * Account tree nodes keyed by the value of the input "account" field; they supply the iscash,
	 * isbank and iscasheq flags.
	 */
	private Map<Object, TreeNode> accMasterIdMap; 
	private int accountIndex;
	private int beginlocalIndex, endlocalIndex, yeardebitlocalIndex, yearcreditlocalIndex;
	private int beginforIndex, endforIndex, yeardebitforIndex, yearcreditforIndex;
	private int periodIndex,endPeriodIndex;
	private int opBeginlocalIndex, opEndlocalIndex, opYearlocalIndex;
	private int opBeginforIndex, opEndforIndex, opYearforIndex;
	private int opIscashIndex, opIsbankIndex, opIscasheqIndex;
    /**
     * Period ids of the query's first and last period; rows are compared against them numerically,
     * so later periods must have larger ids.
     */
    private long  queryBeginPeriod,queryEndPeriod;
    /**
     * Maps each common assist key's input index to its output index; a key missing from the input
     * gets key -1 and is skipped in output, and all missing keys share that single -1 entry.
     */
    private Map<Integer, Integer> comassistIndex = new HashMap<>(2);


	/**
	 * @param inputRowMeta
	 * @Description 初始化
	 */
	public CashFlowBalanceFunction(RowMeta inputRowMeta, CollectorParam param,
                                   Map<Object, TreeNode> accMasterIdMap, RowMeta outPutAccountRowMeta) {
		CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
		queryBeginPeriod = qpRpt.getPeriodIdByQueryType();
		queryEndPeriod = qpRpt.getPeriodEndIdByQueryType();
		// Output arrays are sized from the account output meta, so every op index must come from
		// that same meta.
		fieldCount = outPutAccountRowMeta.getFieldCount();
		this.accMasterIdMap = accMasterIdMap;

		accountIndex = inputRowMeta.getFieldIndex("account");

		beginlocalIndex = inputRowMeta.getFieldIndex("beginlocal");
		endlocalIndex = inputRowMeta.getFieldIndex("endlocal");
		yeardebitlocalIndex = inputRowMeta.getFieldIndex("yeardebitlocal");
		yearcreditlocalIndex = inputRowMeta.getFieldIndex("yearcreditlocal");

		beginforIndex = inputRowMeta.getFieldIndex("beginfor");
		endforIndex = inputRowMeta.getFieldIndex("endfor");
		yeardebitforIndex = inputRowMeta.getFieldIndex("yeardebitfor");
		yearcreditforIndex = inputRowMeta.getFieldIndex("yearcreditfor");

		periodIndex = inputRowMeta.getFieldIndex("period");
		endPeriodIndex = inputRowMeta.getFieldIndex("endperiod");

		opBeginlocalIndex = outPutAccountRowMeta.getFieldIndex("beginlocal");
		opEndlocalIndex = outPutAccountRowMeta.getFieldIndex("endlocal");
		opYearlocalIndex = outPutAccountRowMeta.getFieldIndex("yearlocal");

		opBeginforIndex = outPutAccountRowMeta.getFieldIndex("beginfor");
		opEndforIndex = outPutAccountRowMeta.getFieldIndex("endfor");
		opYearforIndex = outPutAccountRowMeta.getFieldIndex("yearfor");

		opIscashIndex = outPutAccountRowMeta.getFieldIndex("iscash");
		opIsbankIndex = outPutAccountRowMeta.getFieldIndex("isbank");
		opIscasheqIndex = outPutAccountRowMeta.getFieldIndex("iscasheq");

        List<String> commonAssists = ((CashFlowQueryParam) param.getParam()).getCommonAssistKeys();
        for (String comassist: commonAssists) {
            comassistIndex.put(inputRowMeta.getFieldIndex(comassist,false), outPutAccountRowMeta.getFieldIndex(comassist,false) );
        }
    }


	@Override
	public void output(Row row, ICollector collector) {

		Long acc = row.getLong(accountIndex);
		TreeNode node = (TreeNode) accMasterIdMap.get(acc);
		if (node == null) {
			return;
		}
		boolean isCash = (boolean) node.getPropValue("iscash");
		boolean isBank = (boolean) node.getPropValue("isbank");
		boolean isCashEq = (boolean) node.getPropValue("iscasheq");
		if (isCash || isBank || isCashEq) {
			// The cast requires the collector passed to output to be a CashFlowCollector.
			CashFlowCollector cashFlowCollector = (CashFlowCollector) collector;
			SumSchema accountSumSchema = cashFlowCollector.getAccountSumSchema();
			// Amounts start at zero so that a row spanning neither boundary still adds nothing
			// when summed.
			Object[] result = new Object[fieldCount];
			result[opBeginlocalIndex] = BigDecimal.ZERO;
			result[opEndlocalIndex] = BigDecimal.ZERO;
			result[opYearlocalIndex] = BigDecimal.ZERO;
			result[opBeginforIndex] = BigDecimal.ZERO;
			result[opEndforIndex] = BigDecimal.ZERO;
			result[opYearforIndex] = BigDecimal.ZERO;
			BigDecimal beginLocal = row.getBigDecimal(beginlocalIndex);
			BigDecimal beginFor = row.getBigDecimal(beginforIndex);
			BigDecimal endLocal = row.getBigDecimal(endlocalIndex);
			BigDecimal endFor = row.getBigDecimal(endforIndex);
			// The year figure is net movement, debit minus credit: 500 debit and 200 credit give
			// 300.
			BigDecimal yearLocal = row.getBigDecimal(yeardebitlocalIndex)
					.subtract(row.getBigDecimal(yearcreditlocalIndex));
			BigDecimal yearFor = row.getBigDecimal(yeardebitforIndex)
					.subtract(row.getBigDecimal(yearcreditforIndex));

			Long period = row.getLong(periodIndex);
			Long endPeriod = row.getLong(endPeriodIndex);
			// A row starting exactly at the begin period gives its opening balance. A row that
			// started earlier and is still current past the begin period gives its end balance as
			// the opening figure instead. For example, with begin 5, a row spanning 3 to 7
			// supplies endlocal.
			if (period == queryBeginPeriod) {
				result[opBeginlocalIndex] = beginLocal;
				result[opBeginforIndex] = beginFor;
			} 
			else if (period < queryBeginPeriod && endPeriod > queryBeginPeriod) {
				result[opBeginlocalIndex] = endLocal;
				result[opBeginforIndex] = endFor;
			}

			// The closing figure comes from the row whose span covers the end period: it starts at
			// or before that period and its endPeriod lies after it. With end 6, a row spanning 3
			// to 7 supplies endlocal.
			if (period <= queryEndPeriod && endPeriod > queryEndPeriod) {
				result[opEndlocalIndex] = endLocal;
				result[opEndforIndex] = endFor;
			}

			// The same covering row supplies the year figure, but only if it starts inside the end
			// period's year block. Integer division floors queryEndPeriod to a multiple of
			// YEAR_PERIOD_L. Writing Y for YEAR_PERIOD_L, an end of 5*Y+3 floors to 5*Y, so only
			// starts from 5*Y+1 to 5*Y+3 qualify.
			if (endPeriod > queryEndPeriod && period <= queryEndPeriod
					&& period > queryEndPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L) {
				result[opYearlocalIndex] = yearLocal;
				result[opYearforIndex] = yearFor;
			}
			// The flags are copied so the summed output can be split into cash, bank and cash
			// equivalent.
			result[opIscashIndex] = isCash;
			result[opIsbankIndex] = isBank;
			result[opIscasheqIndex] = isCashEq;
			
			// Common assist values are copied so the sum also groups by them.
			for(Map.Entry<Integer, Integer> entry: comassistIndex.entrySet()){
				int inIndex = entry.getKey();
				if (inIndex != -1) {
					result[entry.getValue()] = row.get(inIndex);
				}
			}
			
			// Rows go straight into the leaf data schema of the account sum schema instead of
			// through collector.collect.
			accountSumSchema.getLeafDataSchema().outPutData(result);
		}
	}
}
