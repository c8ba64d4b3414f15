/*
 * Stand-in for the platform's metadata service (kd.bos.servicehelper): entity types by name, from
 * the metadata files (EntityMetadataCache).
 */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
