/*
 * Transforms exported account-balance rows batch by batch. Rows whose rowtype is not TOTAL pass
 * through, and their measure units are recorded. Every total row is removed and folded into one
 * running total: the first total row seeds it, and later ones add only their BigDecimal columns.
 * On the last batch the running total is adjusted for the price and quantity settings in the
 * chain's qParam context, then appended as a single row built against the chain's rowMeta. State
 * lasts across batches, so reset must run before the transformer is reused.
 */
package kd.fi.gl.report.accbalance.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.report.export.processor.AbstractBatchTransformer;
import kd.fi.gl.util.MeasureUnitPrecisionHelper;

public class AccBalRowTransformer extends AbstractBatchTransformer<Row, Row> {

    public AccBalRowTransformer(int batchSize) {
        super(batchSize);
    }

    /**
     * Running total, one value per rowMeta column; it stays null until the first total row, and
     * non-BigDecimal columns keep that first row's values.
     */
    Object[] totalRowValues = null;

    /**
     * Distinct measure unit values from non-total rows; decides whether quantity totals are
     * rounded, zeroed or left alone.
     */
    private final Set<Object> allMeasureUnits = new HashSet<>();

    @Override
    public void reset() {
        super.reset();

        totalRowValues = null;
        allMeasureUnits.clear();
    }

    protected List<Row> process(List<Row> batchEntries) {
        for (Row row : batchEntries) {
            if (!Objects.equals(row.getString("rowtype"), RowType.TOTAL.name())) {
                collectMeasureUnit(row);

                continue;
            }

            RowMeta rowMeta = (RowMeta) this.getOwnedChain().getContextProp("rowMeta");

            if (Objects.isNull(totalRowValues)) {
                totalRowValues = new Object[rowMeta.getFieldCount()];

                //存储第一个合计行所有列的值
                for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                    totalRowValues[i] = row.get(i);
                }

            } else {
                //至少处理过一个合计行
                for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                    if (row.get(i) instanceof BigDecimal) {
                        BigDecimal totalValue = (BigDecimal) totalRowValues[i];
                        // Example: total rows of 100 and 50 in different batches leave 150 in that
                        // column.
                        totalRowValues[i] = totalValue.add(row.getBigDecimal(i));
                    }
                }
            }
        }

        // 移除所有合计行，后面会统一重新计算合计值并插入到最后一行
        batchEntries.removeIf(x -> Objects.equals(x.getString("rowtype"), RowType.TOTAL.name()));

        if (isLastBatchFlag() && totalRowValues != null) {
            RowMeta rowMeta = (RowMeta) this.getOwnedChain().getContextProp("rowMeta");

            postProcessExportTotalQtyFields(rowMeta);

            DataSet totalDataSet = Algo.create(this.getClass().getName())
                    .createDataSet(Collections.singletonList(totalRowValues).iterator(), rowMeta);
            batchEntries.add(totalDataSet.next());
        }

        return batchEntries;
    }


    /**
     * 导出时收集所有行的计量单位
     *
     * @param row .
     */
    private void collectMeasureUnit(final Row row) {
        try {
            Object mu = row.get("measureunit");
            // A value of 0L counts as no measure unit; any exception while reading the column is
            // swallowed, so such a row is simply not counted.
            if (mu != null && !mu.equals(0L)) {
                allMeasureUnits.add(mu);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 后处理导出合计行数量与单价字段
     *
     * @param rowMeta .
     */
    private void postProcessExportTotalQtyFields(RowMeta rowMeta) {
        if (totalRowValues == null) return;

        MulOrgQPRpt qpRpt = (MulOrgQPRpt) this.getOwnedChain().getContextProp("qParam");

        //显示数量与单价时，合计行单价置零
        if (qpRpt != null && qpRpt.isShowQty() && qpRpt.isShowPrice()) {
            String[] fieldNames = rowMeta.getFieldNames();
            for (int i = 0; i < fieldNames.length; i++) {
                if (fieldNames[i].contains("price") && totalRowValues[i] instanceof BigDecimal) {
                    totalRowValues[i] = BigDecimal.ZERO;
                }
            }
        }

        // With exactly one unit and quantities shown, qty totals are rounded HALF_UP to that
        // unit's precision, e.g. 12.3456 at precision 2 becomes 12.35; a negative precision leaves
        // them as summed.
        if (allMeasureUnits.size() == 1 && (qpRpt != null && qpRpt.isShowQty())) {
            int precision = MeasureUnitPrecisionHelper.getMeasureUnitPrecision(allMeasureUnits.iterator().next());
            if (precision >= 0) {
                //合计行数量字段精度
                String[] fieldNames = rowMeta.getFieldNames();
                for (int i = 0; i < fieldNames.length; i++) {
                    if (fieldNames[i].contains("qty") && totalRowValues[i] instanceof BigDecimal) {
                        totalRowValues[i] = ((BigDecimal) totalRowValues[i]).setScale(precision,
                                RoundingMode.HALF_UP);
                    }
                }
            }

            // Returning here keeps the single-unit case out of the multi-unit zeroing below.
            return;
        }

        // No measure unit, or one unit with quantities hidden, needs no further change.
        if (allMeasureUnits.size() <= 1) return;

        // 多计量单位时，显示数量但不显示合计数量，合计行数量置零
        if (qpRpt != null && qpRpt.isShowQty() && !qpRpt.isShowSumQty()) {
            String[] fieldNames = rowMeta.getFieldNames();
            for (int i = 0; i < fieldNames.length; i++) {
                if (fieldNames[i].contains("qty") && totalRowValues[i] instanceof BigDecimal) {
                    totalRowValues[i] = BigDecimal.ZERO;
                }
            }

            return;
        }

        // 多计量单位且显示合计数量时，不做处理
    }

}
