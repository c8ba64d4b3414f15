/*
 * Stand-in for the finance base-data module (kd.fi.bd): collects query filters one by one and
 * hands them over as an array.
 */
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFilterBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFilter[] toArray(QFilter[] array) {
        return filters.toArray(array);
    }
}
