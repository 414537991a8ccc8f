/* Stand-in for the host platform's tracing library (kd.bos.trace): telemetry only; spans are no-ops and tracing is off. */
package kd.bos.trace;

/**
 * Creates trace spans. No tracing backend is installed: spans record nothing and
 * {@link #isTracing()} is false.
 */
public final class Tracer {

    private static final TraceSpan NO_OP_SPAN = new TraceSpan() {
        @Override
        public void addTag(String key, String value) {
        }

        @Override
        public void close() {
        }
    };

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return NO_OP_SPAN;
    }

    public static boolean isTracing() {
        return false;
    }
}
