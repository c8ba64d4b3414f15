/*
 * Stand-in for the finance base-data module (kd.fi.bd): a builder of entity query conditions.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects the conditions of an entity query one by one; all of them must hold (they are handed to
 * the query as one QFilter array).
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(Collection<QFilter> qFilters) {
        filters.addAll(qFilters);
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
