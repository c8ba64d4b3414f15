package kd.fi.gl.business.service.rpt;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Reads account query results for the reports.
 */
public class ReportAccountServiceImpl {

    private ReportAccountServiceImpl() {
    }

    /** The values of that long field of every row; the data set is read to its end and closed. */
    public static Set<Long> getLongs(DataSet dataSet, String field) {
        Set<Long> values = new LinkedHashSet<>();
        try (DataSet rows = dataSet) {
            rows.forEach(row -> values.add(row.getLong(field)));
        }
        return values;
    }
}
