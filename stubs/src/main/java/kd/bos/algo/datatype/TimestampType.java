/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the Timestamp field type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {

    private static final long serialVersionUID = 1L;

    public TimestampType() {
        this("Timestamp", java.sql.Timestamp.class);
    }

    protected TimestampType(String name, Class<?> javaType) {
        super(name, javaType);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof java.sql.Timestamp) {
            return value;
        }
        Object date = DataType.DateType.convert(value);
        return new java.sql.Timestamp(((java.util.Date) date).getTime());
    }
}
