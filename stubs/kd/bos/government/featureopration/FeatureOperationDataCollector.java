/* Stand-in for the host platform's governance library (kd.bos.government.featureopration): collects feature-usage events; telemetry only. */
package kd.bos.government.featureopration;

/**
 * Collects feature-usage events.
 */
public interface FeatureOperationDataCollector {

    void record(FeatureOperationData data);
}
