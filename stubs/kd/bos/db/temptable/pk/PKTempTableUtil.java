/* Stand-in for the host platform's temporary-table helper (kd.bos.db.temptable.pk.PKTempTableUtil):
 * recognises a failure to create a table in a read-only transaction or database. */
package kd.bos.db.temptable.pk;

import java.sql.SQLException;

/**
 * Temporary-table helpers.
 */
public final class PKTempTableUtil {

    /**
     * PostgreSQL's SQLSTATE for "read only SQL transaction".
     */
    private static final String READ_ONLY_SQL_TRANSACTION = "25006";

    private PKTempTableUtil() {
    }

    /**
     * @return whether the failure, or one of its causes, is a write refused because the transaction
     *         or database is read-only
     */
    public static boolean isReadOnlyException(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof SQLException && READ_ONLY_SQL_TRANSACTION.equals(((SQLException) t).getSQLState())) {
                return true;
            }
        }
        return false;
    }
}
