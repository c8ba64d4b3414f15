/*
 * Stand-in for the platform's entity metadata (kd.bos.entity.property): an entry collection.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
