/* Stand-in for the host platform's capacity-limiter library (kd.bos.capacity.limiter): enforces a scene's maximum count. */
package kd.bos.capacity.limiter;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Checks counts against a scene's maximum.
 */
public final class CapacityLimiter {

    private static final Log log = LogFactory.getLog(CapacityLimiter.class);

    private CapacityLimiter() {
    }

    /**
     * Does nothing while count is within the maximum or the scene is disabled. Otherwise logs the
     * excess when the scene asks for it, and throws a KDException when the scene's throwExp is
     * set. The message is errorMsg when given, else a text naming the scene and its limit.
     */
    public static void limit(CapacityScene scene, int count, String errorMsg) {
        if (!scene.isEnabled() || count <= scene.getMaxCapacity()) {
            return;
        }
        String msg = errorMsg != null && errorMsg.length() > 0 ? errorMsg
                : String.format("Capacity limit of scene %s (%s) exceeded: %d > %d.", scene.getCode(), scene.getName(),
                        count, scene.getMaxCapacity());
        if (scene.isLogExceeded()) {
            log.warn(msg);
        }
        if (scene.isThrowExp()) {
            throw new KDException(new ErrorCode(scene.getCode(), "%s"), msg);
        }
    }
}
