/*
 * Stand-in for the platform's entity metadata (kd.bos.entity.property): a text property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public VarcharProp(String name, String alias) {
        super(name, String.class, alias, "string");
    }
}
