/* Stand-in for the host platform's entity data model (kd.bos.dataentity.entity): the raw value store of a data entity. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The values of a data entity as stored, without creating anything on access.
 */
public interface DataStorage {

    /** The stored value of the property; null when unset (a collection is not created). */
    Object getLocalValue(IDataEntityProperty property);
}
