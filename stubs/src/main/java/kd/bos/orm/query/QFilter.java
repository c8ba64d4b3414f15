/*
 * Stand-in for the platform's ORM (kd.bos.orm.query): a filter condition on an entity query,
 * "property cp value" (cp from QCP), with further conditions joined by and/or. The property is a
 * path as in select lists ("org", "entries.account.number", "org.id", "org_id"); a property that
 * is a number ("1") is taken as that literal. Values are bound as SQL parameters, converted to the
 * property's store type (a Character or number to text, true/"1" to the stored flag, ...); "in"
 * and "not in" take a collection, an array or a single value. QFilter.of takes an expression whose
 * property paths are translated to columns and whose "?" take the given parameters.
 * Conditions combine from left to right: a.and(b).or(c) is (a AND b) OR c.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final String expression;
    private final Object[] expressionParams;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** With isExpressValue the value is a property path or literal text, not a parameter. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        if (property == null || cp == null) {
            throw new IllegalArgumentException("QFilter needs a property and a compare operator");
        }
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.expressValue = isExpressValue;
        this.expression = null;
        this.expressionParams = null;
    }

    private QFilter(String expression, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expressValue = false;
        this.expression = expression;
        this.expressionParams = params == null ? new Object[0] : params.clone();
    }

    /** A filter written as an expression, e.g. QFilter.of("1=1") or QFilter.of("number like ?", "1001%"). */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The property path; null for an expression filter. */
    public String getProperty() {
        return property;
    }

    /** Replaces the property path, e.g. to prefix it with its entry. */
    public void __setProperty(String property) {
        this.property = property.trim();
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    /** The expression of a filter made by of(...), else null. */
    public String getExpression() {
        return expression;
    }

    public Object[] getExpressionParams() {
        return expressionParams == null ? null : expressionParams.clone();
    }

    /** The conditions joined to this one, in order. */
    public List<QFilterNest> getNests() {
        return new ArrayList<>(nests);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expression != null) {
            sb.append(expression);
            if (expressionParams.length > 0) {
                sb.append(' ').append(Arrays.toString(expressionParams));
            }
        } else {
            sb.append(property).append(' ').append(cp);
            if (!QCP.is_null.equals(cp) && !QCP.is_notnull.equals(cp)) {
                sb.append(' ').append(valueText(value));
            }
        }
        for (QFilterNest nest : nests) {
            sb.insert(0, '(').append(") ").append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    private static String valueText(Object value) {
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items.toString();
        }
        if (value instanceof Collection) {
            return value.toString();
        }
        if (value instanceof CharSequence || value instanceof Character) {
            return "'" + value + "'";
        }
        return String.valueOf(value);
    }

    /** A condition joined to a QFilter by AND or OR. */
    public static final class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
