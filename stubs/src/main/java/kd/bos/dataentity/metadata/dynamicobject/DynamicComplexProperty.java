/*
 * Stand-in for the platform's entity metadata (kd.bos.dataentity.metadata.dynamicobject): a
 * reference to another entity. The column holds the referenced id; the referenced type is looked
 * up by name when asked for, so entities may refer to each other or to themselves, unless a type
 * was set with setComplexType.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class DynamicComplexProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private String complexTypeName;
    private DynamicObjectType complexType;

    public DynamicComplexProperty(String name, String alias, String complexTypeName) {
        super(name, DynamicObject.class, alias, "ref");
        this.complexTypeName = complexTypeName;
    }

    /** The name of the referenced entity, e.g. bd_accountview. */
    public String getComplexTypeName() {
        return complexTypeName;
    }

    protected void setComplexTypeName(String complexTypeName) {
        this.complexTypeName = complexTypeName;
        this.complexType = null;
    }

    public DynamicObjectType getComplexType() {
        return complexType != null ? complexType : EntityMetadataCache.getDataEntityType(complexTypeName);
    }

    /** Makes the reference point to that type (and its entity name). */
    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
        this.complexTypeName = complexType.getName();
    }
}
