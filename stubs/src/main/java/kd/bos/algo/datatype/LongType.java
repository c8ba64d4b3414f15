/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the Long field type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long", Long.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new java.math.BigDecimal(text).longValue();
    }
}
