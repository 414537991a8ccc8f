/*
 * Batch insert task that writes rows into an explicitly given sharding table instead of the table
 * name used by the parent.
 */
package kd.bos.orm.dataentity;

import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.sharding.sql.parser.ShardingParseSkipContext;

public class BatchInsertShardingTask extends BatchInsertTask {

    private String shardingTableName;

    public BatchInsertShardingTask(
            DBRoute dbRoute,
            String tableName,
            String shardingTableName,
            DbMetadataColumn[] columns,
            int level,
            List<Object[]> rows,
            List<IColumnValuePair> oids) {
        super(dbRoute, tableName, columns, level, rows, oids);

        this.shardingTableName = shardingTableName;
    }

    @Override
    protected String getInsertTableName() {
        return this.shardingTableName;
    }

    @Override
    protected void doBatchExecute(String sql, List<Object[]> psList) {
        // The SQL is tagged with a no-sharding hint and executed inside a skip context created for
        // the sharding table. Try-with-resources closes that context when the batch ends, even on
        // failure.
        sql = "/*XDB:NO_SHARDING*/" + sql;
        try (ShardingParseSkipContext skip = ShardingParseSkipContext.create(shardingTableName)) {
            DB.executeBatch(dbRoute, sql, psList);
        }
    }
}
