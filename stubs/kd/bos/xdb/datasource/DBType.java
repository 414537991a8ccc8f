/* Stand-in for the host platform's data-source database kinds (kd.bos.xdb.datasource.DBType): the
 * constants the ORM switches on; DelegateConnection.getDBType names one from the database product name. */
package kd.bos.xdb.datasource;

/**
 * Database products a data source may run on.
 */
public enum DBType {
    dm, sqlserver, oracle, postgresql, mysql, kingbase, yasdb, oceanbase_oracle, vastbase, gbase, gaussdb_oracle,
    tdsql, gaussdb
}
