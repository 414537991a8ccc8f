/* Stand-in for the host platform's result-set callback (kd.bos.db.ResultSetHandler): DB.query hands the
 * open JDBC result set to it. */
package kd.bos.db;

import java.sql.ResultSet;

/**
 * Reads an open result set and returns what it read. The result set is closed after the call.
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
