package kd.fi.gl.report.accbalance;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

/**
 * Turns balance log rows (gl_balance_log: posted amounts of a period not yet calculated into the
 * balances) into account balance report rows to add: a row before the start period moves the
 * opening balance, a row in the range the period debit, credit and count; both move the closing
 * balance, and rows of the end period's year the year-to-date amounts; the year-begin balance is
 * the closing less the year-to-date net. In the period view a row counts in every shown period
 * from its own on, each as a range of its own.
 */
public class AccBalLogFunction implements OutPutFunction {

    private final AccBalLogSelector selector;
    private final AccBalOutPutIndex opIndex;
    private final MulOrgQPRpt qpRpt;
    private final Map<Long, RateBean> orgRateMap;
    /** The periods of the period view, read once rather than for every row. */
    private final Set<Long> periods;

    public AccBalLogFunction(AccBalLogSelector selector) {
        this.selector = selector;
        this.opIndex = selector.getReportQuery().getOutPutIndex();
        this.qpRpt = selector.getReportQuery().getQueryParam();
        this.orgRateMap = qpRpt.getOrgRateMap();
        this.periods = qpRpt.getPeriods();
    }

    @Override
    public void output(Row row, ICollector collector) {
        long period = row.getLong(selector.getPeriodIndex());
        if (qpRpt.isShowPeriod()) {
            for (Long selectPeriod : periods) {
                if (selectPeriod >= period) {
                    Object[] result = outputData(row, period, selectPeriod, selectPeriod);
                    result[opIndex.getPeriodIndex()] = selectPeriod;
                    collector.collect(result);
                }
            }
        } else {
            collector.collect(outputData(row, period, qpRpt.getStartPeriod(), qpRpt.getEndPeriod()));
        }
    }

    private Object[] outputData(Row row, long period, long startPeriod, long endPeriod) {
        Object[] result = new Object[opIndex.getFieldCount()];
        int[] groupIndexes = selector.getGroupIndexes();
        int[] opGroupIndexes = opIndex.getGroupIndexes();
        for (int i = 0; i < opGroupIndexes.length; i++) {
            result[opGroupIndexes[i]] = row.get(groupIndexes[i]);
        }
        if (period / GLUtil.YEAR_PERIOD_L == endPeriod / GLUtil.YEAR_PERIOD_L) {
            copy(result, row, opIndex.getYearDebitIndexes(), selector.getDebitIndexes());
            copy(result, row, opIndex.getYearCreditIndexes(), selector.getCreditIndexes());
        }
        if (period < startPeriod) {
            copy(result, row, opIndex.getBeginDebitIndexes(), selector.getBeginIndexes());
        } else {
            copy(result, row, opIndex.getDebitIndexes(), selector.getDebitIndexes());
            copy(result, row, opIndex.getCreditIndexes(), selector.getCreditIndexes());
            if (opIndex.getCountIndex() >= 0 && selector.getCountIndex() >= 0) {
                result[opIndex.getCountIndex()] = row.getInteger(selector.getCountIndex());
            }
        }
        copy(result, row, opIndex.getEndDebitIndexes(), selector.getBeginIndexes());
        int[] yearBegin = opIndex.getYearBDebitIndexes();
        for (int i = 0; i < yearBegin.length; i++) {
            Object yearNet = RptUtil.subtract(result[opIndex.getYearDebitIndexes()[i]], result[opIndex.getYearCreditIndexes()[i]]);
            result[yearBegin[i]] = RptUtil.subtract(result[opIndex.getEndDebitIndexes()[i]], yearNet);
        }
        RptUtil.setRptAmount(row, result, opIndex.getRptLocalIndexMap(), orgRateMap, selector.getOrgIndex());
        return result;
    }

    private static void copy(Object[] result, Row row, int[] opIndexes, int[] ipIndexes) {
        for (int i = 0; i < opIndexes.length; i++) {
            if (ipIndexes[i] >= 0) {
                result[opIndexes[i]] = row.getBigDecimal(ipIndexes[i]);
            }
        }
    }
}
