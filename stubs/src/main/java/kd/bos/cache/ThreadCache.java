/*
 * Stand-in for the platform's caches (kd.bos.cache): values kept for the current thread (the
 * platform keeps them for the request the thread serves), by key.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    /** The cached value, or the loader's value, which is kept. */
    public static Object get(String key, CacheLoader<?> loader) {
        return get(key, loader, true);
    }

    /** The cached value, or the loader's value, kept when keep is true. */
    public static Object get(String key, CacheLoader<?> loader, boolean keep) {
        Map<String, Object> values = VALUES.get();
        Object value = values.get(key);
        if (value == null) {
            value = loader.load();
            if (keep && value != null) {
                values.put(key, value);
            }
        }
        return value;
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
