/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the String field type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    private static final long serialVersionUID = 1L;

    public StringType() {
        super("String", String.class);
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value instanceof Character ? String.valueOf(value) : value.toString();
    }
}
