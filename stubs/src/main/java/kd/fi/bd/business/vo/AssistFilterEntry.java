/*
 * Stand-in for the finance base-data module (kd.fi.bd): one assist-dimension condition of a query,
 * the assist type's flex field (the property name of the report's flex filter item, e.g. f0001)
 * with the values asked for; no values means any value of that dimension.
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssistFilterEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final Set<Object> values;

    public AssistFilterEntry(String property, Set<Object> values) {
        this.property = property;
        this.values = values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
    }

    /** The assist type's flex field. */
    public String getProperty() {
        return property;
    }

    /** Whether the dimension's values are free text (value type "3" of its assist type). */
    public boolean isManualAssist() {
        DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "valuetype",
                new QFilter[]{new QFilter("flexfield", "=", property)});
        return type != null && "3".equals(type.getString("valuetype"));
    }

    /** The values asked for; empty when any value will do. */
    public Set<Object> getValues() {
        return Collections.unmodifiableSet(values);
    }
}
