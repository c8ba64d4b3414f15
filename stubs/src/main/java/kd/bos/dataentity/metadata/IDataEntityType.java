/*
 * Stand-in for the platform's entity metadata (kd.bos.dataentity.metadata): the type of an entity
 * (main entity, base data or entry) with its primary key.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    IDataEntityProperty getPrimaryKey();
}
