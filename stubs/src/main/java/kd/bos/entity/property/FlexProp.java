/*
 * Stand-in for the platform's entity metadata (kd.bos.entity.property): a flex (assist-dimension)
 * property. Its column f<name>id holds an assist group id; the group's values are rows of the value
 * entity (gl_assist_bd: hg the group id, asstype the assist type's flex field, assval the value),
 * one row per dimension. In a query path "<flex>" or "<flex>.id" reads the group id,
 * "<flex>.<flex field>" (e.g. assgrp.f0001) the group's value of that dimension and "<flex>.value"
 * all the group's values as the JSON text the platform keeps as the group's value ({"f0001":1}).
 * The value entity is joined once per dimension: a left join, or an inner join where the type's
 * flex property is set so (withInnerJoin), which drops the rows without a value of that dimension.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class FlexProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    /** The value entity's properties: group id, flex field of the dimension, value. */
    public static final String GROUP = "hg";
    public static final String TYPE = "asstype";
    public static final String VALUE = "assval";
    /** The path segment that reads all of a group's values as JSON text. */
    public static final String GROUP_VALUES = "value";

    private final String valueEntity;
    private final boolean innerJoin;

    public FlexProp(String name, String alias, String valueEntity) {
        this(name, alias, valueEntity, false);
    }

    private FlexProp(String name, String alias, String valueEntity, boolean innerJoin) {
        super(name, Long.class, alias, "long");
        this.valueEntity = valueEntity;
        this.innerJoin = innerJoin;
    }

    public DynamicObjectType getValueType() {
        return EntityMetadataCache.getDataEntityType(valueEntity);
    }

    /** Whether the values are joined as an inner join. */
    public boolean isInnerJoin() {
        return innerJoin;
    }

    /** The same property with its values joined as an inner join (true) or a left join. */
    public FlexProp withInnerJoin(boolean inner) {
        return new FlexProp(getName(), getAlias(), valueEntity, inner);
    }
}
