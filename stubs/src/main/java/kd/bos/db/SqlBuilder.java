/*
 * Stand-in for the platform's SQL builder (kd.bos.db): SQL text with its parameters, built in
 * pieces. appendIn adds "<field> IN (?, ...)" with one parameter per value; with no values it
 * adds "<field> IN (NULL)", which matches no row.
 */
package kd.bos.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    public SqlBuilder append(String text, Object... parameters) {
        sql.append(text);
        if (parameters != null) {
            params.addAll(Arrays.asList(parameters));
        }
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, values == null ? null : Arrays.asList(values));
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(field).append(" IN (");
        if (values == null || values.isEmpty()) {
            sql.append("NULL");
        } else {
            boolean first = true;
            for (Object value : values) {
                sql.append(first ? "?" : ", ?");
                first = false;
                params.add(value);
            }
        }
        sql.append(')');
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
