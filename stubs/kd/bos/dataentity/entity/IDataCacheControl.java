/* Stand-in for the host platform's entity data model (kd.bos.dataentity.entity): the cache switch of an entity type. */
package kd.bos.dataentity.entity;

/**
 * Implemented by entity types that decide whether their data may be cached. Types without it
 * are always cached.
 */
public interface IDataCacheControl {

    boolean isCache();
}
