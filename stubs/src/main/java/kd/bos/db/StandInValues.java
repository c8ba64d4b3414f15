/*
 * Stand-in store helper (not a platform type): how entity property values are stored in the
 * stand-in H2 database and read back. Store types come from the metadata files:
 *   long, key                            -> BIGINT, default 0      -> Long
 *   ref                                  -> as the referenced entity's key (BIGINT, or VARCHAR
 *                                           for an entity with "pkType": "string")
 *   int                                  -> INT, default 0         -> Integer
 *   decimal                              -> DECIMAL(28,10), def. 0 -> BigDecimal
 *   boolean                              -> CHAR(1) '1'/'0', def. '0' (as the platform stores flags) -> Boolean
 *   string                               -> VARCHAR                -> String
 *   date, datetime                       -> TIMESTAMP              -> java.util.Date
 */
package kd.bos.db;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class StandInValues {

    private StandInValues() {
    }

    /** The store type, for a reference the store type of the referenced entity's key. */
    public static String storeType(DynamicProperty property) {
        if (property instanceof DynamicComplexProperty) {
            return ((DynamicComplexProperty) property).getComplexType().getPrimaryKey().getStoreType();
        }
        return property.getStoreType();
    }

    /** Whether a value read from a reference column names an entity (not null, 0 or blank). */
    public static boolean isReference(Object id) {
        if (id == null) {
            return false;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() != 0L;
        }
        return !id.toString().trim().isEmpty();
    }

    /** The column definition of a property, for CREATE TABLE. */
    public static String sqlType(DynamicProperty property) {
        switch (storeType(property)) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(28,10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "string":
                return "VARCHAR";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            default:
                throw new IllegalArgumentException("No column type for " + property);
        }
    }

    /** The data set field type of a property's values. */
    public static DataType dataType(DynamicProperty property) {
        switch (storeType(property)) {
            case "long":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
            case "datetime":
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    /** A value read from a property's column, as the property's Java class (a date as java.util.Date). */
    public static Object fromDb(DynamicProperty property, Object raw) {
        Object value = dataType(property).convert(raw);
        return value instanceof Date ? toDate(value) : value;
    }

    /** A filter value for a property's column, converted to what the column stores. */
    public static Object toDb(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        Object stored = dataType(property).convert(value);
        if (stored instanceof Boolean) {
            return (Boolean) stored ? "1" : "0";
        }
        return stored instanceof Date ? new Timestamp(((Date) stored).getTime()) : stored;
    }

    /** A parameter for hand-written SQL: text for a Character, a Timestamp for a date. */
    public static Object toJdbc(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
        }
        return value;
    }

    /** A value read by hand-written SQL: dates as java.util.Date, other values as JDBC gives them. */
    public static Object fromJdbc(Object raw) {
        if (raw instanceof Date || raw instanceof LocalDate || raw instanceof LocalDateTime) {
            return toDate(raw);
        }
        return raw;
    }

    /** The data set field type of a JDBC column type. */
    public static DataType dataTypeOfJdbc(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    /** The date as a plain java.util.Date, read as the data set engine reads dates. */
    private static Date toDate(Object value) {
        return new Date(((Date) DataType.DateType.convert(value)).getTime());
    }
}
