/* Stand-in for the host platform's database kinds (kd.bos.db.DBType): DB.getDBType names one from
 * the database product name. */
package kd.bos.db;

/**
 * Database products a route may run on.
 */
public enum DBType {
    PostgreSQL, Oracle, SQLServer, MySQL
}
