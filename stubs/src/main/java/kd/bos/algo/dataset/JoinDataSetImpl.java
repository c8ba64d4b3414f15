/*
 * Stand-in for the platform's data set engine (kd.bos.algo): joins two data sets on equal key
 * values (numbers equal across classes, null keys never match). INNER and LEFT keep the left
 * order with each left row's matches in right order; FULL adds the unmatched right rows after
 * that; RIGHT keeps the right order; CROSS (or no keys) pairs every left row with every right row.
 */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.expr.Projection;
import kd.bos.algo.expr.Values;

class JoinDataSetImpl implements JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] items;
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSetImpl(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    public JoinDataSet select(String... items) {
        this.items = items;
        this.leftItems = null;
        this.rightItems = null;
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        this.items = null;
        this.leftItems = leftItems == null ? new String[0] : leftItems;
        this.rightItems = rightItems == null ? new String[0] : rightItems;
        return this;
    }

    @Override
    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Object[][]> pairs = pairs(ArrayDataSet.rowsOf(left), ArrayDataSet.rowsOf(right), lm, rm);
        Object[] nullLeft = new Object[lm.getFieldCount()];
        Object[] nullRight = new Object[rm.getFieldCount()];
        List<Object[]> out = new ArrayList<>(pairs.size());
        if (items != null) {
            Field[] fields = new Field[lm.getFieldCount() + rm.getFieldCount()];
            System.arraycopy(lm.getFields(), 0, fields, 0, lm.getFieldCount());
            System.arraycopy(rm.getFields(), 0, fields, lm.getFieldCount(), rm.getFieldCount());
            List<Object[]> combined = new ArrayList<>(pairs.size());
            for (Object[][] pair : pairs) {
                Object[] row = new Object[fields.length];
                System.arraycopy(pair[0] == null ? nullLeft : pair[0], 0, row, 0, nullLeft.length);
                System.arraycopy(pair[1] == null ? nullRight : pair[1], 0, row, nullLeft.length, nullRight.length);
                combined.add(row);
            }
            Projection p = Projection.ofItems(new RowMeta(fields), items);
            return new ArrayDataSet(p.getRowMeta(), p.apply(combined));
        }
        Projection lp = leftItems == null ? Projection.all(lm) : Projection.ofItems(lm, leftItems);
        Projection rp = rightItems == null ? Projection.all(rm) : Projection.ofItems(rm, rightItems);
        int ln = lp.getRowMeta().getFieldCount();
        Field[] fields = new Field[ln + rp.getRowMeta().getFieldCount()];
        System.arraycopy(lp.getRowMeta().getFields(), 0, fields, 0, ln);
        System.arraycopy(rp.getRowMeta().getFields(), 0, fields, ln, fields.length - ln);
        for (Object[][] pair : pairs) {
            Object[] l = lp.apply(pair[0] == null ? nullLeft : pair[0], null, null);
            Object[] r = rp.apply(pair[1] == null ? nullRight : pair[1], null, null);
            Object[] row = new Object[fields.length];
            System.arraycopy(l, 0, row, 0, ln);
            System.arraycopy(r, 0, row, ln, r.length);
            out.add(row);
        }
        return new ArrayDataSet(new RowMeta(fields), out);
    }

    /** The matched (left, right) row pairs; null stands for the missing side. */
    private List<Object[][]> pairs(List<Object[]> lrows, List<Object[]> rrows, RowMeta lm, RowMeta rm) {
        List<Object[][]> pairs = new ArrayList<>();
        if (type == JoinType.CROSS || leftKeys.isEmpty()) {
            for (Object[] l : lrows) {
                for (Object[] r : rrows) {
                    pairs.add(new Object[][]{l, r});
                }
            }
            return pairs;
        }
        int[] lk = indexes(lm, leftKeys);
        int[] rk = indexes(rm, rightKeys);
        if (type == JoinType.RIGHT) {
            Map<List<Object>, List<Object[]>> byKey = index(lrows, lk);
            for (Object[] r : rrows) {
                List<Object[]> matches = byKey.getOrDefault(key(r, rk), Collections.emptyList());
                matches.forEach(l -> pairs.add(new Object[][]{l, r}));
                if (matches.isEmpty()) {
                    pairs.add(new Object[][]{null, r});
                }
            }
            return pairs;
        }
        Map<List<Object>, List<Object[]>> byKey = index(rrows, rk);
        Map<Object[], Boolean> matchedRight = new IdentityHashMap<>();
        for (Object[] l : lrows) {
            List<Object[]> matches = byKey.getOrDefault(key(l, lk), Collections.emptyList());
            for (Object[] r : matches) {
                pairs.add(new Object[][]{l, r});
                matchedRight.put(r, Boolean.TRUE);
            }
            if (matches.isEmpty() && type != JoinType.INNER) {
                pairs.add(new Object[][]{l, null});
            }
        }
        if (type == JoinType.FULL) {
            for (Object[] r : rrows) {
                if (!matchedRight.containsKey(r)) {
                    pairs.add(new Object[][]{null, r});
                }
            }
        }
        return pairs;
    }

    private static int[] indexes(RowMeta meta, List<String> names) {
        int[] indexes = new int[names.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = meta.getFieldIndex(names.get(i));
        }
        return indexes;
    }

    /** The row's key, or null when a key value is null (such rows match nothing). */
    private static List<Object> key(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int i : indexes) {
            if (row[i] == null) {
                return null;
            }
            key.add(Values.key(row[i]));
        }
        return key;
    }

    private static Map<List<Object>, List<Object[]>> index(List<Object[]> rows, int[] indexes) {
        Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
        for (Object[] row : rows) {
            List<Object> key = key(row, indexes);
            if (key != null) {
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        return byKey;
    }
}
