/*
 * Writes prepared rows into one table with a single parameterized INSERT, split into batches, and
 * on failure logs the keys of the failing batch before rethrowing. The caller supplies columns and
 * rows already aligned, so each Object[] holds one value per column, in column order. Subclasses
 * can change the target table through getInsertTableName or the execution through doBatchExecute.
 */
package kd.bos.orm.dataentity;

import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataManagerUtils;

/**
 * Inserts rows into one table: {@code INSERT INTO table (c1,...,cn) VALUES (?,...,?)}, executed in
 * batches of {@link DataManagerUtils#getBatchSize()} rows.
 */
public class BatchInsertTask {

    private static final Log log = LogFactory.getLog(BatchInsertTask.class);

    protected DBRoute dbRoute;

    protected final String tableName;

    protected final DbMetadataColumn[] columns;

    protected final int level;

    protected final List<Object[]> rows;

    /**
     * Aligned with rows by index; the list may be shorter or empty, and the failure message allows
     * for that.
     */
    protected final List<IColumnValuePair> oids;

    /**
     * @param level nesting level of the table: 0 root, 1 entry, 2 sub-entry
     * @param rows one value per column for each row
     * @param oids the primary keys of the rows (for messages)
     */
    public BatchInsertTask(DBRoute dbRoute, String tableName, DbMetadataColumn[] columns, int level,
            List<Object[]> rows, List<IColumnValuePair> oids) {
        this.dbRoute = dbRoute;
        this.tableName = tableName;
        this.columns = columns;
        this.level = level;
        this.rows = rows;
        this.oids = oids;
    }

    /**
     * The table the rows go to.
     */
    protected String getInsertTableName() {
        return tableName;
    }

    protected void doBatchExecute(String sql, List<Object[]> psList) {
        DB.executeBatch(dbRoute, sql, psList);
    }

    /**
     * Inserts all rows.
     */
    public void execute() {
        // With no rows, no SQL is built and nothing is executed.
        if (rows.isEmpty()) {
            return;
        }
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                names.append(',');
                marks.append(',');
            }
            names.append(columns[i].getName());
            marks.append('?');
        }
        // Column names are joined as given. For example, columns FID and FNAME on T_X give INSERT
        // INTO T_X (FID,FNAME) VALUES (?,?).
        String sql = "INSERT INTO " + getInsertTableName() + " (" + names + ") VALUES (" + marks + ")";
        // A configured size of 0 or less is raised to 1, so the loop always advances. For example,
        // 250 rows at size 100 run as rows 0-99, 100-199 and 200-249.
        int batchSize = Math.max(1, DataManagerUtils.getBatchSize());
        for (int i = 0; i < rows.size(); i += batchSize) {
            // subList is a view of rows, not a copy.
            List<Object[]> batch = rows.subList(i, Math.min(rows.size(), i + batchSize));
            try {
                doBatchExecute(sql, batch);
            } catch (RuntimeException e) {
                // Logs the keys at the same indexes as the failed batch, clamped to the size of
                // oids, so a shorter list gives fewer keys or none instead of an index error.
                // Batches that already ran are not undone here, and the exception is rethrown
                // unchanged.
                log.error("Insert into " + getInsertTableName() + " (level " + level + ") failed, rows "
                        + oids.subList(Math.min(i, oids.size()), Math.min(oids.size(), i + batchSize)), e);
                throw e;
            }
        }
    }
}
