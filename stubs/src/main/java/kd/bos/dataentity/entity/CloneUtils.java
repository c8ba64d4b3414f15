/*
 * Stand-in for the platform's entity cloning (kd.bos.dataentity.entity): copies an entity object.
 * Values are copied, entry rows are cloned row by row, referenced objects are shared; with
 * clearPrimaryKeyValue the copy and its entry rows have no key. Every property of a stand-in
 * entity is stored, so onlyDbProperty copies the same properties.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (DynamicProperty property : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(property);
            if (property.isPrimaryKey() && clearPrimaryKeyValue) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(property);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row));
                }
            } else {
                copy.set(property, value);
            }
        }
        return copy;
    }
}
