package kd.fi.gl.report.fiilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * Keeps or drops whole groups of report rows. Rows belong to one group when they agree on the
 * group fields, wherever they stand in the data set. Each filter function names the rows that
 * characterise a group (for example its period-total rows) and says whether such a row asks for
 * the group to stay; a group stays when, for every function, at least one of its characteristic
 * rows asks for it. The rows that stay keep their order.
 */
public class ReportGroupFilter {

    private final List<String> groupFields;
    private final List<IGroupFilterFunction> functions = new ArrayList<>();

    public ReportGroupFilter(List<String> groupFields) {
        this.groupFields = new ArrayList<>(groupFields);
    }

    public void addFilterFunction(IGroupFilterFunction function) {
        functions.add(function);
    }

    public DataSet doFilter(DataSet ds) {
        RowMeta rowMeta = ds.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        List<List<Object>> keys = new ArrayList<>();
        Map<List<Object>, boolean[]> passed = new HashMap<>();
        for (Row row : ds) {
            Object[] values = RowUtil.toArray(row);
            List<Object> key = new ArrayList<>(groupFields.size());
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            boolean[] groupPassed = passed.computeIfAbsent(key, k -> new boolean[functions.size()]);
            for (int f = 0; f < functions.size(); f++) {
                IGroupFilterFunction function = functions.get(f);
                if (!groupPassed[f] && function.isCharacteristicRow(row) && function.needRemain(row)) {
                    groupPassed[f] = true;
                }
            }
            rows.add(values);
            keys.add(key);
        }
        List<Object[]> kept = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            boolean keep = true;
            for (boolean p : passed.get(keys.get(i))) {
                keep = keep && p;
            }
            if (keep) {
                kept.add(rows.get(i));
            }
        }
        return Algo.create(getClass().getName()).createDataSet(kept.iterator(), rowMeta);
    }

    /** Decides, from the characteristic rows of a group, whether the group stays. */
    public interface IGroupFilterFunction {

        /** Whether this characteristic row asks for its group to stay. */
        boolean needRemain(Row row);

        /** Whether the row is one that decides about its group. */
        boolean isCharacteristicRow(Row row);
    }
}
