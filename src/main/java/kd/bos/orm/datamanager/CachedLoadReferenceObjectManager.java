/*
 * Replaces key-only basedata references in entity graphs with whole objects. collect walks each
 * entity and its entry rows and groups every non-empty reference by the referenced type. fill then
 * handles one type at a time: it takes hits from the cache, reads the rest through DataManager,
 * and recurses into what it read. A set of type/key strings passed down the recursion stops
 * reference cycles.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.DataManager;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;

/**
 * Fills the basedata references of read entities (also inside entry rows and multi-select
 * basedata rows) with the referenced objects. A reference read from the database is an object
 * holding only the referenced primary key; it is replaced by the whole object, taken from the
 * entity cache ({@link DataEntityCacheManager}) where possible and read from the database otherwise
 * (then cached, and keys with no row recorded as absent). The references of objects read here are
 * filled the same way; a reference back to an object still being filled keeps its key-only object.
 */
public class CachedLoadReferenceObjectManager {

    /**
     * When true, collect skips every reference property that ORMUtil.isDbIgnoreRefBaseData
     * reports, so that property stays unfilled.
     */
    private final boolean onlyDbProperty;

    /**
     * @param dt the type of the entities to fill (each entity and row is walked by its own type)
     * @param onlyDbProperty whether only references stored in a column are filled
     */
    public CachedLoadReferenceObjectManager(IDataEntityType dt, boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }

    /**
     * At the top level no object is being read yet, so the exclusion set starts empty.
     */
    public void Load(Object[] dataEntities) {
        load(dataEntities, new HashSet<>());
    }

    /**
     * One reference to fill: the owner, its property and the referenced key.
     */
    private static final class Reference {
        final DynamicObject owner;
        final IComplexProperty property;
        final Object pk;

        Reference(DynamicObject owner, IComplexProperty property, Object pk) {
            this.owner = owner;
            this.property = property;
            this.pk = pk;
        }
    }

    /**
     * @param loading "type/key" of the objects being filled further up, whose references back to
     *            them are left as they are
     */
    private void load(Object[] dataEntities, Set<String> loading) {
        // typeCache spares repeated type lookups across all entities and rows, and the
        // LinkedHashMap makes fill visit types in the order they were first met.
        Map<String, IDataEntityType> typeCache = new HashMap<>();
        Map<IDataEntityType, List<Reference>> references = new LinkedHashMap<>();
        for (Object entity : dataEntities) {
            if (entity instanceof DynamicObject) {
                collect((DynamicObject) entity, typeCache, references);
            }
        }
        for (Map.Entry<IDataEntityType, List<Reference>> e : references.entrySet()) {
            fill(e.getKey(), e.getValue(), loading);
        }
    }

    private void collect(DynamicObject obj, Map<String, IDataEntityType> typeCache,
            Map<IDataEntityType, List<Reference>> references) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof ICollectionProperty) {
                Object rows = obj.getDataStorage().getLocalValue(p);
                if (rows instanceof Iterable) {
                    // Entry rows go back through collect with the same maps, so their references
                    // join the parent's per-type lists and are resolved in the same batch.
                    for (Object row : (Iterable<?>) rows) {
                        if (row instanceof DynamicObject) {
                            collect((DynamicObject) row, typeCache, references);
                        }
                    }
                }
            } else if (p instanceof IComplexProperty) {
                if (onlyDbProperty && ORMUtil.isDbIgnoreRefBaseData(p)) {
                    continue;
                }
                Object value = obj.getDataStorage().getLocalValue(p);
                // Only a DynamicObject value carries a key; null or any other value leaves the
                // property untouched, as does an empty key below.
                if (!(value instanceof DynamicObject)) {
                    continue;
                }
                Object pk = ((DynamicObject) value).getPkValue();
                if (ORMUtil.isEmptyId(pk)) {
                    continue;
                }
                IDataEntityType refType = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) p, typeCache);
                // With no resolvable type or primary key there is nothing to look up by, so the
                // reference is skipped.
                if (refType == null || refType.getPrimaryKey() == null) {
                    continue;
                }
                references.computeIfAbsent(refType, t -> new ArrayList<>())
                        .add(new Reference(obj, (IComplexProperty) p, pk));
            }
        }
    }

    /**
     * Keys are compared as strings, so a Long 5 and a String "5" count as the same key "5".
     */
    private static String keyOf(Object pk) {
        return String.valueOf(pk);
    }

    private void fill(IDataEntityType refType, List<Reference> references, Set<String> loading) {
        Set<String> keys = new LinkedHashSet<>();
        Map<String, Object> pkByKey = new HashMap<>();
        for (Reference r : references) {
            String key = keyOf(r.pk);
            // Each key is looked up once: three references to key 5 and one to key 7 give keys [5,
            // 7], and keys being read higher up are left out.
            if (!loading.contains(refType.getName() + '/' + key) && keys.add(key)) {
                pkByKey.put(key, r.pk);
            }
        }
        if (keys.isEmpty()) {
            return;
        }
        IDataEntityProperty pkProperty = refType.getPrimaryKey();
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(refType);
        Map<String, Object> found = new HashMap<>();
        List<Object> cachedPks = new ArrayList<>();
        for (String key : keys) {
            cachedPks.add(pkByKey.get(key));
        }
        // Hits are indexed by the key read back from the cached object, not by the key asked for,
        // and null values are dropped.
        for (Object cached : cacheManager.get(cachedPks.toArray()).values()) {
            if (cached != null) {
                found.put(keyOf(pkProperty.getValueFast(cached)), cached);
            }
        }
        List<Object> misses = new ArrayList<>();
        for (String key : keys) {
            Object pk = pkByKey.get(key);
            // A key that is neither cached nor recorded as absent goes to the database; an absent
            // key is never read, so its references keep their key-only objects.
            if (!found.containsKey(key) && !cacheManager.isNotExistPK(pk)) {
                misses.add(pk);
            }
        }
        if (!misses.isEmpty()) {
            Object[] read = new DataManager(refType).read(misses);
            // The missed keys are added to a copy of the exclusion set before recursing, so the
            // objects just read cannot pull themselves in again through a cycle, while sibling
            // branches keep their own sets.
            Set<String> nested = new HashSet<>(loading);
            for (Object pk : misses) {
                nested.add(refType.getName() + '/' + keyOf(pk));
            }
            // The references of the read objects are filled before they are cached and assigned.
            load(read, nested);
            for (Object obj : read) {
                found.put(keyOf(pkProperty.getValueFast(obj)), obj);
            }
            cacheManager.put(read);
            // Missed keys that came back with no row are recorded as absent, so later fills skip
            // the database for them.
            cacheManager.putNotExistPKs(misses.toArray(), read);
        }
        for (Reference r : references) {
            String key = keyOf(r.pk);
            // These keys were never looked up in the first loop, so found cannot hold them.
            if (loading.contains(refType.getName() + '/' + key)) {
                continue;
            }
            Object value = found.get(key);
            // If no object was found, for example because the key is absent, the key-only object
            // stays in place.
            if (value != null) {
                r.owner.beginInit();
                try {
                    // endInit sits in finally, so it still runs when set throws.
                    r.owner.set(r.property, value);
                } finally {
                    r.owner.endInit();
                }
            }
        }
    }
}
