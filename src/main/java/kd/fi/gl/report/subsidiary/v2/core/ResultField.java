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
 * One column of a v2 report's result: its name and type and how its value is read from a result
 * row. The extract function also sees the values of the row's earlier columns.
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

    /** The value of the column for the row, given the values of the row's columns read so far. */
    public BiFunction<T, Object[], Object> getExtractFunction() {
        return (row, values) -> extractFunction.apply(row);
    }

    /** The data set of the rows, one column per field in order; beforeRow runs on each row first. */
    public static <T> DataSet toDataSet(List<? extends ResultField<T>> fields, Iterator<T> rows, Consumer<T> beforeRow,
            Algo algo) {
        Field[] metaFields = new Field[fields.size()];
        for (int i = 0; i < metaFields.length; i++) {
            metaFields[i] = new Field(fields.get(i).getName(), fields.get(i).getDataType());
        }
        DataSetBuilder builder = algo.createDataSetBuilder(new RowMeta(metaFields));
        while (rows.hasNext()) {
            T row = rows.next();
            beforeRow.accept(row);
            Object[] values = new Object[metaFields.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = fields.get(i).getExtractFunction().apply(row, values);
            }
            builder.append(values);
        }
        return builder.build();
    }
}
