package kd.fi.gl.util;

import java.util.function.Function;

import kd.bos.algo.DataType;

/**
 * One column of a data set built from objects: its name, its type and how its value is read from
 * one object.
 */
public class ColumnMeta<T> {

    private final String name;
    private final DataType dataType;
    private final Function<T, Object> valueGetter;

    public ColumnMeta(String name, DataType dataType, Function<T, Object> valueGetter) {
        this.name = name;
        this.dataType = dataType;
        this.valueGetter = valueGetter;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getValue(T item) {
        return valueGetter.apply(item);
    }
}
