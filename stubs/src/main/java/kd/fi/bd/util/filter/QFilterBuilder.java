/*
 * Stand-in for the finance base-data module (kd.fi.bd): collects query filters one by one and
 * hands them over as an array.
 */
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    /** A builder holding the given filters. */
    public static QFilterBuilder create(QFilter[] filters) {
        QFilterBuilder builder = new QFilterBuilder();
        builder.filters.addAll(Arrays.asList(filters));
        return builder;
    }

    /** A builder holding the given filters but those on the property. */
    public static QFilterBuilder removeQFilter(QFilter[] filters, String property) {
        QFilterBuilder builder = new QFilterBuilder();
        for (QFilter filter : filters) {
            if (!property.equals(filter.getProperty())) {
                builder.filters.add(filter);
            }
        }
        return builder;
    }

    public QFilterBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFilterBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFilterBuilder add(Collection<QFilter> more) {
        filters.addAll(more);
        return this;
    }

    public QFilterBuilder addIn(String property, Collection<?> values) {
        return add(new QFilter(property, "in", values));
    }

    public QFilter[] toArray(QFilter[] array) {
        return filters.toArray(array);
    }
}
