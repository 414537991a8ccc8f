/* Stand-in for the host platform's governance library (kd.bos.government.featureopration): the message-queue sender of feature-usage events; telemetry only, nothing is sent. */
package kd.bos.government.featureopration;

/**
 * Sends feature-usage events; no message queue is configured, so events are dropped.
 */
public class KafkaCollectorImpl implements FeatureOperationDataCollector {

    public KafkaCollectorImpl() {
    }

    @Override
    public void record(FeatureOperationData data) {
    }
}
