/* Stand-in for the host platform's capacity-limiter library (kd.bos.capacity.limiter): a limited scene and its maximum. */
package kd.bos.capacity.limiter;

/**
 * A scene whose count is limited.
 */
public class CapacityScene {

    private final String code;

    private final String name;

    private final int maxCapacity;

    private final boolean throwExp;

    private final boolean enabled;

    private final boolean logExceeded;

    /**
     * @param code        scene code
     * @param name        scene name shown in messages
     * @param maxCapacity the largest allowed count
     * @param throwExp    whether exceeding the maximum throws
     * @param enabled     whether the scene is checked at all
     * @param logExceeded whether exceeding the maximum is logged
     */
    public CapacityScene(String code, String name, int maxCapacity, boolean throwExp, boolean enabled,
            boolean logExceeded) {
        this.code = code;
        this.name = name;
        this.maxCapacity = maxCapacity;
        this.throwExp = throwExp;
        this.enabled = enabled;
        this.logExceeded = logExceeded;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getMaxCapacity() {
        return maxCapacity;
    }

    public boolean isThrowExp() {
        return throwExp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLogExceeded() {
        return logExceeded;
    }
}
