/* Stand-in for the host platform's audit library (kd.bos.audit.orm): telemetry only; audit records of unfiltered queries are dropped. */
package kd.bos.audit.orm;

/**
 * Audits queries without a filter or top; records are dropped.
 */
public final class NoFilterQuery {

    private NoFilterQuery() {
    }

    public static void audit(String message) {
    }
}
