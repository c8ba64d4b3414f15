/*
 * Maps cash flow item rows onto the cash flow report's output layout, producing one output array
 * per input row. The constructor reads the query's period range and the init flag, and finds input
 * and output field positions once; a missing field gives -1. output skips rows with no item and
 * starts every amount at zero. It then fills either the initial year amounts, or period and year
 * amounts according to where the row's period span sits against the query range. Organisation,
 * assist group, currency and common assist values are copied through before the array goes to the
 * collector.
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
import kd.fi.gl.util.GLUtil;

/**
 * @Description 把现金流量项目数据的各个字段对应到现金流量表上
 */
public class CashFlowItemFunction implements OutPutFunction {

    private int fieldCount;
    private int amountIndex, yearAmountIndex, cfitemIndex, orgIndex, assgrpIndex;
    private int periodIndex, endPeriodIndex;
    private int opAmountIndex, opYearAmountIndex, opCfitemIndex, opOrgIndex, opAssgrpIndex;
    private int currencyIndex, opCurrencyIndex, amountForIndex, opAmountForIndex, yearAmountForIndex, opYearAmountForIndex;
    private Map<Object, TreeNode> cfItemIdMap;
    /**
     * When set, rows are read as initial data: only year amounts are taken, and the item is mapped
     * to its master id.
     */
    private boolean queryFromInit;

    private long queryBeginPeriod, queryEndPeriod;

    /**
     * Maps input index to output index for each common assist key; missing input fields map to -1
     * and are skipped.
     */
    private Map<Integer, Integer> comassistIndex = new HashMap<>(8);

    /**
     * @param inputRowMeta
     * @Description 初始化
     */
    public CashFlowItemFunction(RowMeta inputRowMeta, CollectorParam param, Map<Object, TreeNode> cfItemIdMap) {
        this.cfItemIdMap = cfItemIdMap;
        CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
        queryBeginPeriod = qpRpt.getPeriodIdByQueryType();
        queryEndPeriod = qpRpt.getPeriodEndIdByQueryType();
        queryFromInit = qpRpt.isQueryFromInit();
        // Output arrays follow the collector parameter's row meta, so fieldCount and every op
        // index come from it.
        RowMeta outputRowMeta = param.getRowMeta();
        fieldCount = outputRowMeta.getFieldCount();
        amountIndex = inputRowMeta.getFieldIndex("amount", false);
        yearAmountIndex = inputRowMeta.getFieldIndex("yearamount", false);
        cfitemIndex = inputRowMeta.getFieldIndex("cfitem", false);
        orgIndex = inputRowMeta.getFieldIndex("orgid", false);
        assgrpIndex = inputRowMeta.getFieldIndex("assgrp", false);
        periodIndex = inputRowMeta.getFieldIndex("period", false);
        endPeriodIndex = inputRowMeta.getFieldIndex("endperiod", false);
        opAmountIndex = outputRowMeta.getFieldIndex("amount", false);
        opYearAmountIndex = outputRowMeta.getFieldIndex("yearamount", false);
        opCfitemIndex = outputRowMeta.getFieldIndex("cfitem", false);
        opOrgIndex = outputRowMeta.getFieldIndex("orgid", false);
        opAssgrpIndex = outputRowMeta.getFieldIndex("assgrp", false);
        
        List<String> commonAssists = ((CashFlowQueryParam) param.getParam()).getCommonAssistKeys();
        for (String comassist : commonAssists) {
            comassistIndex.put(inputRowMeta.getFieldIndex(comassist, false), outputRowMeta.getFieldIndex(comassist, false));
        }

        //多币种
        currencyIndex = inputRowMeta.getFieldIndex("currencyid", false);
        opCurrencyIndex = outputRowMeta.getFieldIndex("currencyid", false);
        amountForIndex = inputRowMeta.getFieldIndex("amountfor", false);
        opAmountForIndex = outputRowMeta.getFieldIndex("amountfor", false);
        yearAmountForIndex = inputRowMeta.getFieldIndex("yearamountfor", false);
        opYearAmountForIndex = outputRowMeta.getFieldIndex("yearamountfor", false);

    }

    @Override
    public void output(Row row, ICollector collector) {

        // An item id of 0 means the row carries no cash flow item, so nothing is emitted.
        if (row.getLong(cfitemIndex) == 0) {
            return;
        }
        // Zeros let a row that falls outside the query range still sum without effect.
        Object[] result = new Object[fieldCount];
        result[opAmountIndex] = BigDecimal.ZERO;
        result[opAmountForIndex] = BigDecimal.ZERO;
        result[opYearAmountIndex] = BigDecimal.ZERO;
        result[opYearAmountForIndex] = BigDecimal.ZERO;

        result[opCurrencyIndex] = row.get(currencyIndex);
        if (queryFromInit) {
            // 取期初时，是从初始化里面直接拿数，不存在累计问题
            result[opYearAmountForIndex] = row.get(yearAmountForIndex);
            result[opYearAmountIndex] = row.get(yearAmountIndex);
            result[opCfitemIndex] = cfItemIdMap.get(row.get(cfitemIndex)).getMasterId();
        } else {
            Long period = row.getLong(periodIndex);
            Long endPeriod = row.getLong(endPeriodIndex);

            // Only rows starting on or after the begin period carry period amounts. With begin 5,
            // a row starting at 5 counts and one starting at 4 does not.
            if (period >= queryBeginPeriod) {
                result[opAmountIndex] = row.get(amountIndex);
                result[opAmountForIndex] = row.get(amountForIndex);
            }
            // This is the same year test as for balances. The row must span the end period and
            // start after queryEndPeriod floored to a multiple of YEAR_PERIOD_L, so a row carried
            // over from an earlier year block adds no year amount.
            if (endPeriod > queryEndPeriod && period <= queryEndPeriod && period > queryEndPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L) {
                result[opYearAmountIndex] = row.get(yearAmountIndex);
                result[opYearAmountForIndex] = row.get(yearAmountForIndex);
            }
            // This branch outputs the raw item id, not the master id.
            result[opCfitemIndex] = row.get(cfitemIndex);
        }
        // Optional columns are copied only when the input has them; otherwise their output slot
        // stays null.
        if (orgIndex != -1) {
            result[opOrgIndex] = row.get(orgIndex);
        }
        if (assgrpIndex != -1) {
            result[opAssgrpIndex] = row.get(assgrpIndex);
        }
        for (Map.Entry<Integer, Integer> entry : comassistIndex.entrySet()) {
            int inIndex = entry.getKey();
            if (inIndex != -1) {
                result[entry.getValue()] = row.get(inIndex);
            }
        }

        // Results go through the generic collector, unlike the balance function, which writes into
        // the sum schema.
        collector.collect(result);
    }
}
