package kd.fi.gl.report.accbalance;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.vo.RateBean;

/**
 * Turns the opening balances of the profit-and-loss accounts of books that started in the query's
 * year (gl_initbalance) into the rows that take their carried-over amounts out, for the report
 * without profit-and-loss carry-over: the year-to-date amounts before the book started become the
 * actual profit-and-loss amounts (yearprofitdebit, yearprofitcredit) instead of the entered ones
 * (yeardebit, yearcredit, which include the carry-over); the difference moves the opening and
 * closing balances, while the year-begin balance stays. In the period view every shown period gets
 * the row.
 */
public class AccBalInitBalFunction implements OutPutFunction {

    private final AccBalInitBalSelector selector;
    private final AccBalOutPutIndex opIndex;
    private final MulOrgQPRpt qpRpt;
    private final Map<Long, RateBean> orgRateMap;
    /** The periods of the period view, read once rather than for every row. */
    private final Set<Long> periods;

    public AccBalInitBalFunction(AccBalInitBalSelector selector) {
        this.selector = selector;
        this.opIndex = selector.getReportQuery().getOutPutIndex();
        this.qpRpt = selector.getReportQuery().getQueryParam();
        this.orgRateMap = qpRpt.getOrgRateMap();
        this.periods = qpRpt.getPeriods();
    }

    @Override
    public void output(Row row, ICollector collector) {
        if (qpRpt.isShowPeriod()) {
            for (Long period : periods) {
                Object[] result = outputData(row);
                result[opIndex.getPeriodIndex()] = period;
                collector.collect(result);
            }
        } else {
            collector.collect(outputData(row));
        }
    }

    private Object[] outputData(Row row) {
        Object[] result = new Object[opIndex.getFieldCount()];
        int[] groupIndexes = selector.getGroupIndexes();
        int[] opGroupIndexes = opIndex.getGroupIndexes();
        for (int i = 0; i < opGroupIndexes.length; i++) {
            if (groupIndexes[i] >= 0) {
                result[opGroupIndexes[i]] = row.get(groupIndexes[i]);
            }
        }
        for (int i = 0; i < opIndex.getYearDebitIndexes().length; i++) {
            BigDecimal debit = difference(row, selector.getYearProfitDebitIndexes()[i], selector.getYearDebitIndexes()[i]);
            BigDecimal credit = difference(row, selector.getYearProfitCreditIndexes()[i], selector.getYearCreditIndexes()[i]);
            result[opIndex.getYearDebitIndexes()[i]] = debit;
            result[opIndex.getYearCreditIndexes()[i]] = credit;
            result[opIndex.getBeginDebitIndexes()[i]] = debit.subtract(credit);
            result[opIndex.getEndDebitIndexes()[i]] = debit.subtract(credit);
            result[opIndex.getYearBDebitIndexes()[i]] = BigDecimal.ZERO;
        }
        RptUtil.setRptAmount(row, result, opIndex.getRptLocalIndexMap(), orgRateMap, selector.getOrgIndex());
        return result;
    }

    /** The actual amount less the entered one. */
    private static BigDecimal difference(Row row, int actualIndex, int enteredIndex) {
        Object difference = RptUtil.subtract(actualIndex < 0 ? null : row.getBigDecimal(actualIndex),
                enteredIndex < 0 ? null : row.getBigDecimal(enteredIndex));
        return difference == null ? BigDecimal.ZERO : (BigDecimal) difference;
    }
}
