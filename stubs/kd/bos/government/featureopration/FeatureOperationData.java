/* Stand-in for the host platform's governance library (kd.bos.government.featureopration): a feature-usage event; telemetry only. */
package kd.bos.government.featureopration;

/**
 * A feature-usage event.
 */
public class FeatureOperationData {

    private final String eventCode;

    private final String name;

    public FeatureOperationData(String eventCode, String name) {
        this.eventCode = eventCode;
        this.name = name;
    }

    public String getEventCode() {
        return eventCode;
    }

    public String getName() {
        return name;
    }
}
