/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata): a column and its value. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * A column and a value of it, e.g. the primary key of a row.
 */
public interface IColumnValuePair {

    DbMetadataColumn getColumn();

    Object getValue();
}
