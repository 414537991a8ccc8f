/* Stand-in for the host platform's serialization library (kd.bos.serializer): the configured deserialization blacklist, which is empty here. */
package kd.bos.serializer;

/**
 * Classes refused (or explicitly allowed) when deserializing. No blacklist is configured, so
 * nothing is listed.
 */
public class SerializationBlacklistConfig {

    public boolean isBlacklistExclude(String className) {
        return false;
    }

    public boolean isBlacklist(String className) {
        return false;
    }

    public boolean isBlacklist(Class<?> cls) {
        return false;
    }
}
