/* Stand-in for the host platform's table-variable helper (kd.bos.db.pktemptable.utils.TableVariableUtil):
 * PostgreSQL has no table variables. */
package kd.bos.db.pktemptable.utils;

import kd.bos.db.DBType;

/**
 * Whether a database can hold a set of values in a table variable instead of a temporary table.
 */
public final class TableVariableUtil {

    private TableVariableUtil() {
    }

    /**
     * @return true only for SQL Server; false for PostgreSQL
     */
    public static boolean allowUseTableVariable(DBType dbType) {
        return dbType == DBType.SQLServer;
    }
}
