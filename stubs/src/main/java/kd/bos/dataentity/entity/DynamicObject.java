/*
 * Stand-in for the platform's entities in memory (kd.bos.dataentity.entity): an entity object that
 * holds its values by property name (matched without regard to case). A reference holds the
 * referenced entity as a nested DynamicObject, an entry holds a DynamicObjectCollection of rows.
 * get also follows dotted paths through references ("company.id") and reads "<ref>_id" as the
 * referenced id. Typed getters convert the stored value; a missing number reads as 0, a missing
 * flag as false. An unknown property name fails, as on the platform.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Holds an entity's values in a map keyed by the lower-cased property name, so lookups ignore
 * case. get(String) tries a declared property first, then a dotted path whose head holds a nested
 * object, then a "<ref>_id" name, which reads a reference's primary key; any other name throws. An
 * entry collection is created empty and stored on its first read. set converts the value to the
 * property's Java class, and setting "<ref>_id" stores a plain long in the reference property.
 * Typed getters convert on read, and getLong and getInt take a referenced object's key.
 */
public class DynamicObject extends DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    /** The value of the type's primary key (id). */
    @Override
    public Object getPkValue() {
        DynamicProperty pk = dataEntityType.getPrimaryKey();
        if (pk != null) {
            return get(pk);
        }
        return dataEntityType.getProperty("id") == null ? null : get("id");
    }

    public boolean containsProperty(String name) {
        return dataEntityType.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty property = dataEntityType.getProperty(name);
        if (property != null) {
            return get(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && dataEntityType.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            throw new IllegalArgumentException("Property " + name.substring(0, dot) + " of " + dataEntityType.getName()
                    + " is no reference, cannot read " + name);
        }
        if (name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            DynamicProperty ref = dataEntityType.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object value = get(ref);
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
        }
        throw new IllegalArgumentException("Entity " + dataEntityType.getName() + " has no property " + name);
    }

    public Object get(IDataEntityProperty property) {
        String key = property.getName().toLowerCase(Locale.ROOT);
        Object value = values.get(key);
        if (value == null && property instanceof DynamicCollectionProperty) {
            value = new DynamicObjectCollection(
                    ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), this);
            values.put(key, value);
        }
        return value;
    }

    /** Sets a property's value; numbers are converted to the property's class. */
    public void set(String name, Object value) {
        DynamicProperty property = dataEntityType.getProperty(name);
        if (property == null) {
            if (name.toLowerCase(Locale.ROOT).endsWith("_id")
                    && dataEntityType.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
                property = dataEntityType.getProperty(name.substring(0, name.length() - 3));
                value = toLong(value);
            } else {
                throw new IllegalArgumentException("Entity " + dataEntityType.getName() + " has no property " + name);
            }
        }
        set(property, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        values.put(property.getName().toLowerCase(Locale.ROOT), convert(property.getPropertyType(), value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Integer value = (Integer) DataType.IntegerType.convert(pkOf(get(name)));
        return value == null ? 0 : value;
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = toBigDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        throw new ClassCastException("Property " + name + " of " + dataEntityType.getName() + " holds "
                + value.getClass().getName() + ", not a DynamicObject");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The number, or the key of a referenced object; 0 when missing or blank. */
    private static long toLong(Object value) {
        Long number = (Long) DataType.LongType.convert(pkOf(value));
        return number == null ? 0L : number;
    }

    private static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean toBoolean(Object value) {
        return Boolean.TRUE.equals(DataType.BooleanType.convert(value));
    }


    private static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            String text = value.toString().trim();
            return text.isEmpty() ? null : new BigDecimal(text);
        }
        throw new ClassCastException(value.getClass().getName() + " is no decimal");
    }

    private static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) value);
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        String text = value.toString().trim();
        return text.length() <= 10 ? java.sql.Date.valueOf(text) : Timestamp.valueOf(text);
    }

    /** Brings numbers, flags and dates to the property's class; other values stay as they are. */
    private static Object convert(Class<?> target, Object value) {
        if (value == null || target == null || target.isInstance(value) && !(value instanceof Timestamp)) {
            return value;
        }
        if (target == Long.class) {
            return toLong(value);
        }
        if (target == Integer.class && (value instanceof Number || value instanceof String)) {
            return (int) toLong(value);
        }
        if (target == BigDecimal.class && (value instanceof Number || value instanceof String)) {
            return toBigDecimal(value instanceof Double || value instanceof Float ? value.toString() : value);
        }
        if (target == Boolean.class) {
            return toBoolean(value);
        }
        if (target == Date.class) {
            return toDate(value);
        }
        if (target == String.class && value instanceof Character) {
            return value.toString();
        }
        return value;
    }
}
