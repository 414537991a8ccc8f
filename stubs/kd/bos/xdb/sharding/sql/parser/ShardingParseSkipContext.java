/* Stand-in for the host platform's sharding SQL-parser skip scope (kd.bos.xdb.sharding.sql.parser): no
 * table is sharded on the single PostgreSQL database, so the scope does nothing. */
package kd.bos.xdb.sharding.sql.parser;

/**
 * A scope in which SQL naming the given physical table is not rerouted by the sharding layer.
 */
public final class ShardingParseSkipContext implements AutoCloseable {

    private ShardingParseSkipContext() {
    }

    public static ShardingParseSkipContext create(String tableName) {
        return new ShardingParseSkipContext();
    }

    @Override
    public void close() {
        // Nothing is sharded, so there is nothing to restore.
    }
}
