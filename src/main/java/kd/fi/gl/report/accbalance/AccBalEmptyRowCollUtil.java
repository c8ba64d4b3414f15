package kd.fi.gl.report.accbalance;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.report.common.DataSchema;

/**
 * Drops the empty rows that the account balance report gathers when it keeps every assist and
 * quantity row: rows without any amount and without vouchers.
 */
public class AccBalEmptyRowCollUtil {

    private AccBalEmptyRowCollUtil() {
    }

    /** Removes the schema's rows (not those of its chain) whose sum fields are all empty or zero. */
    public static void clearEmptyLeafRow(DataSchema schema, AccBalReportQuery reportQuery) {
        if (schema == null) {
            return;
        }
        schema.getData().entrySet().removeIf(entry -> isEmpty(entry, schema.getSumIndex()));
    }

    private static boolean isEmpty(Map.Entry<GroupKey, Object[]> entry, int[] sumIndex) {
        for (int index : sumIndex) {
            Object value = entry.getValue()[index];
            if (value instanceof BigDecimal ? ((BigDecimal) value).signum() != 0 : value instanceof Integer && (Integer) value != 0) {
                return false;
            }
        }
        return true;
    }
}
