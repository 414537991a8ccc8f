/* Stand-in for the host platform's base-data cache library (kd.bos.cache.bd): the shared (distributed) tier of the entity cache. */
package kd.bos.cache.bd;

import java.util.List;
import java.util.Map;

/**
 * The shared entity cache: regions of key to serialized-entity text, and, under a root type, the
 * list of sub-regions written for it. Timeouts are in seconds; zero or less means no expiry.
 */
public interface IDataEntityCache {

    /**
     * @return the values found for the keys (missing keys are left out)
     */
    List<String> get(String region, String[] keys);

    /**
     * @return the value, or null
     */
    String get(String region, String key);

    void put(String region, Map<String, String> values, int timeoutSeconds);

    void remove(String region);

    void remove(String[] regions);

    void remove(String region, String[] keys);

    /**
     * Registers sub-regions (the map keys) under the root type.
     */
    void putType(String rootType, Map<String, String> subTypes, int timeoutSeconds);

    /**
     * @return the sub-regions registered under the root type; empty when none
     */
    List<String> getTypes(String rootType);

    /**
     * @return whether the key is still present in the region
     */
    boolean existPreGet(String region, String key);
}
