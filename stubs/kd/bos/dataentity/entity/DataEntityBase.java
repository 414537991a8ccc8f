/* Stand-in for the host platform's entity data model (kd.bos.dataentity.entity): the base of data entities. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A data entity: an object described by an entity type, with its change state.
 */
public abstract class DataEntityBase {

    /** The type describing this entity. */
    public abstract IDataEntityType getDataEntityType();

    /** The change state: dirty properties, from-database flag, primary-key snapshots. */
    public abstract DataEntityState getDataEntityState();

    /**
     * The value of the type's primary-key property, or null when the type has none.
     */
    public Object getPkValue() {
        ISimpleProperty pk = getDataEntityType().getPrimaryKey();
        return pk == null ? null : pk.getValueFast(this);
    }
}
