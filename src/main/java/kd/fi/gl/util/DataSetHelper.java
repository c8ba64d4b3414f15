package kd.fi.gl.util;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;

/**
 * Helpers over the general ledger's data sets.
 */
public class DataSetHelper {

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
}
