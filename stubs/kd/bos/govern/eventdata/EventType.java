/* Stand-in for the host platform's governance event library (kd.bos.govern.eventdata): describes a reported event type; telemetry only. */
package kd.bos.govern.eventdata;

import java.util.List;

/**
 * A type of governance event.
 */
public interface EventType {

    String getParentName();

    String getName();

    String getDesc();

    List<EventType> getSubTypes();
}
