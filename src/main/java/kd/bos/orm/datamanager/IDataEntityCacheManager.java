/*
 * Per-type entity cache used by CachedLoadReferenceObjectManager, which looks keys up with get,
 * checks misses with isNotExistPK and then calls put and putNotExistPKs after reading.
 */
package kd.bos.orm.datamanager;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Cache of the entities of one (basedata) type.
 */
public interface IDataEntityCacheManager {

    IDataEntityType getDataEntityType();

    /**
     * @return the cached entities by primary key; keys not cached are absent
     */
    Map<Object, Object> get(Object[] pkArray);

    /**
     * Whether the key is recorded as having no row.
     */
    boolean isNotExistPK(Object pk);

    /**
     * Called with entities just read from the database, before putNotExistPKs is called with the
     * keys that were requested.
     */
    void put(Object[] dataEntities);

    /**
     * Records as absent those of the keys that none of the entities carries.
     */
    void putNotExistPKs(Object[] oids, Object[] dataEntities);

    void removeByPrimaryKey(Object... pks);
}
