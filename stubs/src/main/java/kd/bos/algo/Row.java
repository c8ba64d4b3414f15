/*
 * Stand-in for the platform's data set engine (kd.bos.algo): one row of a data set, read by
 * position or by field name; typed getters convert the stored value to the asked type.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    RowMeta getRowMeta();

    default String getString(int index) {
        return (String) DataType.StringType.convert(get(index));
    }

    default String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    default Long getLong(int index) {
        return (Long) DataType.LongType.convert(get(index));
    }

    default Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    default Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(get(index));
    }

    default Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convert(get(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(index));
    }

    default BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(field));
    }

    default Boolean getBoolean(int index) {
        return (Boolean) DataType.BooleanType.convert(get(index));
    }

    default Boolean getBoolean(String field) {
        return (Boolean) DataType.BooleanType.convert(get(field));
    }

    default Date getDate(int index) {
        return (Date) DataType.DateType.convert(get(index));
    }

    default Date getDate(String field) {
        return (Date) DataType.DateType.convert(get(field));
    }
}
