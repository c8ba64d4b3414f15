/*
 * Stand-in for the platform's data set engine (kd.bos.algo): value rules shared by the expression
 * evaluator and the data set operations: arithmetic with Integer/Long/BigDecimal promotion,
 * comparison across number types, truth, type widening and the normalised key used to group and
 * join rows.
 */
package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

public final class Values {

    /** Scale kept by decimal division at least. */
    private static final int DIVIDE_SCALE = 10;

    private Values() {
    }

    /** 0 for Integer (Short, Byte), 1 for Long, 2 for other numbers, -1 for anything else. */
    static int numKind(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return 0;
        } else if (v instanceof Long) {
            return 1;
        }
        return v instanceof Number ? 2 : -1;
    }

    static int numKind(DataType t) {
        if (t instanceof IntegerType) {
            return 0;
        } else if (t instanceof LongType) {
            return 1;
        }
        return t instanceof BigDecimalType ? 2 : -1;
    }

    static boolean isNull(DataType t) {
        return t == null || t instanceof NullType;
    }

    private static final DataType[] NUM_TYPES = {DataType.IntegerType, DataType.LongType, DataType.BigDecimalType};

    static BigDecimal toDecimal(Object v) {
        return (BigDecimal) DataType.BigDecimalType.convert(v);
    }

    private static Object toNumber(Object v) {
        return v instanceof Number ? v : toDecimal(v);
    }

    /**
     * Applies + - * / % to two values. In + and - a null operand counts as zero beside a value (a
     * missing amount adds nothing); otherwise a null operand gives null, except that + with a
     * string operand concatenates (null counting as empty). Integral operands use integral arithmetic
     * (so period / 100 drops the remainder); a decimal operand makes the result decimal. Division
     * by zero gives null.
     */
    public static Object arith(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        if ((op == '+' || op == '-') && (a == null) != (b == null)) {
            if (a == null) {
                a = 0;
            } else {
                b = 0;
            }
        }
        if (a == null || b == null) {
            return null;
        }
        a = toNumber(a);
        b = toNumber(b);
        int kind = Math.max(numKind(a), numKind(b));
        if (kind < 2) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long r;
            switch (op) {
                case '+': r = x + y; break;
                case '-': r = x - y; break;
                case '*': r = x * y; break;
                case '/':
                    if (y == 0) {
                        return null;
                    }
                    r = x / y;
                    break;
                default:
                    if (y == 0) {
                        return null;
                    }
                    r = x % y;
            }
            return kind == 0 ? (Object) (int) r : (Object) r;
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '/':
                if (y.signum() == 0) {
                    return null;
                }
                return x.divide(y, Math.max(DIVIDE_SCALE, Math.max(x.scale(), y.scale())), RoundingMode.HALF_UP);
            default:
                return y.signum() == 0 ? null : x.remainder(y);
        }
    }

    /** The negated value; null stays null. */
    static Object negate(Object v) {
        if (v == null) {
            return null;
        }
        switch (numKind(v)) {
            case 0: return -((Number) v).intValue();
            case 1: return -((Long) v);
            default: return toDecimal(v).negate();
        }
    }

    /**
     * Orders two values: numbers numerically whatever their classes, a number against a string
     * by the string's numeric value when it has one, booleans and dates by value, anything else by
     * natural or text order. Null when either value is null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        int ka = numKind(a);
        int kb = numKind(b);
        if (ka >= 0 && kb >= 0) {
            if (ka < 2 && kb < 2) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (ka >= 0 && b instanceof String || kb >= 0 && a instanceof String) {
            try {
                BigDecimal x = toDecimal(a);
                BigDecimal y = toDecimal(b);
                if (x != null && y != null) {
                    return x.compareTo(y);
                }
            } catch (NumberFormatException e) {
                // not a number: compared as text below
            }
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare((Boolean) DataType.BooleanType.convert(a), (Boolean) DataType.BooleanType.convert(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return Long.compare(((Date) DataType.DateType.convert(a)).getTime(), ((Date) DataType.DateType.convert(b)).getTime());
            } catch (RuntimeException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Sort order with null lowest. */
    public static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /** The truth of a condition value: only true (or a boolean-like value) is true, null is false. */
    public static boolean truth(Object v) {
        if (v == null) {
            return false;
        }
        return Boolean.TRUE.equals(DataType.BooleanType.convert(v));
    }

    /**
     * A value that is equal for values that compare equal: numbers of any class and scale, dates
     * of either class. Used as the group, join and distinct key.
     */
    public static Object key(Object v) {
        if (v instanceof Number) {
            return numKind(v) < 2 ? (Object) ((Number) v).longValue() : canonical(toDecimal(v));
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static Object canonical(BigDecimal d) {
        BigDecimal s = d.stripTrailingZeros();
        if (s.scale() <= 0 && s.precision() - s.scale() <= 18) {
            return s.longValueExact();
        }
        return s;
    }

    /**
     * The type that holds values of both types: the non-null one when one is the null type, the
     * wider number, Timestamp for a date and a timestamp, else String.
     */
    public static DataType widen(DataType a, DataType b) {
        if (isNull(a)) {
            return b == null ? DataType.NullType : b;
        }
        if (isNull(b) || a.getClass() == b.getClass()) {
            return a;
        }
        int ka = numKind(a);
        int kb = numKind(b);
        if (ka >= 0 && kb >= 0) {
            return NUM_TYPES[Math.max(ka, kb)];
        }
        boolean da = a instanceof DateType || a instanceof TimestampType;
        boolean db = b instanceof DateType || b instanceof TimestampType;
        if (da && db) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }

    /** The result type of an arithmetic operator on operands of these types. */
    static DataType arithType(char op, DataType a, DataType b) {
        if (op == '+' && (a instanceof StringType || b instanceof StringType)) {
            return DataType.StringType;
        }
        DataType t = widen(a, b);
        return numKind(t) >= 0 || isNull(t) ? t : DataType.BigDecimalType;
    }
}
