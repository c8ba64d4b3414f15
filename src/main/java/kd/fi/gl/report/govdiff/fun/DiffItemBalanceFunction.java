/*
 * Maps each profit-and-loss account balance row into an output row of org, account, period debit
 * and credit, and year debit and credit, and hands it to the leaf data schema of the collector's
 * budget account sum schema. The constructor resolves every input and output column index once, so
 * output only reads and writes by position for each row. Period amounts are kept only for rows
 * that start inside the query range. Year amounts are kept only for the row whose period span
 * covers the query end period.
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

public class DiffItemBalanceFunction implements OutPutFunction {
    /**
     * Supplies the query start and end period ids that every row's period span is compared
     * against.
     */
    private GovDiffCollectorParam collectorParam;

    private final int orgIndex;

    private final int accountIndex;

    private final int accountTypeIndex;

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
     * getFieldIndex is called with false, and output checks only org for -1, so every other named
     * column must exist in both metas.
     */
    public DiffItemBalanceFunction(GovDiffCollectorParam collectorParam, RowMeta inputRowMeta, RowMeta outPutRowMeta) {
        this.collectorParam = collectorParam;
        orgIndex = inputRowMeta.getFieldIndex("org", false);
        accountIndex = inputRowMeta.getFieldIndex("account", false);
        accountTypeIndex = inputRowMeta.getFieldIndex("accounttype", false);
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
        // A fresh array is sized to the output meta for each row, and any slot not written below
        // stays null.
        Object[] result = new Object[outPutRowMeta.getFieldCount()];
        // The collector must be a GovDiffCollector or this cast throws ClassCastException; it is
        // used only to reach the budget account sum schema.
        GovDiffCollector govDiffCollector = (GovDiffCollector) collector;
        SumSchema accountSumSchema = govDiffCollector.getCollectorParam().getBudgetAcctSumSchema();


        if (orgIndex != -1) {
            result[opOrgIndex] = row.get(orgIndex);
        }

        result[opAccountIndex] = row.getLong(accountIndex);

        // period and endperiod must be non-null, because these Long values are unboxed in the
        // comparisons below.
        Long rowStartPeriodId = row.getLong(periodIndex);//account period

        Long rowEndPeriodId = row.getLong(endPeriodIndex);//account endperiod
        long queryStartPeriodId = collectorParam.getQueryParam().getStartPeriod();
        long queryEndPeriodId = collectorParam.getQueryParam().getEndPeriod();

        // Only rows starting at or after the query start keep their period debit and credit. For
        // example, with a query start of 3, a row starting at 3 or 5 keeps its amounts and a row
        // starting at 2 gets zeros.
        if (rowStartPeriodId >= queryStartPeriodId) {
            result[opDebitLocalIndex] = row.getBigDecimal(debitLocalIndex);
            result[opCreditLocalIndex] = row.getBigDecimal(creditLocalIndex);
        } else {
            result[opDebitLocalIndex] = BigDecimal.ZERO;
            result[opCreditLocalIndex] = BigDecimal.ZERO;
        }

        // year amounts only from the row covering the query end period within the query year
        if (rowEndPeriodId> queryEndPeriodId && rowStartPeriodId <= queryEndPeriodId && rowStartPeriodId > queryEndPeriodId / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L ) {
            // The last term rounds queryEndPeriodId down to a multiple of GLUtil.YEAR_PERIOD_L by
            // integer division, so with divisor d an end id of 7*d+3 gives 7*d. A row must start
            // above that, at or before the query end, and end strictly after it, so a row ending
            // exactly at the query end gets zeros.
            result[opYearDebitLocalIndex] = row.getBigDecimal(yearDebitLocalIndex);
            result[opYearCreditLocalIndex] = row.getBigDecimal(yearCreditLocalIndex);
        } else {
            // Zero rather than null, so all four amount slots of every output row are filled.
            result[opYearDebitLocalIndex] = BigDecimal.ZERO;
            result[opYearCreditLocalIndex] = BigDecimal.ZERO;
        }
        // Results go into the leaf data schema, and collector.collect is never called by this
        // method.
        accountSumSchema.getLeafDataSchema().outPutData(result);
    }
}
