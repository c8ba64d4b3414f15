/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the in-memory DataSet, a list of value
 * arrays under a RowMeta. Operations are eager: each builds the rows of a new set at once. The
 * stored arrays are never changed after the set is built.
 */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.expr.Expr;
import kd.bos.algo.expr.Projection;
import kd.bos.algo.expr.Projection.Column;
import kd.bos.algo.expr.Values;

public class ArrayDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public ArrayDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** Collects rows, each converted to the field types, into a new set. */
    public static class Builder implements DataSetBuilder {

        private final RowMeta rowMeta;
        private final List<Object[]> rows = new ArrayList<>();

        public Builder(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public DataSetBuilder append(Object[] values) {
            rows.add(toRow(rowMeta, values));
            return this;
        }

        @Override
        public DataSetBuilder append(Row row) {
            return append(RowUtil.toArray(row));
        }

        @Override
        public DataSet build() {
            return new ArrayDataSet(rowMeta, new ArrayList<>(rows));
        }
    }

    /**
     * A new array of the values converted to the field types; a shorter array is filled up with
     * nulls, values beyond the fields are dropped.
     */
    public static Object[] toRow(RowMeta rowMeta, Object[] values) {
        Object[] row = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < row.length && i < values.length; i++) {
            row[i] = Projection.convert(rowMeta.getField(i), values[i]);
        }
        return row;
    }

    /** The value arrays of any data set. */
    static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof ArrayDataSet) {
            return ((ArrayDataSet) ds).rows;
        }
        List<Object[]> list = new ArrayList<>();
        ds.iterator().forEachRemaining(r -> list.add(RowUtil.toArray(r)));
        return list;
    }

    private Row row(Object[] values) {
        return new PersistedArrayRow(rowMeta, values, false);
    }

    private DataSet project(List<Column> columns) {
        Projection p = new Projection(rowMeta, columns);
        return new ArrayDataSet(p.getRowMeta(), p.apply(rows));
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet select(String... items) {
        Projection p = Projection.ofItems(rowMeta, items);
        return new ArrayDataSet(p.getRowMeta(), p.apply(rows));
    }

    @Override
    public DataSet filter(String condition) {
        Expr expr = Expr.compile(condition, rowMeta);
        List<Object[]> out = new ArrayList<>();
        Object[] prev = null;
        for (Object[] values : rows) {
            if (Values.truth(expr.evalRow(values, prev))) {
                out.add(values);
            }
            prev = values;
        }
        return new ArrayDataSet(rowMeta, out);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] values : rows) {
            if (function.test(new PersistedArrayRow(rowMeta, values, true))) {
                out.add(values);
            }
        }
        return new ArrayDataSet(rowMeta, out);
    }

    /** Adding a field under a name the set already has replaces that field in place. */
    @Override
    public DataSet addField(String expr, String alias) {
        List<Column> columns = Projection.passAll(rowMeta);
        put(columns, Column.expr(expr, alias, null), alias);
        return project(columns);
    }

    @Override
    public DataSet addNullField(String... names) {
        List<Column> columns = Projection.passAll(rowMeta);
        for (String name : names) {
            put(columns, Column.expr("null", name, null), name);
        }
        return project(columns);
    }

    private void put(List<Column> columns, Column column, String name) {
        int index = rowMeta.getFieldIndex(name, false);
        if (index >= 0) {
            columns.set(index, column);
        } else {
            columns.add(column);
        }
    }

    @Override
    public DataSet removeFields(String... names) {
        Set<Integer> removed = new HashSet<>();
        for (String name : names) {
            removed.add(rowMeta.getFieldIndex(name));
        }
        List<Column> columns = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (!removed.contains(i)) {
                columns.add(Column.pass(i));
            }
        }
        return project(columns);
    }

    @Override
    public DataSet updateField(String field, String expr) {
        return updateFields(new String[]{field}, new String[]{expr});
    }

    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        List<Column> columns = Projection.passAll(rowMeta);
        for (int i = 0; i < fields.length; i++) {
            int index = rowMeta.getFieldIndex(fields[i]);
            Field f = rowMeta.getField(index);
            DataType type = f.getDataType() instanceof NullType ? null : f.getDataType();
            columns.set(index, Column.expr(exprs[i], f.getName(), type));
        }
        return project(columns);
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSetImpl(rowMeta, rows, fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSetImpl(this, other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public JoinDataSet fullJoin(DataSet other) {
        return join(other, JoinType.FULL);
    }

    @Override
    public DataSet union(DataSet... others) {
        int n = rowMeta.getFieldCount();
        DataType[] types = rowMeta.getDataTypes();
        for (DataSet other : others) {
            RowMeta meta = other.getRowMeta();
            if (meta.getFieldCount() != n) {
                throw new AlgoException("Union needs the same number of fields: " + rowMeta + " | " + meta);
            }
            for (int i = 0; i < n; i++) {
                types[i] = Values.widen(types[i], meta.getDataType(i));
            }
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            fields[i] = new Field(rowMeta.getField(i).getName(), types[i]);
        }
        RowMeta meta = new RowMeta(fields);
        List<Object[]> out = new ArrayList<>();
        addConverted(out, meta, rows);
        for (DataSet other : others) {
            addConverted(out, meta, rowsOf(other));
        }
        return new ArrayDataSet(meta, out);
    }

    private static void addConverted(List<Object[]> out, RowMeta meta, List<Object[]> rows) {
        for (Object[] values : rows) {
            out.add(toRow(meta, values));
        }
    }

    @Override
    public DataSet orderBy(String... fields) {
        Comparator<Object[]> order = null;
        for (String spec : fields) {
            String name = spec.trim();
            boolean desc = false;
            int space = name.lastIndexOf(' ');
            if (space > 0) {
                String dir = name.substring(space + 1).toLowerCase(Locale.ROOT);
                if ("desc".equals(dir) || "asc".equals(dir)) {
                    desc = "desc".equals(dir);
                    name = name.substring(0, space).trim();
                }
            }
            int index = rowMeta.getFieldIndex(name);
            Comparator<Object[]> c = (a, b) -> Values.order(a[index], b[index]);
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (order != null) {
            out.sort(order);
        }
        return new ArrayDataSet(rowMeta, out);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] values : rows) {
            if (seen.add(key(values))) {
                out.add(values);
            }
        }
        return new ArrayDataSet(rowMeta, out);
    }

    static List<Object> key(Object[] values) {
        List<Object> key = new ArrayList<>(values.length);
        for (Object v : values) {
            key.add(Values.key(v));
        }
        return key;
    }

    @Override
    public DataSet top(int n) {
        return limit(0, n);
    }

    @Override
    public DataSet limit(int start, int length) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = (int) Math.min((long) from + Math.max(length, 0), rows.size());
        return new ArrayDataSet(rowMeta, new ArrayList<>(rows.subList(from, to)));
    }

    @Override
    public DataSet map(MapFunction function) {
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            out.add(toRow(meta, function.map(new PersistedArrayRow(rowMeta, values, true))));
        }
        return new ArrayDataSet(meta, out);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        CachedDataSet.Builder builder = Algo.create("cache").createCachedDataSetBuilder(rowMeta, hint);
        rows.forEach(builder::append);
        return builder.build();
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public int count(String field, boolean distinct) {
        int index = rowMeta.getFieldIndex(field);
        Set<Object> values = new HashSet<>();
        int count = 0;
        for (Object[] row : rows) {
            if (row[index] != null && (!distinct || values.add(Values.key(row[index])))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public DataSet copy() {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            out.add(values.clone());
        }
        return new ArrayDataSet(rowMeta, out);
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return row(it.next());
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (cursor >= rows.size()) {
            throw new NoSuchElementException();
        }
        return row(rows.get(cursor++));
    }

    /**
     * Does nothing in this stub, and the set can still be read after it; the platform's data sets
     * release their resources when closed.
     */
    @Override
    public void close() {
    }
}
