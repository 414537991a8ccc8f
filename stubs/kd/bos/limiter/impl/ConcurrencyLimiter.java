/* Stand-in for the host platform's rate-limiter library (kd.bos.limiter.impl): no concurrency limits are configured, so every permit is granted. */
package kd.bos.limiter.impl;

/**
 * A permit of a concurrency limit, released by close(). No limits are configured, so
 * {@link #acquire} always grants.
 */
public class ConcurrencyLimiter implements AutoCloseable {

    private ConcurrencyLimiter() {
    }

    public static ConcurrencyLimiter acquire(String scene, String key) {
        return new ConcurrencyLimiter();
    }

    @Override
    public void close() {
    }
}
