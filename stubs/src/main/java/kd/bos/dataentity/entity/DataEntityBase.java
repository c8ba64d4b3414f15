/*
 * Stand-in for the platform's entities in memory (kd.bos.dataentity.entity): the base of an
 * entity object, which has a primary key value.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
