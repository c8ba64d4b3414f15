package kd.fi.gl.report.accbalance;

import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.vo.RateBean;

/**
 * Turns balance rows (gl_balance, valid from their period until their end period) into account
 * balance report rows. A row gives the opening balance when it is valid at the start period (its
 * own opening when it begins there, its closing when it began before), the period debit, credit and
 * count when its period lies in the range, and the closing balance and year-to-date amounts when it
 * is valid at the end period; the year-begin balance is the closing less the year-to-date net. In
 * the period view each shown period is a range of its own. Balances go to the debit column with
 * their sign and are netted by the collector.
 */
public class AccBalBalFunction implements OutPutFunction {

    private final AccBalBalSelector selector;
    private final AccBalOutPutIndex opIndex;
    private final MulOrgQPRpt qpRpt;
    private final Map<Long, RateBean> orgRateMap;

    public AccBalBalFunction(AccBalBalSelector selector) {
        this.selector = selector;
        this.opIndex = selector.getReportQuery().getOutPutIndex();
        this.qpRpt = selector.getReportQuery().getQueryParam();
        this.orgRateMap = qpRpt.getOrgRateMap();
    }

    @Override
    public void output(Row row, ICollector collector) {
        if (qpRpt.isShowPeriod()) {
            for (Long period : qpRpt.getPeriods()) {
                Object[] result = outputData(row, period, period);
                if (result != null) {
                    result[opIndex.getPeriodIndex()] = period;
                    collector.collect(result);
                }
            }
        } else {
            Object[] result = outputData(row, qpRpt.getStartPeriod(), qpRpt.getEndPeriod());
            if (result != null) {
                collector.collect(result);
            }
        }
    }

    /** The report row of the balance row for the range, or null when it adds nothing to it. */
    private Object[] outputData(Row row, long startPeriod, long endPeriod) {
        long period = row.getLong(selector.getPeriodIndex());
        long validUntil = row.getLong(selector.getEndPeriodIndex());
        boolean opening = period <= startPeriod && startPeriod < validUntil;
        boolean inRange = startPeriod <= period && period <= endPeriod;
        boolean closing = period <= endPeriod && endPeriod < validUntil;
        if (!opening && !inRange && !closing) {
            return null;
        }
        Object[] result = new Object[opIndex.getFieldCount()];
        int[] groupIndexes = selector.getGroupIndexes();
        int[] opGroupIndexes = opIndex.getGroupIndexes();
        for (int i = 0; i < opGroupIndexes.length; i++) {
            result[opGroupIndexes[i]] = row.get(groupIndexes[i]);
        }
        if (opening) {
            copy(result, row, opIndex.getBeginDebitIndexes(), period == startPeriod ? selector.getBeginIndexes() : selector.getEndIndexes());
        }
        if (inRange) {
            copy(result, row, opIndex.getDebitIndexes(), selector.getDebitIndexes());
            copy(result, row, opIndex.getCreditIndexes(), selector.getCreditIndexes());
            if (opIndex.getCountIndex() >= 0 && selector.getCountIndex() >= 0) {
                result[opIndex.getCountIndex()] = row.getInteger(selector.getCountIndex());
            }
        }
        if (closing) {
            copy(result, row, opIndex.getEndDebitIndexes(), selector.getEndIndexes());
            copy(result, row, opIndex.getYearDebitIndexes(), selector.getYearDebitIndexes());
            copy(result, row, opIndex.getYearCreditIndexes(), selector.getYearCreditIndexes());
            int[] yearBegin = opIndex.getYearBDebitIndexes();
            for (int i = 0; i < yearBegin.length; i++) {
                Object yearNet = RptUtil.subtract(result[opIndex.getYearDebitIndexes()[i]], result[opIndex.getYearCreditIndexes()[i]]);
                result[yearBegin[i]] = RptUtil.subtract(result[opIndex.getEndDebitIndexes()[i]], yearNet);
            }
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
