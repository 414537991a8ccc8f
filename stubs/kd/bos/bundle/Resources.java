/* Stand-in for the host platform's resource-bundle library (kd.bos.bundle): same lookup as BosRes. */
package kd.bos.bundle;

/**
 * Localized text lookup; behaves exactly like {@link BosRes#get}.
 */
public final class Resources {

    private Resources() {
    }

    public static String get(String bundle, String key, String defaultMsg, Object... args) {
        return BosRes.format(defaultMsg, args);
    }
}
