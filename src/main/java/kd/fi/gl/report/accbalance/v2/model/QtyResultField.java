/*
 * Quantity column for BalanceRow. Rows whose shouldShowQty is false always output zero. Otherwise,
 * BigDecimal values on rows of any type other than DEFAULT are rounded HALF_UP to the context's
 * single measure unit precision.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.subsidiary.v2.core.ResultField;

public class QtyResultField extends ResultField<BalanceRow> {
  public QtyResultField(String name, DataType dataType, Function<BalanceRow, Object> extractFunction) {
    super(name, dataType, extractFunction);
  }

  @Override
  public BiFunction<BalanceRow, Object[], Object> getExtractFunction() {
    return (row, resArr) -> {
      if (row.isShouldShowQty()) {
        Object value = super.getExtractFunction().apply(row, resArr);
        // DEFAULT rows and values that are not BigDecimal are returned as extracted.
        if (value instanceof BigDecimal && row.getRowType() != RowType.DEFAULT) {
          int precision = getPrecision();
          // A precision of -1 when no context is set skips rounding. Precision 2 turns 12.345 into
          // 12.35.
          if (precision >= 0) {
            return ((BigDecimal) value).setScale(precision, RoundingMode.HALF_UP);
          }
        }
        return value;
      }
      return BigDecimal.ZERO;
    };
  }

  private int getPrecision() {
    AccBalQueryContext context = AccBalQueryContext.getCurrent();
    // Falls back to -1 when no context is bound to the current call.
    return context != null ? context.getSingleMeasureUnitPrecision() : -1;
  }
}
