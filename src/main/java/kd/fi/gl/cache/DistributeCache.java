package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The general ledger's shared cache of text values, one key space per cache module. Values live as
 * long as the process.
 */
public class DistributeCache {

    private static final Map<CacheModule, Map<String, String>> STORE = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    public DistributeCache(CacheModule module) {
        this.values = STORE.computeIfAbsent(module, key -> new ConcurrentHashMap<>());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
