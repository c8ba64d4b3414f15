/*
 * Stand-in for the platform's ORM query engine (not a platform type): turns an entity query
 * (select list, QFilters, order by, top, distinct) into one SQL select over the stand-in tables
 * and runs it.
 *
 * Select list: comma separated items "path", "path alias" or "path as alias"; the result field is
 * the alias, or the path as written. A path walks the entity's properties: "id" is the key,
 * "entries.debitlocal" reaches an entry property (one result row per entry row), "org.name" reads
 * the referenced entity, a reference alone ("org", "entries.account") or with ".id"/"_id" gives
 * the referenced id; "assgrp.f0001" reads a flex property's value of that dimension and
 * "assgrp.value" all its values as JSON (FlexProp). Each entry and each reference on a path is
 * joined once (left join), shared by select, filters and order by. A number or 'text' item is a
 * constant.
 * Order by: comma separated "path [asc|desc]"; a name that is no property path may be an alias.
 * Filters: see QFilter; conditions on entry properties keep the matching entry rows.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.StandInDatabase;
import kd.bos.db.StandInValues;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Each call to select builds a new instance whose join aliases, join text and join parameters grow
 * as the select items, then the filters, then the order by are resolved, so one path always reuses
 * one alias. The join parameters are placed before the WHERE parameters because the flex joins' ?
 * marks appear in the FROM clause first. Select columns are named c0, c1 and so on, and order by
 * falls back on these names when a name is no path. Negated comparisons on a property also match
 * null. primaryKeys applies top only after dropping repeated keys, because entry joins can return
 * one key on several rows.
 */
