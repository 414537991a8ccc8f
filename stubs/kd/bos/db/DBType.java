/* Stand-in for the host platform's database kinds (kd.bos.db.DBType): DB.getDBType answers
 * PostgreSQL, the only database the stand-in runs on. */
package kd.bos.db;

/**
 * Database products a route may run on.
 */
public enum DBType {
    PostgreSQL, Oracle, SQLServer, MySQL
}
