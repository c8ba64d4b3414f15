package kd.fi.gl.report.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.GroupKey;

/**
 * One level of summing of a report's output rows: rows are grouped by the group fields and their
 * sum fields added up; the other fields of a stored row are left empty. A schema may have a parent
 * schema, a coarser level that the collectors write the same rows to. The key of a group starts
 * with the schema's depth in its chain (0 for the first schema) followed by the group values, so the
 * collectors can order the rows of a merged chain level by level. Writing is safe from several
 * threads.
 */
public class DataSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] groupIndex;
    private final int[] sumIndex;
    private final Map<GroupKey, Object[]> data = new ConcurrentHashMap<>();
    private DataSchema parent;
    private int depth;

    public DataSchema(int[] groupIndex, int[] sumIndex) {
        this.groupIndex = groupIndex;
        this.sumIndex = sumIndex;
    }

    /**
     * A schema grouping by and summing the named fields of the row meta; names the row meta does
     * not hold (the org of a report without its org column, say) are left out.
     */
    public static DataSchema getDataSchema(String[] groupBy, String[] sumBy, RowMeta rowMeta) {
        return new DataSchema(indexes(groupBy, rowMeta), indexes(sumBy, rowMeta));
    }

    private static int[] indexes(String[] fields, RowMeta rowMeta) {
        return Arrays.stream(fields).mapToInt(field -> rowMeta.getFieldIndex(field, false)).filter(index -> index >= 0)
                .toArray();
    }

    public int[] getGroupIndex() {
        return groupIndex;
    }

    public int[] getSumIndex() {
        return sumIndex;
    }

    public Map<GroupKey, Object[]> getData() {
        return data;
    }

    public DataSchema getParent() {
        return parent;
    }

    /** Appends the schema at the end of this schema's chain; null is ignored. */
    public void setParent(DataSchema schema) {
        if (schema == null) {
            return;
        }
        if (parent == null) {
            parent = schema;
            schema.depth = depth + 1;
        } else {
            parent.setParent(schema);
        }
    }

    /** Adds the row to its group and returns the group's row. */
    public Object[] outPutData(Object[] value) {
        Object[] ids = new Object[groupIndex.length + 1];
        ids[0] = depth;
        for (int i = 0; i < groupIndex.length; i++) {
            ids[i + 1] = value[groupIndex[i]];
        }
        return data.compute(new GroupKey(ids), (key, old) -> old == null ? copy(value) : sum(old, value));
    }

    /**
     * Adds the row to its group when the filter is not to be checked or lets the row in; returns
     * the group's row, or null when the row was left out.
     */
    public Object[] outPutData(Object[] value, Predicate<Object[]> filter, boolean checkFilter) {
        if (checkFilter && !filter.test(value)) {
            return null;
        }
        return outPutData(value);
    }

    /** Adds the sum fields of the second row to the first and returns the first. */
    public Object[] sum(Object[] target, Object[] source) {
        for (int index : sumIndex) {
            target[index] = add(target[index], source[index]);
        }
        return target;
    }

    private Object[] copy(Object[] value) {
        Object[] row = new Object[value.length];
        for (int index : groupIndex) {
            row[index] = value[index];
        }
        for (int index : sumIndex) {
            row[index] = value[index];
        }
        return row;
    }

    private static Object add(Object a, Object b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        if (a instanceof Integer && b instanceof Integer) {
            return (Integer) a + (Integer) b;
        }
        return toDecimal(a).add(toDecimal(b));
    }

    private static BigDecimal toDecimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
