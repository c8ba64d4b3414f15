/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): one filter item of a report
 * query, a property name with its value. A base-data value is a DynamicObject; typed getters read
 * its primary key where a number is asked for.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterItemInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String propName;
    private Object value;
    private String compareType = "=";

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this(propName, value);
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    /** The number, or the primary key of a base-data value; 0 when empty. */
    public long getLong() {
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt() {
        return (int) getLong();
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public Date getDate() {
        return (Date) value;
    }

    public DynamicObject getDynamicObject() {
        return (DynamicObject) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        return (DynamicObjectCollection) value;
    }

    /** A copy with the same property, value and compare type. */
    @Override
    public FilterItemInfo clone() {
        try {
            return (FilterItemInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
