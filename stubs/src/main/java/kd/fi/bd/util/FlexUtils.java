/*
 * Stand-in for the finance base-data module (kd.fi.bd): helpers for the assist dimensions (flex
 * fields) of report filters. A report's flex filter items name an assist type's flex field each
 * (e.g. f0001) and hold the values asked for: nothing, one value or a collection, where a value is
 * a base-data object (its id counts) or an id.
 */
package kd.fi.bd.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.business.vo.AssistFilterEntry;

public class FlexUtils {

    private FlexUtils() {
    }

    /** As buildAssistFilterInfo(filter, null) with the filter of the report query. */
    public static List<AssistFilterEntry> buildAssistFilterInfo(ReportQueryParam param) {
        return buildAssistFilterInfo(param.getFilter(), null);
    }

    /**
     * One entry per flex filter item, in the filter's order. Where the selected object (a row of
     * assist values, e.g. the row picked in a left-hand list) has a property named as the item,
     * its value replaces the item's values; otherwise the item's own values count.
     */
    public static List<AssistFilterEntry> buildAssistFilterInfo(FilterInfo filter, Object selectedObj) {
        List<AssistFilterEntry> entries = new ArrayList<>();
        if (filter == null) {
            return entries;
        }
        DynamicObject selected = selectedObj instanceof DynamicObject ? (DynamicObject) selectedObj : null;
        for (FilterItemInfo item : filter.getFlexFilterItems()) {
            if (item == null) {
                continue;
            }
            String property = item.getPropName();
            Object value = selected != null && selected.containsProperty(property)
                    ? selected.get(property) : item.getValue();
            entries.add(new AssistFilterEntry(property, ids(value)));
        }
        return entries;
    }

    /** The ids in a filter value: none for null or empty text, else each object's id or value. */
    private static Set<Object> ids(Object value) {
        Set<Object> ids = new LinkedHashSet<>();
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return ids;
        }
        if (value instanceof Collection) {
            for (Object one : (Collection<?>) value) {
                ids.addAll(ids(one));
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                ids.addAll(ids(Array.get(value, i)));
            }
        } else if (value instanceof DynamicObject) {
            ids.add(((DynamicObject) value).getPkValue());
        } else {
            ids.add(value);
        }
        return ids;
    }
}
