/*
 * Stand-in for the platform's thread cache (kd.bos.cache): values that one part of a request
 * (e.g. a form plug-in) puts for the later parts running on the same thread.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    /** The value put under the key on this thread, or null. */
    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }
}
