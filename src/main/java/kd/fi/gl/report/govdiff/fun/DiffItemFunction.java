/*
 * Turns each difference item row into an output row of org id, difference item id, period amount
 * and year amount and passes it to the collector. Column indexes are resolved once in the
 * constructor. output drops rows whose difference item is 0, then fills the amounts using the same
 * period-window tests as the balance functions, with zero as the default for both amounts.
 */
package kd.fi.gl.report.govdiff.fun;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.govdiff.GovDiffCollectorParam;
import kd.fi.gl.util.GLUtil;

public class DiffItemFunction implements OutPutFunction {
    /**
     * Source of the query start and end period ids that each row is tested against.
     */
    private GovDiffCollectorParam collectorParam;

    private final int orgIndex;

    private final int diffItemIndex;

    private final int amountIndex;

    private final int yearAmountIndex;

    private final int periodIndex;

    private final int endPeriodIndex;

    private final RowMeta outPutRowMeta;

    private final int opOrgIndex;

    private final int opDiffItemIndex;

    private final int opAmountIndex;

    private final int opYearAmountIndex;

    /**
     * Only org is treated as optional, so diffitem, amount, yearamount, period and endperiod must
     * be present in the input meta.
     */
    public DiffItemFunction(GovDiffCollectorParam collectorParam, RowMeta inputRowMeta, RowMeta outPutRowMeta) {
        this.collectorParam = collectorParam;
        orgIndex = inputRowMeta.getFieldIndex("org", false);
        diffItemIndex = inputRowMeta.getFieldIndex("diffitem", false);
        amountIndex = inputRowMeta.getFieldIndex("amount", false);
        yearAmountIndex = inputRowMeta.getFieldIndex("yearamount", false);
        periodIndex = inputRowMeta.getFieldIndex("period", false);
        endPeriodIndex = inputRowMeta.getFieldIndex("endperiod", false);

        this.outPutRowMeta = outPutRowMeta;
        // The output columns are named orgid and diffitemid, unlike the input names org and
        // diffitem.
        opOrgIndex = outPutRowMeta.getFieldIndex("orgid", false);
        opDiffItemIndex = outPutRowMeta.getFieldIndex("diffitemid", false);
        opAmountIndex = outPutRowMeta.getFieldIndex("amount", false);
        opYearAmountIndex = outPutRowMeta.getFieldIndex("yearamount", false);
    }


    @Override
    public void output(Row row, ICollector collector) {
        if (row.getLong(diffItemIndex) == 0) { // 0未定义的差异项目在此处没有意义
            // Returning before the array is built means a zero-id row produces no output row at
            // all.
            return;
        }

        Object[] result = new Object[outPutRowMeta.getFieldCount()];
        if (orgIndex != -1) {
            result[opOrgIndex] = row.get(orgIndex);
        }
        result[opDiffItemIndex] = row.get(diffItemIndex);

        // Both defaults are set first, and each is overwritten only when its condition below
        // holds.
        result[opAmountIndex] = BigDecimal.ZERO;
        result[opYearAmountIndex] = BigDecimal.ZERO;

        Long rowStartPeriodId = row.getLong(periodIndex);//这笔凭证的期间

        // Both period values are unboxed in the comparisons below, so they must be non-null.
        Long rowEndPeriodId = row.getLong(endPeriodIndex);
        long queryStartPeriodId = collectorParam.getQueryParam().getStartPeriod();
        long queryEndPeriodId = collectorParam.getQueryParam().getEndPeriod();


        if (rowStartPeriodId >= queryStartPeriodId) {
            // The amount is copied as the raw row object, with no conversion to BigDecimal.
            result[opAmountIndex] = row.get(amountIndex);
        }
        // year amount only from the row covering the query end period within the query year
        if (rowEndPeriodId> queryEndPeriodId && rowStartPeriodId <= queryEndPeriodId && rowStartPeriodId > queryEndPeriodId / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L) {
            // This is reached only when the row's span contains the query end period and its start
            // lies above the query end rounded down to a multiple of GLUtil.YEAR_PERIOD_L.
            result[opYearAmountIndex] = row.get(yearAmountIndex);
        }

        // Unlike the balance functions, output goes straight to the passed collector, whatever its
        // concrete type.
        collector.collect(result);
    }

}
