/*
 * Stand-in for the platform's entity metadata (kd.bos.dataentity.metadata.dynamicobject): the type
 * of a DynamicObject, its properties by name (matched without regard to case) and its primary key.
 * Entity types read from the metadata files extend it (kd.bos.entity); query results get a plain
 * type with one property per selected field.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private String alias;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicProperty primaryKey;
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The owning type of an entry type; null for a main entity. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public List<DynamicProperty> getProperties() {
        return Collections.unmodifiableList(new ArrayList<>(properties.values()));
    }

    /** The property of that name, or null. */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    /** Registers the property and makes it the primary key. */
    public void registerPrimaryKey(DynamicProperty property) {
        property.setPrimaryKey(true);
        registerProperty(property);
        this.primaryKey = property;
    }

    @Override
    public String toString() {
        return name;
    }
}
