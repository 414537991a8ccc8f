/* Stand-in for the host platform's SQL audit library (kd.bos.audit.sql): the audit of expression filters is off. */
package kd.bos.audit.sql;

/**
 * Audits SQL whose filters use expressions. Off: {@link #isEnable()} is false.
 */
public final class ForbidExpressPropertyFilter {

    private ForbidExpressPropertyFilter() {
    }

    public static boolean isEnable() {
        return false;
    }

    /**
     * @return true when the statement has been audited and needs no further checks; nothing is
     *         audited here, so false
     */
    public static boolean audit(String sql) {
        return false;
    }
}
