package kd.fi.gl.report.subsidiary.v2.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * One column of a report built from row objects: its name, type and how its value is read from a
 * row; toDataSet turns row objects into a data set of such columns.
 */
public class ResultField<T> {

    private final String name;
    private final DataType dataType;
    private final Function<T, Object> extractFunction;

    public ResultField(String name, DataType dataType, Function<T, Object> extractFunction) {
        this.name = name;
        this.dataType = dataType;
        this.extractFunction = extractFunction;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** Reads the column's value from the row; the second argument holds the row's columns read so far. */
    public BiFunction<T, Object[], Object> getExtractFunction() {
        return (row, values) -> extractFunction.apply(row);
    }

    /**
     * The rows as a data set of the columns, in order; prepare runs on each row before its columns
     * are read.
     */
    public static <T> DataSet toDataSet(List<ResultField<T>> fields, Iterator<T> rows, Consumer<T> prepare, Algo algo) {
        Field[] metaFields = new Field[fields.size()];
        for (int i = 0; i < metaFields.length; i++) {
            metaFields[i] = new Field(fields.get(i).getName(), fields.get(i).getDataType());
        }
        DataSetBuilder builder = algo.createDataSetBuilder(new RowMeta(metaFields));
        while (rows.hasNext()) {
            T row = rows.next();
            prepare.accept(row);
            Object[] values = new Object[metaFields.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = fields.get(i).getExtractFunction().apply(row, values);
            }
            builder.append(values);
        }
        return builder.build();
    }
}
