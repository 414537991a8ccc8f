/* Stand-in for the host platform's audit library (kd.bos.audit): telemetry only; auditing is off. */
package kd.bos.audit;

/**
 * Audit switches and direct audit records. Auditing is off: every switch is false and records are
 * dropped.
 */
public final class Audit {

    private Audit() {
    }

    public static boolean isEnable() {
        return false;
    }

    public static boolean isEnable(String auditType) {
        return false;
    }

    public static void auditDirect(String auditType, int count, long cost, long size, Object... args) {
    }
}
