/* Stand-in for the host platform's governance event library (kd.bos.govern.eventdata.reporter): telemetry only; events are dropped. */
package kd.bos.govern.eventdata.reporter;

import kd.bos.govern.eventdata.EventType;

/**
 * Reports governance events; no collector is configured, so nothing is sent.
 */
public final class EventDataReporter {

    private EventDataReporter() {
    }

    public static void report(EventType type, String message) {
    }
}
