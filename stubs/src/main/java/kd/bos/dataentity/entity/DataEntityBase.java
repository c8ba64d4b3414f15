/*
 * Stand-in for the platform's entities in memory (kd.bos.dataentity.entity): the base of an
 * entity object, which has a type and a primary key value.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {

    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();
}
