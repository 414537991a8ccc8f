/* Stand-in for the host platform's governance library (kd.bos.government.observe): telemetry only; records are no-ops. */
package kd.bos.government.observe;

import java.util.Map;

/**
 * Starts observation records.
 */
public final class ObserveReporter {

    private ObserveReporter() {
    }

    public static ObserveRecord startRecord(String app, String module, String name, Object extra,
            Map<String, String> labels) {
        return new ObserveRecord();
    }
}
