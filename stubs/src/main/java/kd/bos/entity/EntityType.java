/*
 * Stand-in for the platform's entity metadata (kd.bos.entity): an entity type read from the
 * metadata files; adds the field maps that callers read.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this level by name: values and references, without the key and entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getProperties()) {
            if (!property.isPrimaryKey() && !(property instanceof DynamicCollectionProperty)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** The fields of this level and of its entries by name; a name on this level comes first. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = getFields();
        for (DynamicProperty property : getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (itemType instanceof EntityType) {
                    ((EntityType) itemType).getAllFields().forEach(fields::putIfAbsent);
                }
            }
        }
        return fields;
    }
}
