/* Stand-in for the host platform's cache library (kd.bos.cache): hands out in-memory local caches, one per account and region. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates local memory caches. The same account and region always give the same cache instance.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * @param info settings used when the cache is created; not enforced by this in-memory cache
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo info) {
        return caches.computeIfAbsent(accountId + "/" + region, k -> new MapLocalMemoryCache());
    }

    private static final class MapLocalMemoryCache implements LocalMemoryCache {

        private final Map<String, Object> map = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            return key == null ? null : map.get(key);
        }

        @Override
        public void put(String key, Object value) {
            if (key == null) {
                return;
            }
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }

        @Override
        public void remove(String... keys) {
            if (keys == null) {
                return;
            }
            for (String key : keys) {
                if (key != null) {
                    map.remove(key);
                }
            }
        }
    }
}
