package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The assist dimensions (flex fields) of the general ledger, read from the assist types
 * (entity bd_asstacttype) by their flex field.
 */
public class FlexUtils {

    private FlexUtils() {
    }

    /** The flex properties of the given flex fields (f0001, ...), by flex field; unknown ones are left out. */
    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        Map<String, FlexProperty> map = new LinkedHashMap<>();
        if (flexFields == null || flexFields.length == 0) {
            return map;
        }
        for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype",
                "flexfield, name, valuetype, valuesource.number valuesource, disprops",
                new QFilter[]{new QFilter("flexfield", "in", Arrays.asList(flexFields))})) {
            String flexField = type.getString("flexfield");
            map.put(flexField, new FlexProperty(flexField, new LocaleString(type.getString("name")),
                    type.getString("valuetype"), type.getString("valuesource"), type.getString("disprops")));
        }
        return map;
    }

    /**
     * The flex properties of the given field keys, by key. A key is a flex field itself or a flex
     * field behind the path of the property that holds the values (assgrp.f0001); the property of
     * the flex field it ends with is returned.
     */
    public static Map<String, FlexProperty> batchGetRealFlexProperty(String[] fieldKeys) {
        Map<String, String> realByKey = new LinkedHashMap<>();
        for (String key : fieldKeys) {
            realByKey.put(key, key.substring(key.lastIndexOf('.') + 1));
        }
        Map<String, FlexProperty> byFlexField = batchGetFlexProperty(realByKey.values().toArray(new String[0]));
        Map<String, FlexProperty> map = new HashMap<>();
        realByKey.forEach((key, real) -> {
            if (byFlexField.containsKey(real)) {
                map.put(key, byFlexField.get(real));
            }
        });
        return map;
    }

    /** The name of the flex property in the current language. */
    public static String getFlexPropertyLocalName(FlexProperty property) {
        return property.getName() == null ? property.getFlexField() : property.getName().getLocaleValue();
    }

    /**
     * Readies the filter's assist-dimension items for a report: an item named by the path of the
     * property that holds the values (assgrp.f0001) is renamed to its flex field (f0001), unless
     * keepPath; items without a name are dropped.
     */
    public static void preInitFlexItem(FilterInfo filter, boolean keepPath) {
        List<FilterItemInfo> items = new ArrayList<>();
        for (FilterItemInfo item : filter.getFlexFilterItems()) {
            String name = item.getPropName();
            if (name == null || name.isEmpty()) {
                continue;
            }
            items.add(keepPath || name.indexOf('.') < 0 ? item
                    : new FilterItemInfo(name.substring(name.lastIndexOf('.') + 1), item.getValue(), item.getCompareType()));
        }
        filter.setFlexFilterItems(items);
    }
}
