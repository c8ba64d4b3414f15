/*
 * Converts profit-and-loss account balance rows into output rows of org, account, and period and
 * year local debit and credit. Each row is routed into the leaf data schema of the profit-and-loss
 * account sum schema held by the collector's parameters. Column positions are resolved once at
 * construction. The period-window rules match the budget balance function: period amounts come
 * only from rows starting within the query range, and year amounts only from the row spanning the
 * query end period in its year.
 */
package kd.fi.gl.report.govdiff.fun;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.report.govdiff.GovDiffCollector;
import kd.fi.gl.report.govdiff.GovDiffCollectorParam;
import kd.fi.gl.util.GLUtil;

public class ProfitLossBalanceFunction implements OutPutFunction {
    /**
     * Read on every row for the query start and end period ids.
     */
    private GovDiffCollectorParam collectorParam;

    private final int orgIndex;

    private final int accountIndex;

    private final int periodIndex;

    private final int endPeriodIndex;

    private final int debitLocalIndex;

    private final int creditLocalIndex;

    private final int yearDebitLocalIndex;

    private final int yearCreditLocalIndex;

    private final RowMeta outPutRowMeta;

    private final int opOrgIndex;

    private final int opAccountIndex;

    private final int opDebitLocalIndex;

    private final int opCreditLocalIndex;

    private final int opYearDebitLocalIndex;

    private final int opYearCreditLocalIndex;

    /**
     * Org is the only column whose absence output tolerates, because it alone is checked for -1
     * before use.
     */
    public ProfitLossBalanceFunction(GovDiffCollectorParam collectorParam, RowMeta inputRowMeta, RowMeta outPutRowMeta) {
        this.collectorParam = collectorParam;
        orgIndex = inputRowMeta.getFieldIndex("org", false);
        accountIndex = inputRowMeta.getFieldIndex("account", false);
        periodIndex = inputRowMeta.getFieldIndex("period", false);
        endPeriodIndex = inputRowMeta.getFieldIndex("endperiod", false);
        debitLocalIndex = inputRowMeta.getFieldIndex("debitlocal", false);
        creditLocalIndex = inputRowMeta.getFieldIndex("creditlocal", false);
        yearDebitLocalIndex = inputRowMeta.getFieldIndex("yeardebitlocal", false);
        yearCreditLocalIndex = inputRowMeta.getFieldIndex("yearcreditlocal", false);

        this.outPutRowMeta = outPutRowMeta;
        opOrgIndex = outPutRowMeta.getFieldIndex("org", false);
        opAccountIndex = outPutRowMeta.getFieldIndex("account", false);
        opDebitLocalIndex = outPutRowMeta.getFieldIndex("debitlocal", false);
        opCreditLocalIndex = outPutRowMeta.getFieldIndex("creditlocal", false);
        opYearDebitLocalIndex = outPutRowMeta.getFieldIndex("yeardebitlocal", false);
        opYearCreditLocalIndex = outPutRowMeta.getFieldIndex("yearcreditlocal", false);
    }

    @Override
    public void output(Row row, ICollector collector) {
        // Unwritten slots, such as any output column not named in the constructor, remain null.
        Object[] result = new Object[outPutRowMeta.getFieldCount()];
        // The cast fails with ClassCastException for any collector that is not a GovDiffCollector.
        // The cast is needed to reach the profit-and-loss sum schema.
        GovDiffCollector govDiffCollector = (GovDiffCollector) collector;
        SumSchema accountSumSchema = govDiffCollector.getCollectorParam().getProfitLossAcctSumSchema();

        if (orgIndex != -1) {
            result[opOrgIndex] = row.get(orgIndex);
        }

        result[opAccountIndex] = row.getLong(accountIndex);
        Long rowStartPeriodId = row.getLong(periodIndex);//这笔凭证的期间
        // The Long period ids are unboxed when compared with the long query ids, so null values
        // would throw NullPointerException.
        Long rowEndPeriodId = row.getLong(endPeriodIndex);
        long queryStartPeriodId = collectorParam.getQueryParam().getStartPeriod();
        long queryEndPeriodId = collectorParam.getQueryParam().getEndPeriod();


        // A row that starts before the query start contributes zero period amounts. With a query
        // range of 4 to 6, for example, a row starting at 4 keeps its debit and credit and one
        // starting at 3 does not.
        if (rowStartPeriodId >= queryStartPeriodId) {
            result[opDebitLocalIndex] = row.getBigDecimal(debitLocalIndex);
            result[opCreditLocalIndex] = row.getBigDecimal(creditLocalIndex);
        } else {
            result[opDebitLocalIndex] = BigDecimal.ZERO;
            result[opCreditLocalIndex] = BigDecimal.ZERO;
        }

        // year amounts only from the row covering the query end period within the query year
        if (rowEndPeriodId> queryEndPeriodId && rowStartPeriodId <= queryEndPeriodId && rowStartPeriodId > queryEndPeriodId / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L) {
            // All three tests must pass: the row ends after the query end, starts at or before it,
            // and starts above the query end rounded down to a multiple of GLUtil.YEAR_PERIOD_L.
            // For divisor d, a query end of 2*d+5 needs a row start between 2*d+1 and 2*d+5.
            result[opYearDebitLocalIndex] = row.getBigDecimal(yearDebitLocalIndex);
            result[opYearCreditLocalIndex] = row.getBigDecimal(yearCreditLocalIndex);
        } else {
            // Explicit zeros keep the year columns numeric for rows that fail the span test.
            result[opYearDebitLocalIndex] = BigDecimal.ZERO;
            result[opYearCreditLocalIndex] = BigDecimal.ZERO;
        }
        // Output is written to the sum schema's leaf data rather than through collector.collect.
        accountSumSchema.getLeafDataSchema().outPutData(result);
    }
}
