/*
 * Stand-in for the platform's entity serializer (kd.bos.dataentity.serialization): writes a
 * DynamicObject as JSON text and reads it back under a given type. The text is one JSON object of
 * the values that are set, by property name: a reference as the nested object of the referenced
 * entity (or its bare id when only the id is held), an entry as an array of row objects, a date as
 * its epoch milliseconds. SerializationUtils uses the same form for entities inside other values.
 */
package kd.bos.dataentity.serialization;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntitySerializer {

    private DataEntitySerializer() {
    }

    /** The entity's values as JSON text. */
    public static String serializerToString(DynamicObject dataEntity) {
        return toJson(dataEntity).toJSONString();
    }

    /** The entity that serializerToString wrote, read under that type; a value of no property of it fails. */
    public static Object deSerializerFromString(String text, IDataEntityType dataEntityType) {
        if (!(dataEntityType instanceof DynamicObjectType)) {
            throw new IllegalArgumentException("Cannot read an entity of type " + dataEntityType);
        }
        return fromJson(JSON.parseObject(text), (DynamicObjectType) dataEntityType);
    }

    static JSONObject toJson(DynamicObject dataEntity) {
        JSONObject json = new JSONObject(true);
        for (DynamicProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            Object value = dataEntity.get(property);
            if (value == null) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                json.put(property.getName(), rows);
            } else if (value instanceof DynamicObject) {
                json.put(property.getName(), toJson((DynamicObject) value));
            } else if (value instanceof Date) {
                json.put(property.getName(), ((Date) value).getTime());
            } else {
                json.put(property.getName(), value);
            }
        }
        return json;
    }

    static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject dataEntity = new DynamicObject(type);
        for (String name : json.keySet()) {
            DynamicProperty property = type.getProperty(name);
            if (property == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
            }
            Object value = json.get(name);
            if (value == null) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(property);
                for (Object row : (JSONArray) value) {
                    rows.add(fromJson((JSONObject) row, rowType));
                }
            } else if (property instanceof DynamicComplexProperty && value instanceof JSONObject) {
                dataEntity.set(property, fromJson((JSONObject) value, ((DynamicComplexProperty) property).getComplexType()));
            } else if (Date.class.equals(property.getPropertyType()) && value instanceof Number) {
                dataEntity.set(property, new Date(((Number) value).longValue()));
            } else {
                dataEntity.set(property, value);
            }
        }
        return dataEntity;
    }
}