public final class StandInQuery {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?[lL]?");
    private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "is", "null", "like",
            "between", "true", "false", "exists", "case", "when", "then", "else", "end", "escape");

    private final DynamicObjectType root;
    private final Map<String, String> joinAliases = new HashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private final List<Object> joinParams = new ArrayList<>();
    private int nextAlias = 1;

    private StandInQuery(DynamicObjectType root) {
        this.root = root;
    }

    /** Runs the query; top <= 0 means all rows. */
    public static Result select(DynamicObjectType type, String selectFields, QFilter[] filters, String orderBys,
            int top, boolean distinct) {
        StandInQuery query = new StandInQuery(type);
        List<Item> items = query.selectItems(selectFields);
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(items.get(i).sql).append(" AS c").append(i);
        }
        String where = query.where(filters, params);
        String order = query.orderBy(orderBys, items);
        sql.append(" FROM ").append(type.getAlias()).append(" t0").append(query.joins);
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(order);
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        List<Object> allParams = new ArrayList<>(query.joinParams);
        allParams.addAll(params);
        List<Object[]> rows = StandInDatabase.query(sql.toString(), allParams, rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[items.size()];
                for (int i = 0; i < row.length; i++) {
                    Item item = items.get(i);
                    Object raw = rs.getObject(i + 1);
                    row[i] = item.property != null ? StandInValues.fromDb(item.property, raw)
                            : item.dataType.convert(StandInValues.fromJdbc(raw));
                }
                list.add(row);
            }
            return list;
        });
        String[] names = new String[items.size()];
        DataType[] types = new DataType[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
            types[i] = items.get(i).dataType;
        }
        return new Result(type.getName(), names, types, rows);
    }

    /** The keys of the rows that pass the filters, each once, in order. */
    public static List<Object> primaryKeys(DynamicObjectType type, QFilter[] filters, String orderBys, int top) {
        Result result = select(type, "id", filters, orderBys, -1, false);
        List<Object> keys = new ArrayList<>();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (Object[] row : result.getRows()) {
            if (seen.add(row[0])) {
                keys.add(row[0]);
                if (top > 0 && keys.size() >= top) {
                    break;
                }
            }
        }
        return keys;
    }

    /** The rows of a query: field names, field types and values. */
    public static final class Result {

        private final String entityName;
        private final String[] names;
        private final DataType[] types;
        private final List<Object[]> rows;

        Result(String entityName, String[] names, DataType[] types, List<Object[]> rows) {
            this.entityName = entityName;
            this.names = names;
            this.types = types;
            this.rows = rows;
        }

        public List<Object[]> getRows() {
            return rows;
        }

        public DataSet toDataSet(String algoKey) {
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
            for (Object[] row : rows) {
                builder.append(row);
            }
            return builder.build();
        }

        /** The rows as plain DynamicObjects, one property per field, named as the field. */
        public DynamicObjectCollection toPlainCollection() {
            DynamicObjectType type = plainType(entityName, names, types);
            List<DynamicProperty> properties = type.getProperties();
            DynamicObjectCollection collection = new DynamicObjectCollection(type, null);
            for (Object[] row : rows) {
                DynamicObject object = new DynamicObject(type);
                for (int i = 0; i < names.length; i++) {
                    object.set(properties.get(i), row[i]);
                }
                collection.add(object);
            }
            return collection;
        }
    }

    /** A type with one plain property per field, as query results have. */
    private static DynamicObjectType plainType(String name, String[] names, DataType[] types) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (int i = 0; i < names.length; i++) {
            DataType dataType = types[i];
            String storeType = dataType == DataType.LongType ? "long"
                    : dataType == DataType.IntegerType ? "int"
                    : dataType == DataType.BigDecimalType ? "decimal"
                    : dataType == DataType.BooleanType ? "boolean"
                    : dataType == DataType.DateType || dataType == DataType.TimestampType ? "date" : "string";
            type.registerProperty(new DynamicProperty(names[i], dataType.getJavaType(), names[i], storeType));
        }
        return type;
    }

    private static final class Item {
        final String name;
        final String sql;
        final DynamicProperty property;
        final DataType dataType;

        Item(String name, String sql, DynamicProperty property, DataType dataType) {
            this.name = name;
            this.sql = sql;
            this.property = property;
            this.dataType = dataType;
        }
    }

    private static final class Column {
        final String sql;
        final DynamicProperty property;

        Column(String sql, DynamicProperty property) {
            this.sql = sql;
            this.property = property;
        }
    }

    private List<Item> selectItems(String selectFields) {
        List<Item> items = new ArrayList<>();
        if (selectFields != null) {
            for (String text : selectFields.split(",")) {
                String item = text.trim();
                if (item.isEmpty()) {
                    continue;
                }
                String[] words = item.split("\\s+");
                String expr = words[0];
                String name;
                if (words.length == 1) {
                    name = expr;
                } else if (words.length == 2) {
                    name = words[1];
                } else if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                    name = words[2];
                } else {
                    throw new IllegalArgumentException("Cannot read select item '" + item + "' of " + root.getName());
                }
                items.add(item(expr, name));
            }
        }
        if (items.isEmpty()) {
            throw new IllegalArgumentException("Empty select list on " + root.getName());
        }
        return items;
    }

    private Item item(String expr, String name) {
        if (NUMBER.matcher(expr).matches()) {
            boolean decimal = expr.contains(".");
            String digits = expr.replaceAll("[lL]$", "");
            return new Item(name, digits, null, decimal ? DataType.BigDecimalType
                    : expr.matches(".*[lL]$") || Math.abs(Long.parseLong(digits)) > Integer.MAX_VALUE
                    ? DataType.LongType : DataType.IntegerType);
        }
        if (expr.length() >= 2 && expr.startsWith("'") && expr.endsWith("'")) {
            return new Item(name, expr, null, DataType.StringType);
        }
        if (expr.length() > 1 && expr.substring(1).matches(".*[+-].*")) {
            // a sum or difference of amounts (debitlocal-creditlocal): an absent amount counts as 0
            StringBuilder sql = new StringBuilder();
            DataType type = DataType.IntegerType;
            for (String part : expr.split("(?<=.)(?=[+-])")) {
                String operand = part.replaceFirst("^[+-]", "");
                Item item = item(operand, name);
                sql.append(part.startsWith("-") ? " - " : sql.length() > 0 ? " + " : "").append("coalesce(")
                        .append(item.sql).append(", 0)");
                type = item.dataType == DataType.BigDecimalType || type == DataType.BigDecimalType ? DataType.BigDecimalType
                        : item.dataType == DataType.LongType ? DataType.LongType : type;
            }
            return new Item(name, sql.toString(), null, type);
        }
        Column column = resolve(expr);
        return new Item(name, column.sql, column.property, StandInValues.dataType(column.property));
    }

    /** The column that a property path reaches, joining the entries and references on the way. */
    private Column resolve(String path) {
        if (!PATH.matcher(path.trim()).matches()) {
            throw new IllegalArgumentException("'" + path + "' is no property path of " + root.getName());
        }
        String[] segments = path.trim().toLowerCase(Locale.ROOT).split("\\.");
        DynamicObjectType type = root;
        String alias = "t0";
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            DynamicProperty property = type.getProperty(segment);
            if (property == null && last && segment.endsWith("_id")
                    && type.getProperty(segment.substring(0, segment.length() - 3)) instanceof DynamicComplexProperty) {
                DynamicProperty reference = type.getProperty(segment.substring(0, segment.length() - 3));
                return new Column(alias + "." + reference.getAlias(), reference);
            }
            if (property == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + segment
                        + " (path " + path + " on " + root.getName() + ")");
            }
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(segment);
            if (property instanceof DynamicCollectionProperty) {
                if (last) {
                    throw new IllegalArgumentException("Entry " + path + " of " + root.getName()
                            + " is a collection, name one of its properties");
                }
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                alias = join(prefix.toString(), itemType.getAlias(), "fid",
                        alias + "." + type.getPrimaryKey().getAlias());
                type = itemType;
            } else if (property instanceof FlexProp) {
                if (last || i == segments.length - 2 && "id".equals(segments[i + 1])) {
                    return new Column(alias + "." + property.getAlias(), property);
                }
                if (i != segments.length - 2) {
                    throw new IllegalArgumentException("Flex property " + segment + " of " + type.getName()
                            + " takes one flex field (path " + path + " on " + root.getName() + ")");
                }
                if (FlexProp.GROUP_VALUES.equals(segments[i + 1])) {
                    return flexGroupValues((FlexProp) property, alias);
                }
                return flexValue((FlexProp) property, prefix.toString(), alias, segments[i + 1]);
            } else if (property instanceof DynamicComplexProperty) {
                if (last || i == segments.length - 2 && "id".equals(segments[i + 1])) {
                    return new Column(alias + "." + property.getAlias(), property);
                }
                DynamicObjectType refType = ((DynamicComplexProperty) property).getComplexType();
                alias = join(prefix.toString(), refType.getAlias(), refType.getPrimaryKey().getAlias(),
                        alias + "." + property.getAlias());
                type = refType;
            } else {
                if (!last) {
                    throw new IllegalArgumentException("Property " + segment + " of " + type.getName()
                            + " is no reference (path " + path + " on " + root.getName() + ")");
                }
                return new Column(alias + "." + property.getAlias(), property);
            }
        }
        throw new IllegalStateException("unreachable");
    }

    /**
     * The value column of one dimension of a flex property: its value entity joined on the group
     * id and the dimension's flex field (a parameter), once per path.
     */
    private Column flexValue(FlexProp flex, String path, String ownerAlias, String flexField) {
        DynamicObjectType valueType = flex.getValueType();
        String key = path + "." + flexField;
        String alias = joinAliases.get(key);
        if (alias == null) {
            alias = "t" + nextAlias++;
            joinAliases.put(key, alias);
            joins.append(flex.isInnerJoin() ? " INNER JOIN " : " LEFT JOIN ").append(valueType.getAlias()).append(' ')
                    .append(alias).append(" ON ").append(alias).append('.')
                    .append(valueType.getProperty(FlexProp.GROUP).getAlias()).append(" = ").append(ownerAlias)
                    .append('.').append(flex.getAlias()).append(" AND LOWER(").append(alias).append('.')
                    .append(valueType.getProperty(FlexProp.TYPE).getAlias()).append(") = ?");
            joinParams.add(flexField);
        }
        DynamicProperty value = valueType.getProperty(FlexProp.VALUE);
        return new Column(alias + "." + value.getAlias(), value);
    }

    /**
     * All values of the group, as the JSON text the group's value holds ({"f0001":1,"f0002":7}, by
     * flex field); null for a group without a value (none, or only 0).
     */
    private Column flexGroupValues(FlexProp flex, String ownerAlias) {
        DynamicObjectType valueType = flex.getValueType();
        String type = "v." + valueType.getProperty(FlexProp.TYPE).getAlias();
        String value = "v." + valueType.getProperty(FlexProp.VALUE).getAlias();
        String sql = "(SELECT '{' || LISTAGG('\"' || LOWER(" + type + ") || '\":' || " + value + ", ',') WITHIN GROUP (ORDER BY "
                + type + ") || '}' FROM " + valueType.getAlias() + " v WHERE v." + valueType.getProperty(FlexProp.GROUP).getAlias()
                + " = " + ownerAlias + "." + flex.getAlias() + " AND " + value + " <> 0)";
        return new Column(sql, new VarcharProp(FlexProp.GROUP_VALUES, FlexProp.GROUP_VALUES));
    }

    private String join(String path, String table, String joinedColumn, String ownerColumn) {
        String alias = joinAliases.get(path);
        if (alias == null) {
            alias = "t" + nextAlias++;
            joinAliases.put(path, alias);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias)
                    .append('.').append(joinedColumn).append(" = ").append(ownerColumn);
        }
        return alias;
    }

    private String where(QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }
                sb.append('(').append(condition(filter, params)).append(')');
            }
        }
        return sb.toString();
    }

    private String condition(QFilter filter, List<Object> params) {
        String sql = filter.getExpression() != null
                ? expression(filter.getExpression(), filter.getExpressionParams(), params)
                : compare(filter, params);
        for (QFilter.QFilterNest nest : filter.getNests()) {
            sql = "(" + sql + ") " + nest.getOp() + " (" + condition(nest.getFilter(), params) + ")";
        }
        return sql;
    }

    private String compare(QFilter filter, List<Object> params) {
        String left;
        DynamicProperty property = null;
        String name = filter.getProperty();
        if (NUMBER.matcher(name).matches()) {
            left = name.replaceAll("[lL]$", "");
        } else {
            Column column = resolve(name);
            left = column.sql;
            property = column.property;
        }
        String cp = filter.getCP();
        Object value = filter.getValue();
        switch (cp) {
            case QCP.is_null:
                return left + " IS NULL";
            case QCP.is_notnull:
                return left + " IS NOT NULL";
            case QCP.in:
            case QCP.not_in: {
                List<Object> values = values(value);
                boolean negate = QCP.not_in.equals(cp);
                if (values.isEmpty()) {
                    return negate ? "1 = 1" : "1 = 0";
                }
                StringBuilder sb = new StringBuilder(left).append(negate ? " NOT IN (" : " IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ", ?");
                    params.add(dbValue(property, values.get(i)));
                }
                sb.append(')');
                return negate ? "(" + sb + " OR " + left + " IS NULL)" : sb.toString();
            }
            case QCP.equals:
            case QCP.not_equals:
            case QCP.not_equals2:
            case QCP.large_than:
            case QCP.large_equals:
            case QCP.less_than:
            case QCP.less_equals:
            case QCP.like:
            case QCP.not_like: {
                boolean negate = QCP.not_equals.equals(cp) || QCP.not_equals2.equals(cp) || QCP.not_like.equals(cp);
                String op = QCP.not_equals.equals(cp) ? "<>" : cp.toUpperCase(Locale.ROOT);
                String right;
                if (filter.isExpressValue()) {
                    String text = String.valueOf(value).trim();
                    right = NUMBER.matcher(text).matches() ? text.replaceAll("[lL]$", "")
                            : text.startsWith("'") ? text : resolve(text).sql;
                } else if (value == null) {
                    if (QCP.equals.equals(cp)) {
                        return left + " IS NULL";
                    }
                    if (negate && !QCP.not_like.equals(cp)) {
                        return left + " IS NOT NULL";
                    }
                    right = "?";
                    params.add(null);
                } else {
                    right = "?";
                    params.add(dbValue(property, value));
                }
                String sql = left + " " + op + " " + right;
                return negate && property != null ? "(" + sql + " OR " + left + " IS NULL)" : sql;
            }
            default:
                throw new IllegalArgumentException("Compare operator '" + cp + "' is not supported (" + filter + ")");
        }
    }

    private static Object dbValue(DynamicProperty property, Object value) {
        return property == null ? StandInValues.toJdbc(value) : StandInValues.toDb(property, value);
    }

    /** The values of an in-list: a collection, an array (also of primitives) or one value. */
    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value == null) {
            return values;
        }
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                values.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    /** An expression filter: property paths become columns, '?' take the parameters in order. */
    private String expression(String expression, Object[] expressionParams, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        int paramIndex = 0;
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (c == '\'') {
                int end = expression.indexOf('\'', i + 1);
                while (end > 0 && end + 1 < expression.length() && expression.charAt(end + 1) == '\'') {
                    end = expression.indexOf('\'', end + 2);
                }
                end = end < 0 ? expression.length() - 1 : end;
                sb.append(expression, i, end + 1);
                i = end + 1;
            } else if (c == '?') {
                if (paramIndex >= expressionParams.length) {
                    throw new IllegalArgumentException("Filter '" + expression + "' has more ? than parameters");
                }
                sb.append('?');
                params.add(StandInValues.toJdbc(expressionParams[paramIndex++]));
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < expression.length() && (Character.isLetterOrDigit(expression.charAt(end))
                        || expression.charAt(end) == '_' || expression.charAt(end) == '.')) {
                    end++;
                }
                String word = expression.substring(i, end);
                if (KEYWORDS.contains(word.toLowerCase(Locale.ROOT))) {
                    sb.append(word);
                } else {
                    sb.append(resolve(word).sql);
                }
                i = end;
            } else if (Character.isDigit(c)) {
                int end = i;
                while (end < expression.length() && (Character.isLetterOrDigit(expression.charAt(end))
                        || expression.charAt(end) == '.')) {
                    end++;
                }
                sb.append(expression, i, end);
                i = end;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private String orderBy(String orderBys, List<Item> items) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String text : orderBys.split(",")) {
            String part = text.trim();
            if (part.isEmpty()) {
                continue;
            }
            String[] words = part.split("\\s+");
            String direction = "";
            if (words.length == 2 && ("asc".equalsIgnoreCase(words[1]) || "desc".equalsIgnoreCase(words[1]))) {
                direction = " " + words[1].toUpperCase(Locale.ROOT);
            } else if (words.length != 1) {
                throw new IllegalArgumentException("Cannot read order by '" + part + "' on " + root.getName());
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(orderColumn(words[0], items)).append(direction);
        }
        return sb.toString();
    }

    private String orderColumn(String name, List<Item> items) {
        try {
            return resolve(name).sql;
        } catch (IllegalArgumentException e) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).name.equalsIgnoreCase(name)) {
                    return "c" + i;
                }
            }
            throw e;
        }
    }
}
