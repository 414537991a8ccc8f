/* Stand-in for the host platform's base-data cache library (kd.bos.cache.bd): one in-memory shared entity cache for this JVM. */
package kd.bos.cache.bd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the shared entity cache. Everything runs in one JVM, so the cache is an in-memory map and
 * {@link #isDistributeCache()} is false.
 */
public final class BaseDataCacheFactory {

    private static final IDataEntityCache CACHE = new MemoryDataEntityCache();

    private BaseDataCacheFactory() {
    }

    public static IDataEntityCache getCache() {
        return CACHE;
    }

    public static boolean isDistributeCache() {
        return false;
    }

    private static final class MemoryDataEntityCache implements IDataEntityCache {

        /** A value and the time (System.currentTimeMillis) it expires at; 0 = never. */
        private static final class Entry {
            final String value;
            final long expiresAt;

            Entry(String value, int timeoutSeconds) {
                this.value = value;
                this.expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
            }

            boolean isLive() {
                return expiresAt == 0L || System.currentTimeMillis() < expiresAt;
            }
        }

        private final Map<String, Map<String, Entry>> regions = new ConcurrentHashMap<>();

        private final Map<String, Map<String, Entry>> types = new ConcurrentHashMap<>();

        private static String read(Map<String, Map<String, Entry>> store, String region, String key) {
            if (region == null || key == null) {
                return null;
            }
            Map<String, Entry> map = store.get(region);
            if (map == null) {
                return null;
            }
            Entry entry = map.get(key);
            if (entry == null) {
                return null;
            }
            if (!entry.isLive()) {
                map.remove(key, entry);
                return null;
            }
            return entry.value;
        }

        private static void write(Map<String, Map<String, Entry>> store, String region, Map<String, String> values,
                int timeoutSeconds) {
            if (region == null || values == null || values.isEmpty()) {
                return;
            }
            Map<String, Entry> map = store.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    map.put(e.getKey(), new Entry(e.getValue(), timeoutSeconds));
                }
            }
        }

        @Override
        public List<String> get(String region, String[] keys) {
            List<String> result = new ArrayList<>();
            if (keys != null) {
                for (String key : keys) {
                    String value = read(regions, region, key);
                    if (value != null) {
                        result.add(value);
                    }
                }
            }
            return result;
        }

        @Override
        public String get(String region, String key) {
            return read(regions, region, key);
        }

        @Override
        public void put(String region, Map<String, String> values, int timeoutSeconds) {
            write(regions, region, values, timeoutSeconds);
        }

        @Override
        public void remove(String region) {
            if (region != null) {
                regions.remove(region);
            }
        }

        @Override
        public void remove(String[] regionNames) {
            if (regionNames != null) {
                for (String region : regionNames) {
                    remove(region);
                }
            }
        }

        @Override
        public void remove(String region, String[] keys) {
            if (region == null || keys == null) {
                return;
            }
            Map<String, Entry> map = regions.get(region);
            if (map != null) {
                for (String key : keys) {
                    if (key != null) {
                        map.remove(key);
                    }
                }
            }
        }

        @Override
        public void putType(String rootType, Map<String, String> subTypes, int timeoutSeconds) {
            write(types, rootType, subTypes, timeoutSeconds);
        }

        @Override
        public List<String> getTypes(String rootType) {
            List<String> result = new ArrayList<>();
            Map<String, Entry> map = rootType == null ? null : types.get(rootType);
            if (map != null) {
                for (String subType : map.keySet()) {
                    if (read(types, rootType, subType) != null) {
                        result.add(subType);
                    }
                }
            }
            return result;
        }

        @Override
        public boolean existPreGet(String region, String key) {
            return read(regions, region, key) != null;
        }
    }
}
