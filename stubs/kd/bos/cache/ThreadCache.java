/* Stand-in for the host platform's cache library (kd.bos.cache): a per-thread compute-if-absent cache. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Values cached for the current thread. The host clears it at the end of each request; tests call
 * {@link #clear()}.
 */
public final class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    /**
     * @return the value cached for the key on this thread; when absent, the loader's value, which
     *         is cached (null included)
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = loader.get();
        map.put(key, value);
        return value;
    }

    /**
     * Drops everything cached on the current thread.
     */
    public static void clear() {
        CACHE.remove();
    }
}
