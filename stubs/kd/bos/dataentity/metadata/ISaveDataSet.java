/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata): the rows a save writes. */
package kd.bos.dataentity.metadata;

import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * The table rows a save of some data entities would write, per table. Row values follow the
 * order of {@link DbMetadataTable#getColumns()}.
 */
public interface ISaveDataSet {

    /** The tables written, parents before children. */
    List<DbMetadataTable> getTables();

    /** The rows to insert into the table. */
    List<Object[]> getInsertRows(DbMetadataTable table);

    /** The rows to update in the table (all columns, the primary key included). */
    List<Object[]> getUpdateRows(DbMetadataTable table);

    /** The primary keys of the rows to delete from the table. */
    List<Object> getDeleteOids(DbMetadataTable table);
}
