/*
 * Stand-in for the platform's entity metadata (kd.bos.dataentity.metadata.dynamicobject): a
 * property of a DynamicObjectType. Besides name, column (alias) and value class it keeps the store
 * type named in the metadata file (long, int, string, decimal, boolean, date, datetime, ref,
 * entry), from which the stand-in store derives column types and value conversions.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Class<?> propertyType;
    private final String alias;
    private final String storeType;
    private DynamicObjectType parent;
    private boolean primaryKey;

    public DynamicProperty(String name, Class<?> propertyType, String alias, String storeType) {
        this.name = name;
        this.propertyType = propertyType;
        this.alias = alias;
        this.storeType = storeType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The store type from the metadata file: long, int, string, decimal, boolean, date, ... */
    public String getStoreType() {
        return storeType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public String toString() {
        return name + " " + storeType;
    }
}
