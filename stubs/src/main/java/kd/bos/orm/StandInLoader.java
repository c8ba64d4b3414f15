/*
 * Stand-in for the platform's business-object loader (not a platform type): loads entities by key
 * from the stand-in tables as DynamicObjects typed from the metadata. Values come as the
 * property's class, entries as DynamicObjectCollections ordered by seq, references as nested
 * DynamicObjects loaded from their own tables with their values and entries; the references of
 * those nested objects hold only the referenced id, and for base data its number and name (one
 * level deep, as the platform loads referenced base data with few fields). A reference that is 0 or whose row is missing is null.
 * With select properties only the named properties of the loaded entity are read (the first part
 * of a dotted name: "entryentity.checkitem" reads the entry entryentity); the key always is.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.StandInDatabase;
import kd.bos.db.StandInValues;
import kd.bos.entity.BasedataEntityType;

/**
 * Collects the keys in database form, dropping nulls and duplicates, and reads the main table with
 * one IN query per batch of 500 keys. Plain columns are set straight from each row. Reference
 * columns are queued as pending references, and so are the columns of entry rows, which are read
 * per owner afterwards; an entry's own nested collections are not read. resolve then loads each
 * referenced entity once per level for all queued ids, calling loadLevel again with depth + 1, so
 * the depth limit decides where the recursion stops. load keeps the order of the keys it was given
 * and leaves out keys with no row.
 */
public final class StandInLoader {

    /** Nested objects down to this depth are loaded with their values; deeper ones hold only the id. */
    private static final int LOADED_DEPTH = 1;
    private static final int BATCH = 500;

    private StandInLoader() {
    }

