/* Stand-in for the host platform's governance library (kd.bos.government.observe): an observation record; telemetry only, nothing is reported. */
package kd.bos.government.observe;

/**
 * One observed call, closed with try-with-resources. Nothing is reported.
 */
public class ObserveRecord implements AutoCloseable {

    public void setDataCount(int dataCount) {
    }

    public void setDataCountThreshold(int dataCountThreshold) {
    }

    public void setCostThreshold(long costThreshold) {
    }

    @Override
    public void close() {
    }
}
