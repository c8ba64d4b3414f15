/*
 * Stand-in for the platform's data set engine (kd.bos.algo): groups the rows of an ArrayDataSet
 * by the values of the group fields (numbers equal across classes) and aggregates each group.
 */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.expr.Expr;
import kd.bos.algo.expr.Projection;
import kd.bos.algo.expr.Values;

class GroupbyDataSetImpl implements GroupbyDataSet {

    private enum Kind { SUM, MIN, MAXP }

    private static final class Agg {
        final Kind kind;
        final Expr value;
        final Expr order;
        final Field field;

        Agg(Kind kind, Expr value, Expr order, Field field) {
            this.kind = kind;
            this.value = value;
            this.order = order;
            this.field = field;
        }
    }

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final int[] keys;
    private final List<Agg> aggs = new ArrayList<>();

    GroupbyDataSetImpl(RowMeta rowMeta, List<Object[]> rows, String[] keyFields) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.keys = new int[keyFields.length];
        for (int i = 0; i < keyFields.length; i++) {
            keys[i] = rowMeta.getFieldIndex(keyFields[i]);
        }
    }

    /** The output name of an aggregate without alias: the field's own name for a plain field. */
    private String nameOf(String expr) {
        int index = rowMeta.getFieldIndex(expr.trim(), false);
        return index >= 0 ? rowMeta.getField(index).getName() : expr.trim();
    }

    private GroupbyDataSet add(Kind kind, String expr, String alias) {
        Expr value = Expr.compile(expr, rowMeta);
        DataType type = value.getType();
        if (kind == Kind.SUM && !(type instanceof IntegerType || type instanceof LongType || type instanceof BigDecimalType)) {
            type = DataType.BigDecimalType;
        }
        aggs.add(new Agg(kind, value, null, new Field(alias, type)));
        return this;
    }

    @Override
    public GroupbyDataSet sum(String field) {
        return add(Kind.SUM, field, nameOf(field));
    }

    @Override
    public GroupbyDataSet sum(String expr, String alias) {
        return add(Kind.SUM, expr, alias);
    }

    @Override
    public GroupbyDataSet min(String field) {
        return add(Kind.MIN, field, nameOf(field));
    }

    @Override
    public GroupbyDataSet maxP(String maxField, String valueField) {
        Expr value = Expr.compile(valueField, rowMeta);
        aggs.add(new Agg(Kind.MAXP, value, Expr.compile(maxField, rowMeta), new Field(nameOf(valueField), value.getType())));
        return this;
    }

    /** The groups in order of first appearance. */
    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(keys.length);
            for (int k : keys) {
                key.add(Values.key(row[k]));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunction function) {
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            List<Row> groupRows = new ArrayList<>(group.size());
            group.forEach(values -> groupRows.add(new PersistedArrayRow(rowMeta, values, true)));
            function.reduce(groupRows.iterator()).forEachRemaining(values -> out.add(ArrayDataSet.toRow(meta, values)));
        }
        return new ArrayDataSet(meta, out);
    }

    @Override
    public DataSet finish() {
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = rowMeta.getField(keys[i]);
        }
        for (int i = 0; i < aggs.size(); i++) {
            fields[keys.length + i] = aggs.get(i).field;
        }
        RowMeta meta = new RowMeta(fields);
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] result = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                result[i] = group.get(0)[keys[i]];
            }
            for (int i = 0; i < aggs.size(); i++) {
                Agg agg = aggs.get(i);
                result[keys.length + i] = Projection.convert(agg.field, aggregate(agg, group));
            }
            out.add(result);
        }
        return new ArrayDataSet(meta, out);
    }

    private static Object aggregate(Agg agg, List<Object[]> group) {
        Object result = null;
        Object best = null;
        Object[] prev = null;
        for (Object[] row : group) {
            Object v = agg.value.evalRow(row, prev);
            if (agg.kind == Kind.MAXP) {
                Object o = agg.order.evalRow(row, prev);
                if (o != null && (best == null || Values.compare(o, best) > 0)) {
                    best = o;
                    result = v;
                }
            } else if (v != null) {
                if (agg.kind == Kind.SUM) {
                    v = Projection.convert(agg.field, v);
                }
                if (result == null) {
                    result = v;
                } else if (agg.kind == Kind.SUM) {
                    result = Values.arith('+', result, v);
                } else if (Values.compare(v, result) < 0) {
                    result = v;
                }
            }
            prev = row;
        }
        return result;
    }
}
