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

public class FilterInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<FilterItemInfo> flexFilterItems = new ArrayList<>();
    private List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private Map<String, QFilter> commFilter = new HashMap<>();
    private Map<String, List<Object>> fastFilter = new HashMap<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private Map<String, Object> otherEntryFilter = new HashMap<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    /** The assist-dimension items: one per assist type, named by its flex field (f0001, ...). */
    public List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    public void setFlexFilterItems(List<FilterItemInfo> flexFilterItems) {
        this.flexFilterItems = flexFilterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    public void setTableHeadFilterItems(List<FilterItemInfo> tableHeadFilterItems) {
        this.tableHeadFilterItems = tableHeadFilterItems;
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

    /** Whether the filter has an item of that property. */
    public boolean containProp(String propName) {
        return getFilterItem(propName) != null;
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

    /** The common filters by entity name. */
    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public void setCommFilter(Map<String, QFilter> commFilter) {
        this.commFilter = commFilter;
    }

    /** The common filters by entity name, as lists of filters. */
    public Map<String, List<QFilter>> getCommFilters() {
        Map<String, List<QFilter>> filters = new HashMap<>();
        commFilter.forEach((entity, filter) -> {
            List<QFilter> list = new ArrayList<>(1);
            list.add(filter);
            filters.put(entity, list);
        });
        return filters;
    }

    /** The quick-search filter: the values searched for, by field. */
    public Map<String, List<Object>> getFastFilter() {
        return fastFilter;
    }

    public void setFastFilter(Map<String, List<Object>> fastFilter) {
        this.fastFilter = fastFilter;
    }

    /** Further filters the report form adds to the query. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The values of the filter panel's entry grids (e.g. a custom sort entry), by entry name. */
    public Map<String, Object> getOtherEntryFilter() {
        return otherEntryFilter;
    }

    public void setOtherEntryFilter(Map<String, Object> otherEntryFilter) {
        this.otherEntryFilter = otherEntryFilter;
    }

    /**
     * A copy whose item lists and filter maps are its own, with each item copied; the values the
     * items hold are shared.
     */
    @Override
    public FilterInfo clone() {
        try {
            FilterInfo copy = (FilterInfo) super.clone();
            copy.filterItems = cloneItems(filterItems);
            copy.flexFilterItems = cloneItems(flexFilterItems);
            copy.tableHeadFilterItems = cloneItems(tableHeadFilterItems);
            copy.commFilter = new HashMap<>(commFilter);
            copy.fastFilter = new HashMap<>(fastFilter);
            copy.qFilters = new ArrayList<>(qFilters);
            copy.otherEntryFilter = new HashMap<>(otherEntryFilter);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<FilterItemInfo> cloneItems(List<FilterItemInfo> items) {
        List<FilterItemInfo> copies = new ArrayList<>(items.size());
        for (FilterItemInfo item : items) {
            copies.add(item == null ? null : item.clone());
        }
        return copies;
    }
}
