/* Stand-in for the host platform's cache library (kd.bos.cache): a process-local key/object cache. */
package kd.bos.cache;

/**
 * A process-local cache of objects by key.
 */
public interface LocalMemoryCache {

    /**
     * @return the cached object, or null
     */
    Object get(String key);

    /**
     * Caches the object; a null value removes the key.
     */
    void put(String key, Object value);

    void remove(String... keys);
}
