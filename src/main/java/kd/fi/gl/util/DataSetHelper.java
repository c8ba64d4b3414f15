package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Helpers over the general ledger's data sets.
 */
public class DataSetHelper {

    private static final Log LOG = LogFactory.getLog(DataSetHelper.class);

    private DataSetHelper() {
    }

    /** The field names of the data set, in order. */
    public static List<String> getDataSetCols(DataSet dataSet) {
        return GLUtil.getDataSetCols(dataSet);
    }

    /** A data set without fields and rows, for a report that has nothing to show. */
    public static DataSet createEmptyDataSet() {
        return Algo.create(DataSetHelper.class.getName()).createDataSetBuilder(new RowMeta(new Field[0])).build();
    }

    /** A data set of those fields and types holding those rows (each row's values in field order). */
    public static DataSet createDatSet(Class<?> owner, List<String> fields, List<DataType> types,
            List<List<Object>> rows) {
        DataSetBuilder builder = Algo.create(owner.getName()).createDataSetBuilder(
                RowMetaFactory.createRowMeta(fields.toArray(new String[0]), types.toArray(new DataType[0])));
        for (List<Object> row : rows) {
            builder.append(row.toArray());
        }
        return builder.build();
    }

    /**
     * The field names and then every row, one line each, tab separated; reads a copy, so the data
     * set can still be read afterwards.
     */
    public static String printDataSet(DataSet dataSet) {
        StringBuilder text = new StringBuilder(String.join("\t", getDataSetCols(dataSet)));
        int count = dataSet.getRowMeta().getFieldCount();
        for (Row row : dataSet.copy()) {
            text.append('\n');
            for (int i = 0; i < count; i++) {
                text.append(i == 0 ? "" : "\t").append(row.get(i));
            }
        }
        return text.toString();
    }

    /**
     * A data set with one row per item, in order, and the given columns. Items that the predicate
     * counts stop coming in once maxRowLimit of them are in; the other items always come in.
     */
    public static <T> DataSet buildDataSet(List<T> items, List<ColumnMeta<T>> columns, int maxRowLimit,
            Predicate<T> counted) {
        String[] names = new String[columns.size()];
        DataType[] types = new DataType[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).getName();
            types[i] = columns.get(i).getDataType();
        }
        DataSetBuilder builder = Algo.create(DataSetHelper.class.getName()).createDataSetBuilder(new RowMeta(names, types));
        int count = 0;
        for (T item : items) {
            if (counted.test(item) && count++ >= maxRowLimit) {
                continue;
            }
            Object[] row = new Object[names.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = columns.get(i).getValue(item);
            }
            builder.append(row);
        }
        return builder.build();
    }

    /** The field names of the row meta, lower case, by their index. */
    public static List<String> getIndexFieldName(RowMeta rowMeta) {
        List<String> names = new ArrayList<>(rowMeta.getFieldCount());
        for (Field field : rowMeta.getFields()) {
            names.add(field.getName().toLowerCase());
        }
        return names;
    }

    /** Logs the data set under the name, as printDataSet shows it. */
    public static void logDataSet(String name, DataSet dataSet) {
        LOG.info("{}:\n{}", name, printDataSet(dataSet));
    }
}
