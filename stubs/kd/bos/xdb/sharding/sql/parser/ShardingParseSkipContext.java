/* Stand-in for the host platform's sharding SQL-parser skip scope
 * (kd.bos.xdb.sharding.sql.parser.ShardingParseSkipContext): no table is sharded on the single
 * PostgreSQL database, so the scope does nothing. */
package kd.bos.xdb.sharding.sql.parser;

/**
 * A scope in which SQL naming the given physical table is not rerouted by the sharding layer.
 */
public final class ShardingParseSkipContext implements AutoCloseable {

    private final String tableName;

    private ShardingParseSkipContext(String tableName) {
        this.tableName = tableName;
    }

    public static ShardingParseSkipContext create(String tableName) {
        return new ShardingParseSkipContext(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public void close() {
        // Nothing is sharded, so there is nothing to restore.
    }
}
