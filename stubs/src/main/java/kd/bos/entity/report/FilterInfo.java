/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): the filter of a report
 * query. It holds the filter panel's items and the common filters that the user set per entity.
 * Getters by name read the item of that property; a missing item reads as null, 0 or false.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<FilterItemInfo> flexFilterItems = new ArrayList<>();
    private List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private Map<String, QFilter> commFilter = new HashMap<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<FilterItemInfo> filterItems) {
        this.filterItems = filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    /** The item of that property, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equalsIgnoreCase(propName)) {
                return item;
            }
        }
        return null;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }

    public long getLong(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? 0L : item.getLong();
    }

    public int getInt(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? 0 : item.getInt();
    }

    public boolean getBoolean(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item != null && item.getBoolean();
    }

    public Date getDate(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDate();
    }

    public DynamicObject getDynamicObject(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDynamicObject();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDynamicObjectCollection();
    }

    /** The common filter that the user set on that entity, or null. */
    public QFilter getCommFilter(String entityName) {
        return commFilter.get(entityName);
    }

    public void setCommFilter(String entityName, QFilter filter) {
        commFilter.put(entityName, filter);
    }
}
