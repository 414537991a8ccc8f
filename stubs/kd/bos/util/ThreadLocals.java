/* Stand-in for the host platform's utility library (kd.bos.util): factory for per-thread values. */
package kd.bos.util;

import java.util.function.Supplier;

/**
 * Creates thread-locals.
 */
public final class ThreadLocals {

    private ThreadLocals() {
    }

    /**
     * @param initial supplies each thread's first value; null gives a plain ThreadLocal whose
     *            initial value is null
     */
    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        if (initial == null) {
            return new ThreadLocal<>();
        }
        return ThreadLocal.withInitial(initial);
    }
}
