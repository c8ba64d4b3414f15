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
 * Turns balance rows (gl_balance, valid from their period until their end period) into account
 * balance report rows. The row valid at the end period gives the closing balance and the
 * year-to-date amounts, the year-begin balance being the closing less the year-to-date net; the row
 * valid at the start period gives the opening balance (its own opening when it begins there, its
 * closing when it began before). The period amounts are the year-to-date amounts at the end less
 * those before the start period, so the closing row adds its year-to-date amounts and the opening
 * row takes off its own before the start. Rows of the range give their voucher count. In the period
 * view each shown period is a range of its own. Balances go to the debit column with their sign
 * and are netted by the collector.
 */
public class AccBalBalFunction implements OutPutFunction {

    private final AccBalBalSelector selector;
    private final AccBalOutPutIndex opIndex;
    private final MulOrgQPRpt qpRpt;
    private final Map<Long, RateBean> orgRateMap;
    /** The periods of the period view, read once rather than for every row. */
    private final Set<Long> periods;

    public AccBalBalFunction(AccBalBalSelector selector) {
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
        if (inRange && opIndex.getCountIndex() >= 0 && selector.getCountIndex() >= 0) {
            result[opIndex.getCountIndex()] = row.getInteger(selector.getCountIndex());
        }
        for (int i = 0; i < opIndex.getBeginDebitIndexes().length; i++) {
            if (selector.getEndIndexes()[i] < 0) {
                continue;
            }
            Object debit = null;
            Object credit = null;
            if (opening) {
                // the opening balance, and the year-to-date amounts before the start period, which
                // the period amounts leave out
                boolean startsHere = period == startPeriod;
                result[opIndex.getBeginDebitIndexes()[i]] = row.getBigDecimal(startsHere ? selector.getBeginIndexes()[i] : selector.getEndIndexes()[i]);
                debit = RptUtil.subtract(null, startsHere ? RptUtil.subtract(row.getBigDecimal(selector.getYearDebitIndexes()[i]),
                        row.getBigDecimal(selector.getDebitIndexes()[i])) : row.getBigDecimal(selector.getYearDebitIndexes()[i]));
                credit = RptUtil.subtract(null, startsHere ? RptUtil.subtract(row.getBigDecimal(selector.getYearCreditIndexes()[i]),
                        row.getBigDecimal(selector.getCreditIndexes()[i])) : row.getBigDecimal(selector.getYearCreditIndexes()[i]));
            }
            if (closing) {
                BigDecimal yearDebit = row.getBigDecimal(selector.getYearDebitIndexes()[i]);
                BigDecimal yearCredit = row.getBigDecimal(selector.getYearCreditIndexes()[i]);
                BigDecimal end = row.getBigDecimal(selector.getEndIndexes()[i]);
                result[opIndex.getEndDebitIndexes()[i]] = end;
                result[opIndex.getYearDebitIndexes()[i]] = yearDebit;
                result[opIndex.getYearCreditIndexes()[i]] = yearCredit;
                result[opIndex.getYearBDebitIndexes()[i]] = RptUtil.subtract(end, RptUtil.subtract(yearDebit, yearCredit));
                debit = RptUtil.subtract(yearDebit, RptUtil.subtract(null, debit));
                credit = RptUtil.subtract(yearCredit, RptUtil.subtract(null, credit));
            }
            result[opIndex.getDebitIndexes()[i]] = debit;
            result[opIndex.getCreditIndexes()[i]] = credit;
        }
        RptUtil.setRptAmount(row, result, opIndex.getRptLocalIndexMap(), orgRateMap, selector.getOrgIndex());
        return result;
    }
}
