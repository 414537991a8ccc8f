/* Stand-in for the host platform's entity data model (kd.bos.dataentity.entity): one table's primary-key snapshot. */
package kd.bos.dataentity.entity;

/**
 * The primary keys of one table's rows of a data entity, as they were when it was last loaded or
 * saved.
 */
public class PkSnapshot {

    /** The table name (an entity type's alias). */
    public String TableName;

    /** The primary-key values present at snapshot time. */
    public Object[] Oids;

    public PkSnapshot() {
    }

    public PkSnapshot(String tableName, Object[] oids) {
        this.TableName = tableName;
        this.Oids = oids;
    }

    @Override
    public String toString() {
        return TableName + java.util.Arrays.toString(Oids);
    }
}
