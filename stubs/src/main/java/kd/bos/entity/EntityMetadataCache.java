/*
 * Stand-in for the platform's metadata cache (kd.bos.entity): entity types by name, read once from
 * the metadata files by StandInMetadataReader.
 */
package kd.bos.entity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The type of that entity; an entity without metadata file fails. */
    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName.toLowerCase(Locale.ROOT), StandInMetadataReader::read);
    }
}
