/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata): a collection property. */
package kd.bos.dataentity.metadata;

/**
 * A property whose value is a collection of rows of an item type stored in their own table
 * (entries, sub-entries, locale rows, multi-select base data).
 */
public interface ICollectionProperty extends IDataEntityProperty {

    /** The type of the rows. */
    IDataEntityType getItemType();

    /**
     * The column of the item table that holds the owner's primary key, or null when it has the
     * name of the owner's primary-key column.
     */
    String getFkFieldName();
}
