/* Stand-in for the host platform's configuration service (kd.bos.util): configuration values are JVM system properties, with change observers. */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads configuration from JVM system properties; an unset, blank or unparsable value gives the
 * caller's default. Values are trimmed before parsing.
 * <p>
 * observeBoolean and observeString call their listener once at registration with the current value
 * (the default when unset) and again after every {@link #set}. observeChange listeners are called
 * only after {@link #set}, with the key and the new value (null when cleared). A listener that
 * throws is logged and does not stop the others.
 */
public final class ConfigurationUtil {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationUtil.class.getName());

    private static final Map<String, List<BiConsumer<String, String>>> OBSERVERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    /**
     * Sets a configuration value (null clears it) and notifies the observers of that key.
     */
    public static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        List<BiConsumer<String, String>> listeners = OBSERVERS.get(key);
        if (listeners != null) {
            for (BiConsumer<String, String> listener : listeners) {
                notify(listener, key, value);
            }
        }
    }

    public static String getString(String key, String defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : value;
    }

    public static Integer getInteger(String key) {
        return getInteger(key, null);
    }

    public static Integer getInteger(String key, Integer defaultValue) {
        String value = text(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Long getLong(String key, Long defaultValue) {
        String value = text(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String key, Boolean defaultValue) {
        return toBoolean(text(key), defaultValue);
    }

    /**
     * The tenant's value is stored under "tenantId_key"; when unset, the global key is read, then
     * the default.
     */
    public static boolean getBoolean(String key, Boolean defaultValue, String tenantId) {
        String value = null;
        if (tenantId != null && tenantId.length() > 0) {
            value = text(tenantId + "_" + key);
        }
        if (value == null) {
            value = text(key);
        }
        return toBoolean(value, defaultValue);
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> listener) {
        BiConsumer<String, String> observer = (k, v) -> {
            String value = v == null ? null : v.trim();
            listener.accept(value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value));
        };
        register(key, observer);
        notify(observer, key, System.getProperty(key));
    }

    public static void observeString(String key, String defaultValue, Consumer<String> listener) {
        BiConsumer<String, String> observer = (k, v) -> listener.accept(v == null ? defaultValue : v);
        register(key, observer);
        notify(observer, key, System.getProperty(key));
    }

    public static void observeChange(String key, BiConsumer<String, String> listener) {
        register(key, listener);
    }

    private static void register(String key, BiConsumer<String, String> observer) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
    }

    private static void notify(BiConsumer<String, String> observer, String key, String value) {
        try {
            observer.accept(key, value);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "configuration observer of " + key + " failed", e);
        }
    }

    private static String text(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    private static boolean toBoolean(String value, Boolean defaultValue) {
        if (value == null) {
            return defaultValue != null && defaultValue;
        }
        return Boolean.parseBoolean(value);
    }
}
