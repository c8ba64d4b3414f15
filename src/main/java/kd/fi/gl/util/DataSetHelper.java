package kd.fi.gl.util;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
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

    /** Writes the title and the data set's rows (printDataSet) to the log. */
    public static void logDataSet(String title, DataSet dataSet) {
        LOG.info("{}\n{}", title, printDataSet(dataSet));
    }
}
