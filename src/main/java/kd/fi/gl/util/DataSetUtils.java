package kd.fi.gl.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Field lists of the general ledger's data sets.
 */
public class DataSetUtils {

    private DataSetUtils() {
    }

    /** The field names, in order, in a list the caller may change. */
    public static List<String> getFields(DataSet dataSet) {
        return GLUtil.getDataSetCols(dataSet);
    }

    /** The field names, in order. */
    public static Set<String> getFieldNamesSet(DataSet dataSet) {
        return new LinkedHashSet<>(GLUtil.getDataSetCols(dataSet));
    }
}
