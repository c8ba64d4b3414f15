/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the Boolean field type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {

    private static final long serialVersionUID = 1L;

    public BooleanType() {
        super("Boolean", Boolean.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
