/* Stand-in for the host platform's metrics library (kd.bos.metric): telemetry only; a named metric client handing out unreported timers. */
package kd.bos.metric;

/**
 * A metric client for one metric family; timer names may be null.
 */
public class MetricClient {

    public MetricClient(String name) {
    }

    public Timer timer(String name) {
        return new Timer();
    }
}
