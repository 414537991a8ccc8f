/* Stand-in for the host platform's serialization library (kd.bos.serializer): gives the (empty) configured blacklist. */
package kd.bos.serializer;

/**
 * Gives the deserialization blacklist configuration.
 */
public final class SerializationConfigFactory {

    private static final SerializationBlacklistConfig EMPTY = new SerializationBlacklistConfig();

    private SerializationConfigFactory() {
    }

    /**
     * @param strictMode whether the strict list is wanted; no list is configured in either mode
     */
    public static SerializationBlacklistConfig getBlacklistConfig(boolean strictMode) {
        return EMPTY;
    }
}
