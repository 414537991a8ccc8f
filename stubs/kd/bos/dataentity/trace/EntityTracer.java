/* Stand-in for the host platform's entity tracing (kd.bos.dataentity.trace): tracing is not recorded here, every call is a no-op. */
package kd.bos.dataentity.trace;

/**
 * Entity operation tracing. Nothing is recorded; {@link #throwException(Object)} only notes an
 * error and never throws.
 */
public class EntityTracer {

    private static final EntityTraceSpan NO_SPAN = new EntityTraceSpan() {
        @Override
        public boolean isRealtime() {
            return false;
        }

        @Override
        public void addTag(String key, String value) {
        }

        @Override
        public void addLocaleTag(String key, Object value) {
        }

        @Override
        public void close() {
        }
    };

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name) {
        return NO_SPAN;
    }

    /** Tags the current span. */
    public static void addLocaleTag(String key, Object value) {
    }

    /** Notes on the current span that an error (a message or an exception) is being raised. */
    public static void throwException(Object error) {
    }
}
