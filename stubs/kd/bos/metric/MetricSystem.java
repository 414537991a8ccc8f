/* Stand-in for the host platform's metrics library (kd.bos.metric): telemetry only; hands out unreported timers. */
package kd.bos.metric;

/**
 * Global metric registry.
 */
public final class MetricSystem {

    private MetricSystem() {
    }

    public static Timer timer(String name) {
        return new Timer();
    }
}
