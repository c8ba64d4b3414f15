/*
 * Stand-in for the platform's data set engine (kd.bos.algo): a parsed expression of the platform's
 * expression language, bound to the fields of a RowMeta. The node classes below are built by
 * ExprParser; bind resolves field names and works out the result type, eval computes the value
 * for one row.
 */
package kd.bos.algo.expr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public abstract class Expr {

    /** The row being computed, the previous input row and the previous result row. */
    static final class Ctx {
        Object[] in;
        Object[] prevIn;
        Object[] prevOut;
    }

    /**
     * What names resolve against: the input fields, and for a select list the result column names
     * (for PreRowValue), the types worked out so far and the column being computed.
     */
    static final class Scope {
        final RowMeta in;
        final String[] outNames;
        final DataType[] outTypes;
        int current = -1;

        Scope(RowMeta in, String[] outNames) {
            this.in = in;
            this.outNames = outNames;
            this.outTypes = outNames == null ? null : new DataType[outNames.length];
        }

        int outIndex(String name) {
            if (outNames != null) {
                for (int i = 0; i < outNames.length; i++) {
                    if (outNames[i].equalsIgnoreCase(name)) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    private DataType type;

    /** Parses one expression (a filter condition, an aggregate's argument) over the input fields. */
    public static Expr compile(String text, RowMeta in) {
        Expr expr = new ExprParser(text).parseWhole();
        expr.resolve(new Scope(in, null));
        return expr;
    }

    /** The value for one input row; PreRowValue(x) reads the previous input row. */
    public Object evalRow(Object[] in, Object[] prevIn) {
        Ctx ctx = new Ctx();
        ctx.in = in;
        ctx.prevIn = prevIn;
        return eval(ctx);
    }

    public DataType getType() {
        return type;
    }

    final DataType resolve(Scope scope) {
        type = bind(scope);
        return type;
    }

    abstract DataType bind(Scope scope);

    abstract Object eval(Ctx ctx);

    static final class Lit extends Expr {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        @Override
        DataType bind(Scope scope) {
            return value == null ? DataType.NullType : DataType.of(value);
        }

        @Override
        Object eval(Ctx ctx) {
            return value;
        }
    }

    static final class Ref extends Expr {
        final String name;
        int index;

        Ref(String name) {
            this.name = name;
        }

        @Override
        DataType bind(Scope scope) {
            index = scope.in.getFieldIndex(name);
            return scope.in.getDataType(index);
        }

        @Override
        Object eval(Ctx ctx) {
            return ctx.in[index];
        }
    }

    /**
     * PreRowValue(x): x on the previous result row of the select, or on the previous input row
     * when the result has no such column; PreRowValue(): the previous result row's value of the
     * column being computed. Null on the first row.
     */
    static final class PreRow extends Expr {
        final String name;
        int outIndex;
        int inIndex;

        PreRow(String name) {
            this.name = name;
        }

        @Override
        DataType bind(Scope scope) {
            outIndex = name == null ? scope.current : scope.outIndex(name);
            inIndex = name == null ? -1 : scope.in.getFieldIndex(name, outIndex < 0);
            if (inIndex >= 0) {
                return scope.in.getDataType(inIndex);
            }
            DataType t = outIndex >= 0 ? scope.outTypes[outIndex] : null;
            return t == null ? DataType.NullType : t;
        }

        @Override
        Object eval(Ctx ctx) {
            if (outIndex >= 0) {
                return ctx.prevOut == null ? null : ctx.prevOut[outIndex];
            }
            return ctx.prevIn == null || inIndex < 0 ? null : ctx.prevIn[inIndex];
        }
    }

    static final class Neg extends Expr {
        final Expr operand;

        Neg(Expr operand) {
            this.operand = operand;
        }

        @Override
        DataType bind(Scope scope) {
            return Values.arithType('-', DataType.IntegerType, operand.resolve(scope));
        }

        @Override
        Object eval(Ctx ctx) {
            return Values.negate(operand.eval(ctx));
        }
    }

    static final class Arith extends Expr {
        final char op;
        final Expr left;
        final Expr right;

        Arith(char op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        DataType bind(Scope scope) {
            return Values.arithType(op, left.resolve(scope), right.resolve(scope));
        }

        @Override
        Object eval(Ctx ctx) {
            return Values.arith(op, left.eval(ctx), right.eval(ctx));
        }
    }

    /** = == != <> < <= > >=; false when either side is null. */
    static final class Cmp extends Expr {
        final String op;
        final Expr left;
        final Expr right;

        Cmp(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        DataType bind(Scope scope) {
            left.resolve(scope);
            right.resolve(scope);
            return DataType.BooleanType;
        }

        @Override
        Object eval(Ctx ctx) {
            Integer c = Values.compare(left.eval(ctx), right.eval(ctx));
            if (c == null) {
                return false;
            }
            switch (op) {
                case "=":
                case "==": return c == 0;
                case "!=":
                case "<>": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        }
    }

    /** and / or (with short cut) and not; a null condition counts as false. */
    static final class Logic extends Expr {
        final String op;
        final Expr left;
        final Expr right;

        Logic(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        DataType bind(Scope scope) {
            left.resolve(scope);
            if (right != null) {
                right.resolve(scope);
            }
            return DataType.BooleanType;
        }

        @Override
        Object eval(Ctx ctx) {
            boolean l = Values.truth(left.eval(ctx));
            switch (op) {
                case "and": return l && Values.truth(right.eval(ctx));
                case "or": return l || Values.truth(right.eval(ctx));
                default: return !l;
            }
        }
    }

    static final class IsNull extends Expr {
        final Expr operand;
        final boolean not;

        IsNull(Expr operand, boolean not) {
            this.operand = operand;
            this.not = not;
        }

        @Override
        DataType bind(Scope scope) {
            operand.resolve(scope);
            return DataType.BooleanType;
        }

        @Override
        Object eval(Ctx ctx) {
            return (operand.eval(ctx) == null) != not;
        }
    }

    /** x [not] in (a, b, ...); false when x is null. */
    static final class In extends Expr {
        final Expr operand;
        final List<Expr> items;
        final boolean not;

        In(Expr operand, List<Expr> items, boolean not) {
            this.operand = operand;
            this.items = items;
            this.not = not;
        }

        @Override
        DataType bind(Scope scope) {
            operand.resolve(scope);
            items.forEach(e -> e.resolve(scope));
            return DataType.BooleanType;
        }

        @Override
        Object eval(Ctx ctx) {
            Object v = operand.eval(ctx);
            if (v == null) {
                return false;
            }
            for (Expr item : items) {
                Integer c = Values.compare(v, item.eval(ctx));
                if (c != null && c == 0) {
                    return !not;
                }
            }
            return not;
        }
    }

    /** x [not] like pattern, % for any text and _ for one character; false when x is null. */
    static final class Like extends Expr {
        final Expr operand;
        final Expr pattern;
        final boolean not;
        private String lastPattern;
        private Pattern lastRegex;

        Like(Expr operand, Expr pattern, boolean not) {
            this.operand = operand;
            this.pattern = pattern;
            this.not = not;
        }

        @Override
        DataType bind(Scope scope) {
            operand.resolve(scope);
            pattern.resolve(scope);
            return DataType.BooleanType;
        }

        @Override
        Object eval(Ctx ctx) {
            Object v = operand.eval(ctx);
            Object p = pattern.eval(ctx);
            if (v == null || p == null) {
                return false;
            }
            if (!p.toString().equals(lastPattern)) {
                lastPattern = p.toString();
                StringBuilder regex = new StringBuilder();
                for (char c : lastPattern.toCharArray()) {
                    regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                lastRegex = Pattern.compile(regex.toString(), Pattern.DOTALL);
            }
            return lastRegex.matcher(v.toString()).matches() != not;
        }
    }

    /** case when c then v [when ...] [else e] end; the type is the widest branch type. */
    static final class Case extends Expr {
        final Expr operand;
        final List<Expr> whens;
        final List<Expr> thens;
        final Expr otherwise;

        Case(Expr operand, List<Expr> whens, List<Expr> thens, Expr otherwise) {
            this.operand = operand;
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
        }

        @Override
        DataType bind(Scope scope) {
            DataType t = DataType.NullType;
            if (operand != null) {
                operand.resolve(scope);
            }
            for (int i = 0; i < whens.size(); i++) {
                whens.get(i).resolve(scope);
                t = Values.widen(t, thens.get(i).resolve(scope));
            }
            return otherwise == null ? t : Values.widen(t, otherwise.resolve(scope));
        }

        @Override
        Object eval(Ctx ctx) {
            Object value = operand == null ? null : operand.eval(ctx);
            for (int i = 0; i < whens.size(); i++) {
                Object when = whens.get(i).eval(ctx);
                if (operand == null ? Values.truth(when) : Values.order(value, when) == 0) {
                    return thens.get(i).eval(ctx);
                }
            }
            return otherwise == null ? null : otherwise.eval(ctx);
        }
    }

    /** cast(x as long|integer|int|decimal|string|boolean|date|timestamp). */
    static final class Cast extends Expr {
        final Expr operand;
        final DataType target;

        Cast(Expr operand, String typeName) {
            this.operand = operand;
            switch (typeName.toLowerCase(Locale.ROOT)) {
                case "long":
                case "bigint":
                    target = DataType.LongType;
                    break;
                case "int":
                case "integer":
                    target = DataType.IntegerType;
                    break;
                case "decimal":
                case "bigdecimal":
                    target = DataType.BigDecimalType;
                    break;
                case "string":
                case "varchar":
                    target = DataType.StringType;
                    break;
                case "boolean":
                    target = DataType.BooleanType;
                    break;
                case "date":
                    target = DataType.DateType;
                    break;
                case "timestamp":
                case "datetime":
                    target = DataType.TimestampType;
                    break;
                default:
                    throw new AlgoException("Unknown cast type: " + typeName);
            }
        }

        @Override
        DataType bind(Scope scope) {
            operand.resolve(scope);
            return target;
        }

        @Override
        Object eval(Ctx ctx) {
            return target.convert(operand.eval(ctx));
        }
    }

    /**
     * The functions the report code writes: concat(a, b, ...) (null as empty text),
     * replace(text, from, to), to_char(value, 'date format'), to_date(text, 'format'[, 'time zone']),
     * datedif(start, end, 'D') (whole days from start to end).
     */
    static final class Func extends Expr {
        final String name;
        final List<Expr> args;

        Func(String name, List<Expr> args) {
            this.name = name.toLowerCase(Locale.ROOT);
            this.args = args;
            int[] arity;
            switch (this.name) {
                case "concat": arity = new int[]{1, Integer.MAX_VALUE}; break;
                case "replace": arity = new int[]{3, 3}; break;
                case "to_char": arity = new int[]{2, 2}; break;
                case "to_date": arity = new int[]{2, 3}; break;
                case "datedif": arity = new int[]{3, 3}; break;
                default: throw new AlgoException("Unknown function: " + name);
            }
            if (args.size() < arity[0] || args.size() > arity[1]) {
                throw new AlgoException("Wrong number of arguments for " + name + ": " + args.size());
            }
        }

        @Override
        DataType bind(Scope scope) {
            args.forEach(a -> a.resolve(scope));
            switch (name) {
                case "to_date": return DataType.DateType;
                case "datedif": return DataType.IntegerType;
                default: return DataType.StringType;
            }
        }

        @Override
        Object eval(Ctx ctx) {
            List<Object> v = new ArrayList<>(args.size());
            for (Expr a : args) {
                v.add(a.eval(ctx));
            }
            switch (name) {
                case "concat":
                    StringBuilder sb = new StringBuilder();
                    v.forEach(x -> sb.append(x == null ? "" : x));
                    return sb.toString();
                case "replace":
                    if (v.get(0) == null) {
                        return null;
                    }
                    return v.get(0).toString().replace(String.valueOf(v.get(1)), v.get(2) == null ? "" : v.get(2).toString());
                case "to_char":
                    if (v.get(0) instanceof Date) {
                        return new SimpleDateFormat(v.get(1).toString()).format((Date) v.get(0));
                    }
                    return v.get(0) == null ? null : v.get(0).toString();
                case "to_date":
                    return toDate(v.get(0), v.get(1).toString(), v.size() > 2 ? v.get(2) : null);
                default:
                    if (!"D".equalsIgnoreCase(String.valueOf(v.get(2)))) {
                        throw new AlgoException("datedif supports the unit 'D' only: " + v.get(2));
                    }
                    if (v.get(0) == null || v.get(1) == null) {
                        return null;
                    }
                    long start = ((Date) DataType.DateType.convert(v.get(0))).getTime();
                    long end = ((Date) DataType.DateType.convert(v.get(1))).getTime();
                    return (int) Math.round((end - start) / 86_400_000d);
            }
        }

        private static Date toDate(Object value, String format, Object timeZone) {
            if (value == null || value instanceof Date) {
                return (Date) value;
            }
            SimpleDateFormat f = new SimpleDateFormat(format);
            if (timeZone != null && !timeZone.toString().isEmpty()) {
                f.setTimeZone(TimeZone.getTimeZone(timeZone.toString()));
            }
            try {
                return f.parse(value.toString());
            } catch (ParseException e) {
                throw new AlgoException("to_date cannot read '" + value + "' as " + format, e);
            }
        }
    }
}