    /** The entities of those keys that exist, by key (a Long for long keys), in the order of the keys. */
    public static Map<Object, DynamicObject> load(DynamicObjectType type, Collection<?> pks, String selectProperties) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Object pk : pks) {
            Object id = StandInValues.toDb(type.getPrimaryKey(), pk);
            if (id != null) {
                ids.add(id);
            }
        }
        Map<Object, DynamicObject> loaded = loadLevel(type, ids, selected(selectProperties), 0);
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject object = loaded.get(id);
            if (object != null) {
                result.put(id, object);
            }
        }
        return result;
    }

    private static Set<String> selected(String selectProperties) {
        if (selectProperties == null || selectProperties.trim().isEmpty() || "*".equals(selectProperties.trim())) {
            return null;
        }
        Set<String> names = new HashSet<>();
        for (String part : selectProperties.split(",")) {
            String name = part.trim().split("\\s+")[0];
            if (!name.isEmpty()) {
                int dot = name.indexOf('.');
                names.add((dot > 0 ? name.substring(0, dot) : name).toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    /** A reference waiting for its object. */
    private static final class PendingReference {
        final DynamicObject owner;
        final DynamicComplexProperty property;
        final Object id;

        PendingReference(DynamicObject owner, DynamicComplexProperty property, Object id) {
            this.owner = owner;
            this.property = property;
            this.id = id;
        }
    }

    private static Map<Object, DynamicObject> loadLevel(DynamicObjectType type, Collection<Object> ids,
            Set<String> only, int depth) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        if (ids.isEmpty()) {
            return objects;
        }
        List<DynamicProperty> columns = new ArrayList<>();
        List<DynamicCollectionProperty> entries = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (property.isPrimaryKey() || only != null && !only.contains(property.getName())) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                entries.add((DynamicCollectionProperty) property);
            } else {
                columns.add(property);
            }
        }
        List<PendingReference> references = new ArrayList<>();
        DynamicProperty key = type.getPrimaryKey();
        for (List<Object> batch : batches(ids)) {
            String sql = "SELECT " + key.getAlias() + columnList(columns) + " FROM " + type.getAlias() + " WHERE "
                    + key.getAlias() + " IN (" + marks(batch.size()) + ")";
            StandInDatabase.query(sql, batch, rs -> {
                while (rs.next()) {
                    DynamicObject object = new DynamicObject(type);
                    Object id = StandInValues.fromDb(key, rs.getObject(1));
                    object.set(key, id);
                    read(object, columns, rs, 2, references);
                    objects.put(id, object);
                }
                return null;
            });
        }
        for (DynamicCollectionProperty entry : entries) {
            loadEntries(entry, objects, references);
        }
        resolve(references, depth);
        return objects;
    }

    private static void loadEntries(DynamicCollectionProperty entry, Map<Object, DynamicObject> owners,
            List<PendingReference> references) {
        DynamicObjectType itemType = entry.getDynamicCollectionItemPropertyType();
        DynamicProperty key = itemType.getPrimaryKey();
        List<DynamicProperty> columns = new ArrayList<>();
        for (DynamicProperty property : itemType.getProperties()) {
            if (!property.isPrimaryKey() && !(property instanceof DynamicCollectionProperty)) {
                columns.add(property);
            }
        }
        DynamicProperty ownerKey = ((DynamicObjectType) entry.getParent()).getPrimaryKey();
        for (List<Object> batch : batches(owners.keySet())) {
            String sql = "SELECT fid, " + key.getAlias() + columnList(columns) + " FROM " + itemType.getAlias()
                    + " WHERE fid IN (" + marks(batch.size()) + ") ORDER BY fid, fseq, " + key.getAlias();
            StandInDatabase.query(sql, batch, rs -> {
                while (rs.next()) {
                    DynamicObject owner = owners.get(StandInValues.fromDb(ownerKey, rs.getObject(1)));
                    DynamicObjectCollection rows = (DynamicObjectCollection) owner.get(entry);
                    DynamicObject row = new DynamicObject(itemType);
                    row.set(key, StandInValues.fromDb(key, rs.getObject(2)));
                    read(row, columns, rs, 3, references);
                    rows.add(row);
                }
                return null;
            });
        }
    }

    private static void read(DynamicObject object, List<DynamicProperty> columns, java.sql.ResultSet rs, int first,
            List<PendingReference> references) throws java.sql.SQLException {
        for (int i = 0; i < columns.size(); i++) {
            DynamicProperty property = columns.get(i);
            Object value = StandInValues.fromDb(property, rs.getObject(first + i));
            if (property instanceof DynamicComplexProperty) {
                if (StandInValues.isReference(value)) {
                    references.add(new PendingReference(object, (DynamicComplexProperty) property, value));
                }
            } else {
                object.set(property, value);
            }
        }
    }

    /** Loads the referenced objects, per referenced entity in one go, and sets them. */
    private static void resolve(List<PendingReference> references, int depth) {
        Map<String, Set<Object>> idsByEntity = new LinkedHashMap<>();
        for (PendingReference reference : references) {
            idsByEntity.computeIfAbsent(reference.property.getComplexTypeName(), k -> new LinkedHashSet<>())
                    .add(reference.id);
        }
        Map<String, Map<Object, DynamicObject>> loaded = new LinkedHashMap<>();
        for (PendingReference reference : references) {
            String entity = reference.property.getComplexTypeName();
            if (!loaded.containsKey(entity)) {
                DynamicObjectType refType = reference.property.getComplexType();
                if (depth < LOADED_DEPTH) {
                    loaded.put(entity, loadLevel(refType, idsByEntity.get(entity), null, depth + 1));
                } else {
                    Map<Object, DynamicObject> keysOnly = new LinkedHashMap<>();
                    for (Object id : idsByEntity.get(entity)) {
                        DynamicObject object = new DynamicObject(refType);
                        object.set(refType.getPrimaryKey(), id);
                        keysOnly.put(id, object);
                    }
                    if (refType instanceof BasedataEntityType) {
                        BasedataEntityType basedata = (BasedataEntityType) refType;
                        keysOnly.putAll(loadLevel(refType, idsByEntity.get(entity), new HashSet<>(Arrays.asList(
                                basedata.getNumberProperty(), basedata.getNameProperty())), depth + 1));
                    }
                    loaded.put(entity, keysOnly);
                }
            }
            reference.owner.set(reference.property, loaded.get(entity).get(reference.id));
        }
    }

    private static String columnList(List<DynamicProperty> columns) {
        StringBuilder sb = new StringBuilder();
        for (DynamicProperty property : columns) {
            sb.append(", ").append(property.getAlias());
        }
        return sb.toString();
    }

    private static String marks(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    private static List<List<Object>> batches(Collection<Object> ids) {
        List<List<Object>> batches = new ArrayList<>();
        List<Object> batch = new ArrayList<>();
        for (Object id : ids) {
            batch.add(id);
            if (batch.size() == BATCH) {
                batches.add(batch);
                batch = new ArrayList<>();
            }
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }
}
