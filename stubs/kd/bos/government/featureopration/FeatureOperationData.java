/* Stand-in for the host platform's governance library (kd.bos.government.featureopration): a feature-usage event; telemetry only. */
package kd.bos.government.featureopration;

/**
 * A feature-usage event. The collector reports nothing, so the event keeps nothing.
 */
public class FeatureOperationData {

    public FeatureOperationData(String eventCode, String name) {
    }
}
