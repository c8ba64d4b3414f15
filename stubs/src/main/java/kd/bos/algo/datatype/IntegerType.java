/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the Integer field type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {

    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("Integer", Integer.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new java.math.BigDecimal(text).intValue();
    }
}
