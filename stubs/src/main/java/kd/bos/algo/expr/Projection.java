/*
 * Stand-in for the platform's data set engine (kd.bos.algo): a compiled select list. Each result
 * column is an input field passed through or an expression; columns are computed left to right and
 * each result row is complete before the next starts, so PreRowValue sees the previous result row.
 * Values are converted to the column's type.
 */
package kd.bos.algo.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class Projection {

    /** One result column: an input field by position, or an expression text. */
    public static final class Column {
        final int passIndex;
        final String text;
        final String name;
        final DataType forcedType;

        private Column(int passIndex, String text, String name, DataType forcedType) {
            this.passIndex = passIndex;
            this.text = text;
            this.name = name;
            this.forcedType = forcedType;
        }

        /** The input field at that position, under its own name. */
        public static Column pass(int index) {
            return new Column(index, null, null, null);
        }

        /**
         * An expression; with a null name the column takes the item's alias, else the field name for
         * a plain field, else the text. A non-null type overrides the inferred one.
         */
        public static Column expr(String text, String name, DataType type) {
            return new Column(-1, text, name, type);
        }
    }

    private final RowMeta rowMeta;
    private final Column[] columns;
    private final Expr[] exprs;

    public Projection(RowMeta in, List<Column> columnList) {
        int n = columnList.size();
        columns = columnList.toArray(new Column[0]);
        exprs = new Expr[n];
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            Column c = columns[i];
            if (c.passIndex >= 0) {
                names[i] = in.getField(c.passIndex).getName();
                continue;
            }
            ExprParser.Item item = new ExprParser(c.text).parseItem();
            exprs[i] = item.expr;
            if (c.name != null) {
                names[i] = c.name;
            } else if (item.alias != null) {
                names[i] = item.alias;
            } else if (item.expr instanceof Expr.Ref) {
                names[i] = in.getField(in.getFieldIndex(((Expr.Ref) item.expr).name)).getName();
            } else {
                names[i] = c.text.trim();
            }
        }
        Expr.Scope scope = new Expr.Scope(in, names);
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            scope.current = i;
            DataType type = columns[i].passIndex >= 0 ? in.getDataType(columns[i].passIndex) : exprs[i].resolve(scope);
            if (columns[i].forcedType != null) {
                type = columns[i].forcedType;
            }
            scope.outTypes[i] = type;
            fields[i] = new Field(names[i], type);
        }
        rowMeta = new RowMeta(fields);
    }

    /** A projection of expression items (each may hold several comma-separated items). */
    public static Projection ofItems(RowMeta in, String[] items) {
        List<Column> columns = new ArrayList<>();
        if (items != null) {
            for (String item : items) {
                for (String part : ExprParser.splitTopLevel(item)) {
                    columns.add(Column.expr(part, null, null));
                }
            }
        }
        return new Projection(in, columns);
    }

    /** A projection passing every input field through. */
    public static Projection all(RowMeta in) {
        return new Projection(in, passAll(in));
    }

    /** Columns passing every input field through, in order; the list may be changed. */
    public static List<Column> passAll(RowMeta in) {
        List<Column> columns = new ArrayList<>();
        for (int i = 0; i < in.getFieldCount(); i++) {
            columns.add(Column.pass(i));
        }
        return columns;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The result rows for the input rows, in order. */
    public List<Object[]> apply(List<Object[]> rows) {
        List<Object[]> out = new ArrayList<>(rows.size());
        Object[] prevIn = null;
        Object[] prevOut = null;
        for (Object[] row : rows) {
            prevOut = apply(row, prevIn, prevOut);
            out.add(prevOut);
            prevIn = row;
        }
        return out;
    }

    /** One result row from an input row, given the previous input and result rows (null first). */
    public Object[] apply(Object[] in, Object[] prevIn, Object[] prevOut) {
        Expr.Ctx ctx = new Expr.Ctx();
        ctx.in = in;
        ctx.prevIn = prevIn;
        ctx.prevOut = prevOut;
        Object[] out = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object v = columns[i].passIndex >= 0 ? in[columns[i].passIndex] : exprs[i].eval(ctx);
            out[i] = convert(rowMeta.getField(i), v);
        }
        return out;
    }

    /** The value converted to the field's type. */
    public static Object convert(Field field, Object value) {
        if (value == null) {
            return null;
        }
        try {
            return field.getDataType().convert(value);
        } catch (RuntimeException e) {
            throw new AlgoException("Value " + value + " does not fit field " + field, e);
        }
    }
}
