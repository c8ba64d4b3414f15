/*
 * Stand-in for the platform's entity metadata (kd.bos.entity.property): a reference to a base-data
 * (or other) entity; the column f<name>id holds the referenced id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {

    private static final long serialVersionUID = 1L;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }

    /** Makes the reference point to that entity. */
    public void setBaseEntityId(String baseEntityId) {
        setComplexTypeName(baseEntityId);
    }
}
