/*
 * Stand-in for the finance base-data module (kd.fi.bd): helpers over data sets.
 */
package kd.fi.bd.util;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;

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
        int count = dataSet.getRowMeta().getFieldCount();
        for (Row row : dataSet) {
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            builder.append(values);
        }
        return builder;
    }
}
