/*
 * Stand-in for the platform's serialization helpers (kd.bos.dataentity.serialization), on fastjson.
 * toJsonString/fromJsonString write and read plain JSON; as the platform's reader, fromJsonString
 * gives a JSON object inside a list or map as a LinkedHashMap and an array as an ArrayList. serializeToBase64 keeps the Java types so
 * that deSerializeFromBase64 gives back an equal object graph: the text is the value's class name,
 * a line break and its JSON written with class names (@type), all in Base64. DynamicObjects and
 * DynamicObjectCollections inside are written in DataEntitySerializer's form together with their
 * type: an entity from the metadata by name ("bd_closecheckitem", an entry as
 * "bd_closecheckitem.entryentity"), any other type by its list of properties.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class SerializationUtils {

    private static final SerializeConfig SERIALIZE_CONFIG = new SerializeConfig();
    private static final ParserConfig PARSER_CONFIG = new ParserConfig();

    static {
        SERIALIZE_CONFIG.put(DynamicObject.class, new EntityCodec());
        SERIALIZE_CONFIG.put(DynamicObjectCollection.class, new EntityCodec());
        PARSER_CONFIG.putDeserializer(DynamicObject.class, new EntityCodec());
        PARSER_CONFIG.putDeserializer(DynamicObjectCollection.class, new EntityCodec());
        PARSER_CONFIG.setAutoTypeSupport(true);
        // The project's own classes are trusted; fastjson matches accept prefixes of four or more
        // characters.
        PARSER_CONFIG.addAccept("kd.bos.");
        PARSER_CONFIG.addAccept("kd.fi.");
    }

    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T fromJsonString(String text, Class<T> clazz) {
        return clazz.cast(plain(JSON.parseObject(text, clazz, Feature.OrderedField)));
    }

    /** The value with its JSON objects and arrays as LinkedHashMaps and ArrayLists. */
    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    /** The value with its Java types, as Base64 text; null stays null. */
    public static String serializeToBase64(Object object) {
        if (object == null) {
            return null;
        }
        String json = JSON.toJSONString(object, SERIALIZE_CONFIG, SerializerFeature.WriteClassName,
                SerializerFeature.DisableCircularReferenceDetect);
        String text = object.getClass().getName() + "\n" + json;
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The value that serializeToBase64 wrote; null stays null. */
    public static Object deSerializeFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        String text = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        int lineBreak = text.indexOf('\n');
        if (lineBreak < 0) {
            throw new IllegalArgumentException("Not a value written by serializeToBase64");
        }
        String json = text.substring(lineBreak + 1);
        Class<?> clazz;
        try {
            clazz = Class.forName(text.substring(0, lineBreak), false, SerializationUtils.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown class of a serialized value: " + text.substring(0, lineBreak), e);
        }
        // Arrays and plain collections carry no @type of their own, so they are read as their
        // class; everything else names its type in the text.
        if (clazz.isArray() || Collection.class.isAssignableFrom(clazz) && !DynamicObjectCollection.class.equals(clazz)) {
            return JSON.parseObject(json, clazz, PARSER_CONFIG);
        }
        return JSON.parse(json, PARSER_CONFIG);
    }

    /** The name of a metadata type, or the description of any other type. */
    private static Object describeType(DynamicObjectType type) {
        if (type instanceof EntityType) {
            StringBuilder path = new StringBuilder(type.getName());
            for (DynamicObjectType parent = type.getParent(); parent != null; parent = parent.getParent()) {
                path.insert(0, parent.getName() + ".");
            }
            return path.toString();
        }
        JSONObject description = new JSONObject(true);
        description.put("name", type.getName());
        JSONArray properties = new JSONArray();
        for (DynamicProperty property : type.getProperties()) {
            if (property.getClass() != DynamicProperty.class) {
                throw new IllegalArgumentException("Cannot serialize property " + property.getName() + " of type "
                        + type.getName() + ": only values are kept for types without metadata");
            }
            JSONObject item = new JSONObject(true);
            item.put("name", property.getName());
            item.put("class", property.getPropertyType().getName());
            item.put("alias", property.getAlias());
            item.put("storeType", property.getStoreType());
            item.put("primaryKey", property.isPrimaryKey());
            properties.add(item);
        }
        description.put("properties", properties);
        return description;
    }

    private static DynamicObjectType resolveType(Object description) {
        if (description instanceof String) {
            String[] path = ((String) description).split("\\.");
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(path[0]);
            for (int i = 1; i < path.length; i++) {
                DynamicProperty entry = type.getProperty(path[i]);
                if (!(entry instanceof DynamicCollectionProperty)) {
                    throw new IllegalArgumentException("Entity " + type.getName() + " has no entry " + path[i]);
                }
                type = ((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType();
            }
            return type;
        }
        JSONObject json = (JSONObject) description;
        DynamicObjectType type = new DynamicObjectType(json.getString("name"));
        for (Object item : json.getJSONArray("properties")) {
            JSONObject property = (JSONObject) item;
            Class<?> clazz;
            try {
                clazz = Class.forName(property.getString("class"));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Unknown property class " + property.getString("class"), e);
            }
            DynamicProperty dynamicProperty = new DynamicProperty(property.getString("name"), clazz,
                    property.getString("alias"), property.getString("storeType"));
            if (property.getBooleanValue("primaryKey")) {
                type.registerPrimaryKey(dynamicProperty);
            } else {
                type.registerProperty(dynamicProperty);
            }
        }
        return type;
    }

    /**
     * Writes a DynamicObject as {"@type", "entityType", "value"} and a DynamicObjectCollection as
     * {"@type", "entityType", "rows"}, and reads them back.
     */
    private static final class EntityCodec implements ObjectSerializer, ObjectDeserializer {

        @Override
        public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
                throws IOException {
            if (object == null) {
                serializer.writeNull();
                return;
            }
            JSONObject json = new JSONObject(true);
            json.put(JSON.DEFAULT_TYPE_KEY, object.getClass().getName());
            if (object instanceof DynamicObject) {
                DynamicObject entity = (DynamicObject) object;
                json.put("entityType", describeType(entity.getDynamicObjectType()));
                json.put("value", DataEntitySerializer.toJson(entity));
            } else {
                DynamicObjectCollection rows = (DynamicObjectCollection) object;
                if (rows.getDynamicObjectType() == null && !rows.isEmpty()) {
                    throw new IllegalArgumentException("Cannot serialize a DynamicObjectCollection without row type");
                }
                json.put("entityType", rows.getDynamicObjectType() == null ? null
                        : describeType(rows.getDynamicObjectType()));
                JSONArray values = new JSONArray();
                for (DynamicObject row : rows) {
                    values.add(DataEntitySerializer.toJson(row));
                }
                json.put("rows", values);
            }
            serializer.getWriter().write(json.toJSONString());
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            JSONObject json = new JSONObject(true);
            // Called at the opening brace, the parser meets the @type key and comes back here for
            // the rest, whose result it returns; called after @type, the rest lands in json.
            Object parsed = parser.parseObject(json, fieldName);
            if (parsed instanceof DynamicObject || parsed instanceof DynamicObjectCollection) {
                return (T) parsed;
            }
            Object typeDescription = json.get("entityType");
            DynamicObjectType entityType = typeDescription == null ? null : resolveType(typeDescription);
            if (json.containsKey("value")) {
                return (T) DataEntitySerializer.fromJson(json.getJSONObject("value"), entityType);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(entityType, null);
            for (Object row : json.getJSONArray("rows")) {
                rows.add(DataEntitySerializer.fromJson((JSONObject) row, entityType));
            }
            return (T) rows;
        }

        @Override
        public int getFastMatchToken() {
            return 12; // JSONToken.LBRACE
        }
    }
}
