/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata): the entity type interface. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The metadata of an entity: its name, its table (alias), its database route, its owner (for
 * entry, locale and multi-select base data types) and its ordered properties.
 */
public interface IDataEntityType {

    /** The entity name. */
    String getName();

    /** The table name; a name ending in "_L" marks a locale table. */
    String getAlias();

    /** The route key that picks the database. */
    String getDBRouteKey();

    /** The name the entity is extended under (the entity name unless set). */
    String getExtendName();

    /** The owning type of an entry, locale or multi-select base data type; null for a root. */
    IDataEntityType getParent();

    /** The primary-key property, or null. */
    ISimpleProperty getPrimaryKey();

    /** The properties in their order. */
    DataEntityPropertyCollection getProperties();

    /** The primary-key snapshot of a data entity of this type, or null when it has none. */
    PkSnapshotSet getPkSnapshot(Object dataEntity);

    /** The metadata version, or null when unknown. */
    String getVersion();

    /** Whether the entity's data is kept in a full-text index. */
    boolean isFullIndexDataSynced();

    /** An independent copy: its own property collection and its own properties. */
    Object clone() throws CloneNotSupportedException;
}
