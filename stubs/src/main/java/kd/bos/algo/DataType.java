/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the type of a data set field.
 * Each type converts a value to its Java class and orders two values of that class.
 */
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

public abstract class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new StringType();
    public static final DataType LongType = new LongType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType BooleanType = new BooleanType();
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new TimestampType();
    /** The type of a column that holds only nulls (a null literal, addNullField). */
    public static final DataType NullType = new NullType();

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** Converts a value to this type's Java class; null stays null. */
    public abstract Object convert(Object value);

    /** The type whose Java class holds the value, String for an unknown class. */
    public static DataType of(Object value) {
        if (value instanceof Long) {
            return LongType;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        } else if (value instanceof java.math.BigDecimal || value instanceof Double || value instanceof Float
                || value instanceof java.math.BigInteger) {
            return BigDecimalType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        } else if (value instanceof java.sql.Timestamp) {
            return TimestampType;
        } else if (value instanceof java.util.Date) {
            return DateType;
        }
        return StringType;
    }

    @Override
    public String toString() {
        return name;
    }
}
