/*
 * Stand-in for the platform's entity metadata (kd.bos.dataentity.metadata): the type of an entity
 * (main entity, base data or entry), named, with its table as alias and its primary key.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    /** The entity's name, e.g. gl_voucher. */
    String getName();

    /** The table that stores the entity, e.g. t_gl_voucher. */
    String getAlias();

    IDataEntityProperty getPrimaryKey();
}
