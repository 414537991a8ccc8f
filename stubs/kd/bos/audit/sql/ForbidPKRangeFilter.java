/* Stand-in for the host platform's SQL audit library (kd.bos.audit.sql): the audit of primary-key range filters is off. */
package kd.bos.audit.sql;

/**
 * Audits SQL filtering the primary key by a range. Off: {@link #isEnable()} is false.
 */
public final class ForbidPKRangeFilter {

    private ForbidPKRangeFilter() {
    }

    public static boolean isEnable() {
        return false;
    }

    public static void audit(String sql) {
    }
}
