/*
 * Stand-in for the platform's entities in memory (kd.bos.dataentity.entity): a list of
 * DynamicObjects of one type, e.g. the entry rows of an entity or the rows of a query result.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    /** The object that owns these rows (an entity for its entries), or null. */
    public Object getParent() {
        return parent;
    }
}
