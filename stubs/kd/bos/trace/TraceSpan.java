/* Stand-in for the host platform's tracing library (kd.bos.trace): a trace span; telemetry only, nothing is recorded. */
package kd.bos.trace;

/**
 * A trace span, closed with try-with-resources.
 */
public interface TraceSpan extends AutoCloseable {

    void addTag(String key, String value);

    @Override
    void close();
}
