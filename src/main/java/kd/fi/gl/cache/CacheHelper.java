package kd.fi.gl.cache;

/**
 * Hands out the general ledger's shared caches, one per cache module.
 */
public class CacheHelper {

    private CacheHelper() {
    }

    /** The shared cache of that module; every call for a module sees the same values. */
    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(module);
    }
}
