/*
 * Stand-in for the platform's collection helpers (kd.bos.util): null-safe emptiness checks, the
 * same as the ORM layer's (kd.bos.orm.util.CollectionUtils).
 */
package kd.bos.util;

public final class CollectionUtils extends kd.bos.orm.util.CollectionUtils {

    private CollectionUtils() {
    }
}
