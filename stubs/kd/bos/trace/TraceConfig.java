/* Stand-in for the host platform's tracing library (kd.bos.trace): telemetry only; no span type or tag is enabled. */
package kd.bos.trace;

/**
 * Trace switches; all off.
 */
public final class TraceConfig {

    private TraceConfig() {
    }

    public static boolean isTypeEnable(String type) {
        return false;
    }

    public static boolean isTagEnable(String type, String tag) {
        return false;
    }
}
