/*
 * Stand-in for the finance base-data module (kd.fi.bd): helpers over data sets.
 */
package kd.fi.bd.util;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.logging.LogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSetHelper {

    private DataSetHelper() {
    }

    /**
     * Appends every row of the data set to the builder, first creating the builder from the data
     * set's fields when there is none yet; returns the builder.
     */
    public static DataSetBuilder appendRowsToBuilder(DataSetBuilder builder, DataSet dataSet) {
        if (builder == null) {
            builder = Algo.create(DataSetHelper.class.getName()).createDataSetBuilder(dataSet.getRowMeta());
        }
        for (Row row : dataSet) {
            builder.append(row);
        }
        return builder;
    }

    /** Whether the two data sets hold the same rows, in any order; both stay readable. */
    public static boolean compare(DataSet a, DataSet b) {
        List<String> rowsA = rows(a.copy());
        List<String> rowsB = rows(b.copy());
        rowsA.sort(null);
        rowsB.sort(null);
        return rowsA.equals(rowsB);
    }

    /** Logs every row of a copy of the data set under the title. */
    public static void logDataSet(String title, DataSet dataSet) {
        LogFactory.getLog(DataSetHelper.class).info(title + rows(dataSet.copy()));
    }

    private static List<String> rows(DataSet dataSet) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            rows.add(Arrays.toString(RowUtil.toArray(row)));
        }
        return rows;
    }
}
