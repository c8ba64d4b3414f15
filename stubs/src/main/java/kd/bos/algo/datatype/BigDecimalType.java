/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the BigDecimal field type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    private static final long serialVersionUID = 1L;

    public BigDecimalType() {
        super("BigDecimal", java.math.BigDecimal.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof java.math.BigDecimal) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return java.math.BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new java.math.BigDecimal(text);
    }
}
