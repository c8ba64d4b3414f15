/*
 * Stand-in for the platform's ORM utilities (kd.bos.orm.util): null-safe emptiness checks.
 */
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

    protected CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
