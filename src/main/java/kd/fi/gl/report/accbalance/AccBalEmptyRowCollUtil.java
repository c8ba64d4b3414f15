package kd.fi.gl.report.accbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.model.BalDetailGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.common.DataSchema;

/**
 * Drops the empty rows of the account balance report: in the first path, when it keeps every
 * assist and quantity row, the rows without any amount and without vouchers; in the batch path
 * (v2), the only assist row of an account row that has no assist values (the account row shows it
 * already).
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

    /**
     * The assist rows of the account row's group; none when the only one has no assist values. The
     * rows are read either way.
     */
    public static Iterator<BalanceRow> tryFilterSingleEmptyDetailGrpRow(BalSumGroup group, Iterator<BalanceRow> rows,
            AccBalQueryContext context) {
        List<BalanceRow> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        if (list.size() == 1 && BalDetailGroup.EMPTY.equals(list.get(0).getBalDetailGroup())) {
            list.clear();
        }
        return list.iterator();
    }
}
