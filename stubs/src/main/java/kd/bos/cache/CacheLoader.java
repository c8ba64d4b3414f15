/*
 * Stand-in for the platform's caches (kd.bos.cache): what loads a value that is not cached yet.
 */
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {

    T load();
}
