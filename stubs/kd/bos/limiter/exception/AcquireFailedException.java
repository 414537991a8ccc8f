/* Stand-in for the host platform's rate-limiter library (kd.bos.limiter.exception): thrown when a limiter refuses a permit. */
package kd.bos.limiter.exception;

/**
 * A limiter refused the permit.
 */
public class AcquireFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
