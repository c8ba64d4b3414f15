/*
 * Stand-in for the platform's entity metadata (kd.bos.dataentity.metadata.dynamicobject): an entry
 * (child) collection of an entity; its rows have their own type and table.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, "", "entry");
        this.itemType = itemType;
    }

    /** The type of the collection's rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
