/*
 * Stand-in for the platform's business-data service (kd.bos.servicehelper): loads entities by key
 * or by filter as DynamicObjects typed from the metadata, with references as nested objects and
 * entries as collections (see kd.bos.orm.StandInLoader). The ...FromCache variants read the store
 * as the others do. A key with no row gives null.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.StandInLoader;
import kd.bos.orm.StandInQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    /** Reads only the named properties (and the key). */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName), selectProperties);
    }

    /** Reads the entity as the given type describes it. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type, null);
    }

    private static DynamicObject loadSingle(Object pk, DynamicObjectType type, String selectProperties) {
        Map<Object, DynamicObject> loaded = StandInLoader.load(type, Collections.singletonList(pk), selectProperties);
        return loaded.isEmpty() ? null : loaded.values().iterator().next();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    /** The entities that pass the filters. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return loadByFilter(entityName, selectProperties, filters).values().toArray(new DynamicObject[0]);
    }

    /** The entities of those keys that exist, by key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return StandInLoader.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pks), null);
    }

    /** The entities that pass the filters, by key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return loadByFilter(entityName, selectProperties, filters);
    }

    private static Map<Object, DynamicObject> loadByFilter(String entityName, String selectProperties,
            QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return StandInLoader.load(type, StandInQuery.primaryKeys(type, filters, null, -1), selectProperties);
    }
}
