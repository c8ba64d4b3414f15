package kd.fi.gl.cache;

/**
 * The areas of the general ledger's shared cache; each keeps its own keys.
 */
public enum CacheModule {
    report, periodClose
}
