/*
 * Stand-in for the platform's entity metadata (kd.bos.dataentity.metadata): one property of an
 * entity type, named, with its column as alias and the Java class of its value.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The column that stores the property, e.g. forgid; empty for an entry collection. */
    String getAlias();

    /** The Java class of the value: Long, String, BigDecimal, ... DynamicObject for a reference. */
    Class<?> getPropertyType();
}
