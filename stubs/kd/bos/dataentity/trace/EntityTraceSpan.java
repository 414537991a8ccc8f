/* Stand-in for the host platform's entity tracing (kd.bos.dataentity.trace): a trace span; tracing is not recorded here. */
package kd.bos.dataentity.trace;

/**
 * A trace span of entity operations.
 */
public interface EntityTraceSpan extends AutoCloseable {

    /** Whether tags are recorded right now. */
    boolean isRealtime();

    void addTag(String key, String value);

    void addLocaleTag(String key, Object value);

    @Override
    void close();
}
