/*
 * Keeps per-account local copies of entity data for the ORM layer, along with cached primary-key
 * lists for query filters and a set of keys known not to exist. One shared local cache region is
 * created per account. Each manager stores three entries in it, all keyed by the lowercased entity
 * alias: the entity map (alias, then sub type, then key string to a wrapped entity), the filter
 * map (alias plus ".filter") and the missing-key map (alias plus ".notexistpks", split by
 * primary-key alias). Reads return only entries that are present and that DataDirtyChecker does
 * not judge dirty, and misses are reported back through a caller-supplied list. Size limits come
 * from system and tenant properties, which are reloaded when they change.
 */
package kd.bos.orm.datamanager;

import com.google.common.collect.ForwardingMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.bd.BaseDataCacheFactory;
import kd.bos.cache.bd.IDataEntityCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ConcurrentReferenceHashMap;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationUtil;

/**
 * 缓存管理类：按实体别名（小写）建立本地缓存，子缓存以扩展名（非动态类型时为实体名）区分，
 * 另有过滤器-主键缓存和不存在主键缓存
 *
 */
class DataEntityLocalCacheManager {


    // 数据实体缓存
    private LocalMemoryCache rootCache;
    /**
     * Map for this entity's sub type inside the entity map, keyed by primary key string. It is set
     * by the type-based constructor and can be swapped out by convertWeakHashMap, so it stays null
     * when only the table-name constructor runs.
     */
    private Map<Object, Object> subDataEntityCache;
    private IDataEntityType dt;
    private String rootType;
    // 过滤器-主键缓存的键
    private String rootFilterType;

    /**
     * Key of the missing-key entry; its value maps primary-key alias to key string to the time the
     * key was recorded.
     */
    private String rootNotExistPKs;

    private static final Log log = LogFactory.getLog(DataEntityCacheManager.class);

    /**
     * 基础资料弱引用大小
     */
    private static final String BASEDATA_LOCALCACHE_WEAKCFG = "basedata.localcache.weakcfg";
    /**
     * 基础资料本地缓存大小
     */
    private static final String BASEDATA_LOCALCACHE_MAX_ITEMSIZE = "basedata.localcache.maxitemsize";
    /**
     * 单次可缓存的最大主键数
     */
    private static final String BASEDATA_LOCALCACHE_MAX_KEYSIZE = "orm.dataentity.localcache.maxkeysize";

    /**
     * 基础资料本地缓存黑名单
     */
    private static final String BASEDATA_LOCALCACHE_BLACKLIST = "basedata.localcache.blacklist";

    /**
     * Per-entity thresholds parsed from the tenant weak-reference setting, keyed by lowercased
     * alias; null until readConfig runs with a tenant id.
     */
    private static Map<String, Integer> basedataWeakLimit;

    /**
     * Zero means not yet loaded, which makes getMaxItemSize call readConfig.
     */
    private static int maxItemSize = 0;

    private static List<String> basedataCacheBlackList;
    /**
     * Set for blacklisted tables; rootCache then stays null and each getter for the shared maps
     * returns a fresh empty map, so filter and missing-key entries are not kept between calls.
     */
    private boolean isNotCache = false;

    static {
        // The blacklist is read at class load, while the weak-reference and item-size settings are
        // loaded lazily; both are reread whenever their configuration key changes.
        ConfigurationUtil.observeChange(BASEDATA_LOCALCACHE_WEAKCFG, (key, newValue) -> {
            readConfig();
        });
        ConfigurationUtil.observeChange(BASEDATA_LOCALCACHE_MAX_ITEMSIZE, (key, newValue) -> {
            readConfig();
        });
        readBasedataCacheBlackList();
        ConfigurationUtil.observeChange(BASEDATA_LOCALCACHE_BLACKLIST, (key, newValue) -> {
            readBasedataCacheBlackList();
        });
    }

    /**
     * The blacklist is matched against the name exactly as passed. Other tables fetch or create
     * the account's "bd" local region with a 3600 timeout and the configured item limit, so every
     * manager of the same account shares one region.
     */
    public DataEntityLocalCacheManager(String tableName) {
        this.rootType = tableName.toLowerCase();
        rootFilterType = rootType + ".filter";
        rootNotExistPKs = rootType + ".notexistpks";
        if (basedataCacheBlackList.contains(tableName)) {
            this.isNotCache = true;
        } else {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(3600);
            info.setMaxItemSize(getMaxItemSize());
            this.rootCache = CacheFactory.getCommonCacheFactory()
                    .$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "bd", info);
        }
    }

    /**
     * Returns the primary keys stored for this filter combination, or null when none are cached.
     */
    public Object[] getCachePks(QFilter[] filters) {
        String key = getFilterKey(filters);
        if (key == null)
            return null;

        return getFilterCache().get(key);
    }

    /**
     * Entries are skipped, not truncated, when the key exceeds 10000 characters or the key array
     * exceeds getMaxKeySize.
     */
    public void putCachePks(QFilter[] filters, Object[] pks) {
        String key = getFilterKey(filters);
        if (key == null)
            return;
        if (key.length() > getMaxFilterLength()) {
            return;
        }
        int maxIdSize = getMaxKeySize();
        if (pks.length > maxIdSize) {
            return;
        }
        Map<String, Object[]> map = getFilterCache();
        map.put(key, pks);
    }

    /**
     * Joins the string form of each non-null filter with commas and prefixes the primary-key
     * alias; for example filters f1 and f2 with alias "id" give "id-f1,f2". A null or empty array
     * gives the literal "null" with no prefix, and an array of only nulls gives an empty string.
     */
    private String getFilterKey(QFilter[] filters) {
        if (filters == null || filters.length == 0) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < filters.length; i++) {
            if (filters[i] == null)
                continue;
            sb.append(filters[i]).append(',');
        }
        // Removes the trailing comma left by the loop.
        if (sb.length() > 1)
            sb.deleteCharAt(sb.length() - 1);
        // 增加主键别名前缀
        String pkalias = this.getPkAlias();
        // The alias prefix keeps apart keys for types that share this alias but differ in
        // primary-key alias, since they all use one filter map.
        if (sb.length() > 0 && StringUtils.isNotBlank(pkalias)) {
            sb.insert(0, pkalias + "-");
        }
        return sb.toString();
    }

    /**
     * 获取主键别名，无实体类型或主键时返回空串
     */
    private String getPkAlias() {
        if (this.dt != null) {
            ISimpleProperty pkprop = this.dt.getPrimaryKey();
            return pkprop == null ? "" : pkprop.getAlias();
        }
        return "";
    }

    private int getMaxFilterLength() {
        int maxFilterLength = 10000;
        return maxFilterLength;
    }


    /**
     * Returns the map from filter key to primary keys for this alias, creating it in the shared
     * region on first use.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object[]> getFilterCache() {
        if (this.isNotCache) {
            return new ConcurrentReferenceHashMap<String, Object[]>();
        }

        Map<String, Object[]> filterCache = (Map<String, Object[]>) rootCache.get(rootFilterType);
        if (filterCache == null) {
            filterCache = new ConcurrentReferenceHashMap<>();
            rootCache.put(rootFilterType, filterCache);
        }
        return filterCache;
    }


    /**
     * Returns the map from sub type to entity map for this alias, creating it in the shared region
     * on first use; removeByDt and the validating sub map both walk it.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<Object, Object>> getDataEntityCache() {
        if (this.isNotCache) {
            return new ConcurrentReferenceHashMap<String, Map<Object, Object>>();
        }

        Map<String, Map<Object, Object>> dataEntityCache =
                (Map<String, Map<Object, Object>>) rootCache.get(rootType);
        if (dataEntityCache == null) {
            dataEntityCache = new ConcurrentReferenceHashMap<>();
            rootCache.put(rootType, dataEntityCache);
        }
        return dataEntityCache;
    }

    /**
     * The alias is lowercased before the table-name constructor runs, so the blacklist sees the
     * lowercased alias. An entity without a primary key is rejected because every cache entry is
     * keyed by it.
     */
    public DataEntityLocalCacheManager(IDataEntityType dt) {
        this(dt.getAlias().toLowerCase());
        if (dt.getPrimaryKey() == null)
            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "DataEntityLocalCacheManager_0", "实体缺乏主键，无法缓存处理。", new Object[]{null}));
        this.dt = dt;
        this.subDataEntityCache = getCache(getSubType());
    }


    private Map<Object, Object> getCache(String subType) {
        Map<String, Map<Object, Object>> dataEntityCache = getDataEntityCache();
        Object  cache = dataEntityCache.get(subType);
        if (cache == null) {
            // 分布式缓存下用读取时校验有效性的本地表，否则用普通引用表
            cache = BaseDataCacheFactory.isDistributeCache() ? new LocalConcurrentReferenceHashMap<Object, Object>()
                    : new ConcurrentReferenceHashMap<Object, Object>();
            ((Map) dataEntityCache).put(subType, cache);
        }
        return (Map<Object, Object>) cache;
    }

    /**
     * Looks up each key string in the sub map; wrapped values are unwrapped and their hit count
     * and access time updated. Missing or dirty entries go to notFindpks, and found ones go into
     * the result keyed by the primary-key value read from the entity. For example, keys "1" and
     * "2" with only "1" cached and clean return one entry and add "2" to the list.
     */
    private Map<Object, Object> get(String[] pks, List<String> notFindpks) {
        Map<Object, Object> cacheMap = new HashMap<>();
        if (pks.length > 0) {
            IDataEntityProperty pkProp = this.dt.getPrimaryKey();
            for (String pk : pks) {
                Object cacheObj = subDataEntityCache.get(pk);
                Object obj;
                if (cacheObj instanceof LocaleCacheValue) {
                    LocaleCacheValue cacheValue = (LocaleCacheValue) cacheObj;
                    obj = cacheValue.getValue();
                    cacheValue.access();
                } else {
                    obj = cacheObj;
                }
                if (obj == null || DataDirtyChecker.isDirty(obj)) {
                    notFindpks.add(pk);
                } else {
                    cacheMap.put(pkProp.getValueFast(obj), obj);
                }
            }
        }
        return cacheMap;
    }

    /**
     * A batch larger than getMaxKeySize is not cached at all. Each entity is marked shared before
     * storage, because DataDirtyChecker treats any unshared DynamicObject as dirty and would never
     * return it. Keys are the toString of the primary-key value, matching the string conversion
     * done in get.
     */
    public void put(Object[] dataEntities) {
        IDataEntityProperty pkProp = this.dt.getPrimaryKey();
        int maxSize = getMaxKeySize();
        if (dataEntities.length > maxSize) {
            return;
        }
        convertWeakHashMap(dataEntities.length);
        // 加入缓存前设为共享
        for (Object obj : dataEntities) {
            if (obj instanceof DynamicObject) {
                ((DynamicObject) obj).setShared(true);
            }
            subDataEntityCache.put(getKey(pkProp.getValueFast(obj)), new LocaleCacheValue(obj));
        }
        // 触发清理检查
        triggerCacheCleanup();
    }

    //大量数据是弱引用可以减少缓存空间
    private void convertWeakHashMap(int dataSize) {
        // Runs only under a distributed cache, and at most once per manager: a large batch moves
        // the current entries into a plain reference map registered under the same sub type. Later
        // reads through that map no longer run the existPreGet check of
        // LocalConcurrentReferenceHashMap.
        if (BaseDataCacheFactory.isDistributeCache() && isWeakRefenceLimit(dataSize)
                && !(subDataEntityCache instanceof ConcurrentReferenceHashMap)) {
            Map<String, Map<Object, Object>> dataEntityCache = getDataEntityCache();
            Map<Object, Object> weakHashMap = new ConcurrentReferenceHashMap<Object, Object>(16);
            weakHashMap.putAll(subDataEntityCache);
            dataEntityCache.put(getSubType(), weakHashMap);
            subDataEntityCache = weakHashMap;
        }
    }

    /**
     * Uses the same limits as the array form, but keys come from the map's own keys rather than
     * the entities' primary keys, and every value is marked shared before any is stored.
     */
    public void put(Map<Object, Object> dataEntities) {
        int maxSize = getMaxKeySize();
        if (dataEntities.size() > maxSize) {
            return;
        }
        convertWeakHashMap(dataEntities.size());
        // 加入缓存前全部设为共享
        for (Map.Entry<Object, Object> entry : dataEntities.entrySet()) {
            if (entry.getValue() instanceof DynamicObject) {
                ((DynamicObject) entry.getValue()).setShared(true);
            }
        }
        for (Map.Entry<Object, Object> entry : dataEntities.entrySet()) {
            subDataEntityCache.put(getKey(entry.getKey()), new LocaleCacheValue(entry.getValue()));
        }
        // 触发清理检查
        triggerCacheCleanup();
    }

    /**
     * Records each non-null key as a string with the current time. When the new keys plus those
     * already held for this primary-key alias would exceed getMaxKeySize, the whole shard is
     * cleared first; with a limit of 300000, 299990 held keys and 20 new ones, the shard ends with
     * just the 20.
     */
    public void putNotExistPKs(Object[] notExistPKs) {
        int maxSize = getMaxKeySize();
        if (notExistPKs.length > maxSize) {
            return;
        }

        Map<String, Long> map = new HashMap<>();
        Date currTime = new Date();
        for (Object pk : notExistPKs) {
            if (pk != null) {
                map.put(pk.toString(), currTime.getTime());
            }
        }

        if (!map.isEmpty()) {
            Map<String, Long> notExistPKsCache = getNotExistPKsCache();
            // 超过最大主键数时先清空
            if (map.size() + notExistPKsCache.size() > maxSize) {
                notExistPKsCache.clear();
            }
            notExistPKsCache.putAll(map);
        }
    }

    /**
     * Under a distributed cache the whole entity entry is removed from the region. Otherwise each
     * sub map is cleared in place, which also empties the maps other managers of this alias
     * already hold in subDataEntityCache. Filter and missing-key entries are dropped in both
     * cases.
     */
    public void removeByDt() {
        if (this.isNotCache) {
            return;
        }
        if (BaseDataCacheFactory.isDistributeCache()) {
            rootCache.remove(new String[]{rootType});
        } else {
            Map<String, Map<Object, Object>> allsubcache = getDataEntityCache();
            String[] keys;
            try {
                // If copying the key set fails, no sub map is cleared on this call.
                keys = allsubcache.keySet().toArray(new String[]{});
            } catch (Exception e) {
                //当keyset有结构性变化时,JDK会抛出java.util.ConcurrentModificationException
                keys = new String[]{};
            }
            for (String key : keys) {
                Map<Object, Object> map = allsubcache.get(key);
                if (map != null)
                    map.clear();
            }

        }
        this.removeByFilterDt();
    }

    /**
     * Drops cached filter results and missing-key records for this alias, leaving entity data in
     * place.
     */
    public void removeByFilterDt() {
        if (this.isNotCache) {
            return;
        }
        rootCache.remove(new String[]{rootFilterType});
        rootCache.remove(new String[]{rootNotExistPKs});
    }

    /**
     * 触发缓存清理检查
     */
    private void triggerCacheCleanup() {
        // Failures, including a missing request context, are only logged at debug level, so a put
        // does not fail because of cleanup.
        try {
            String accountId = RequestContext.get().getAccountId();
            if (StringUtils.isNotBlank(accountId)) {
                DataEntityLocalCacheCleanupManager.getInstance().triggerCleanup(accountId, rootType, rootCache);
            }
        } catch (Exception e) {
            log.debug("Trigger cache cleanup failed", e);
        }
    }

    /**
     * The sub type is the extend name, with "-" and the cache flag appended when a flag is set
     * ("ext" with flag "f" gives "ext-f"); for other entity types it is the type name.
     */
    private String getSubType() {
        String subType;
        if (this.dt instanceof DynamicObjectType) {
            subType = ((DynamicObjectType) this.dt).getExtendName();
            String cacheFlag = ((DynamicObjectType) this.dt).getCacheFlag();
            if (StringUtils.isNotBlank(cacheFlag)) {
                subType = String.format("%s-%s", subType, cacheFlag);
            }
        } else {
            subType = this.dt.getName();
        }
        return subType;
    }

    private String getKey(Object id) {
        return id.toString();
    }

    /**
     * 将主键转为字符串后查询缓存
     *
     * @param pkArray 主键
     * @param notFindpks 未命中的主键
     * @return 命中的数据，键为主键值
     */
    public Map<Object, Object> get(Object[] pkArray, List<String> notFindpks) {
        // Keys are converted with toString, so a null element throws NullPointerException.
        String[] pks = new String[pkArray.length];
        for (int i = 0; i < pkArray.length; i++) {
            pks[i] = pkArray[i].toString();
        }
        return get(pks, notFindpks);
    }

    public IDataEntityType getDataEntityType() {
        return this.dt;
    }

    /**
     * True when the batch exceeds the tenant threshold configured for this alias, or in any case
     * when it exceeds 100000; with a threshold of 5000, a batch of 6000 qualifies.
     */
    private boolean isWeakRefenceLimit(int dataSize) {
        Map<String, Integer> weakLimit = getBasedataWeakLimit();
        Integer size = weakLimit == null ? null : weakLimit.get(rootType);
        return (size != null && dataSize > size) || dataSize > 100000;
    }

    /**
     * 读取本地缓存的大小配置,默认每一个key存10万个实体
     */
    private static void readConfig() {
        // Without a tenant id in the request context nothing is loaded and the fields keep their
        // previous values. The weak-reference setting is a JSON object of alias to threshold, and
        // a missing item-size setting falls back to 100000.
        String tenantId = RequestContext.get().getTenantId();
        if (StringUtils.isNotBlank(tenantId)) {
            String weakcfg = SystemPropertyUtils.getProptyByTenant(BASEDATA_LOCALCACHE_WEAKCFG, tenantId);
            if (StringUtils.isNotBlank(weakcfg)) {
                basedataWeakLimit = (Map<String, Integer>) SerializationUtils.fromJsonString(weakcfg, Map.class);
            } else {
                basedataWeakLimit = new HashMap<>();
            }
            String itemSizeStr = SystemPropertyUtils.getProptyByTenant(BASEDATA_LOCALCACHE_MAX_ITEMSIZE, tenantId);
            if (StringUtils.isNotBlank(itemSizeStr)) {
                maxItemSize = Integer.parseInt(itemSizeStr);
            } else {
                maxItemSize = 100000;
            }
        }
    }

    private static Map<String, Integer> getBasedataWeakLimit() {
        if (basedataWeakLimit == null) {
            readConfig();
        }
        return basedataWeakLimit;
    }

    private int getMaxItemSize() {
        if (maxItemSize == 0) {
            readConfig();
        }
        return maxItemSize;
    }

    private int getMaxKeySize() {
        // A system property below 1000 is ignored in favour of the default 300000, so "500" yields
        // 300000; a non-numeric value makes parseInt throw.
        String s = System.getProperty(BASEDATA_LOCALCACHE_MAX_KEYSIZE);
        if (s != null) {
            int maxSize = Integer.parseInt(s.trim());
            if (maxSize >= 1000)
                return maxSize;
        }
        return 300000;
    }

    private static void readBasedataCacheBlackList() {
        // The blacklist is a JSON array of table names in a system property; when the property is
        // blank the list is empty.
        String cacheBlackList = System.getProperty(BASEDATA_LOCALCACHE_BLACKLIST);
        if (StringUtils.isNotBlank(cacheBlackList)) {
            basedataCacheBlackList = (List<String>) SerializationUtils.fromJsonString(cacheBlackList, List.class);
        } else {
            basedataCacheBlackList = new ArrayList<>();
        }
    }

    /**
     * Returns at once when no keys were requested or when at least as many entities came back as
     * were requested, which is taken to mean none is missing. Otherwise it records the requested
     * keys whose string form is not among the returned entities' primary keys; requests 1, 2 and 3
     * with only entity 2 returned record "1" and "3".
     */
    public void putNotExistPKs(Object[] oids, Object[] dataEntities) {
        if (oids == null || oids.length == 0) {
            return;
        }
        if (dataEntities != null && oids.length <= dataEntities.length) {
            return;
        }

        if (dataEntities == null || dataEntities.length == 0) {
            putNotExistPKs(oids);
        }
        // 已查到的主键
        Set<String> existPKs = new HashSet<>(16);
        IDataEntityProperty pkProp = this.dt.getPrimaryKey();
        if (dataEntities != null) {
            for (Object dataEntity : dataEntities) {
                // 已存在的主键不放入notExistPKs
                existPKs.add(getKey(pkProp.getValueFast(dataEntity)));
            }
        }
        List<String> notExistPKs = new ArrayList<>();


        for (Object oid : oids) {
            if (oid != null) {
                String pkValue = oid.toString();
                if (!existPKs.contains(pkValue))
                    notExistPKs.add(pkValue);
            }
        }
        if (!notExistPKs.isEmpty()) {
            this.putNotExistPKs(notExistPKs.toArray(new String[0]));
        }
    }

    /**
     * A null key is never reported missing; other keys are matched by string form within the shard
     * for the current primary-key alias.
     */
    @SuppressWarnings("unchecked")
    public boolean isNotExistPK(Object pk) {
        if (pk == null) {
            return false;
        }
        Map<String, Long> notExistPKsCache = getNotExistPKsCache();
        return notExistPKsCache.containsKey(pk.toString());
    }

    /**
     * The shard key falls back to an empty string because ConcurrentHashMap rejects null keys; a
     * blacklisted table gets a fresh empty map each time.
     */
    private Map<String, Long> getNotExistPKsCache() {
        if (this.isNotCache) {
            return new ConcurrentReferenceHashMap<String, Long>();
        }

        String pkalias = getPkAlias();
        if (pkalias == null) {
            pkalias = "";
        }

        Map<String, Map<String, Long>> notExistPKsCacheCollection;
        notExistPKsCacheCollection = (Map<String, Map<String, Long>>) rootCache
                .get(rootNotExistPKs);
        if (notExistPKsCacheCollection == null) {
            notExistPKsCacheCollection = new ConcurrentHashMap<>();
            rootCache.put(rootNotExistPKs, notExistPKsCacheCollection);
        }
        // 按主键别名分片
        Map<String, Long> notExistPKsCache = notExistPKsCacheCollection.get(pkalias);
        if (notExistPKsCache == null) {
            notExistPKsCache = new ConcurrentHashMap<>();
            notExistPKsCacheCollection.put(pkalias, notExistPKsCache);
        }
        return notExistPKsCache;
    }

    /**
     * Wraps a cached entity with its creation time, last access time and hit count; access updates
     * the last two.
     */
    static class LocaleCacheValue {

        private final Object value;
        private final long creationTime;
        private long lastAccessTime;
        private int hitCount;

        LocaleCacheValue(Object value) {
            this.value = value;
            this.creationTime = System.currentTimeMillis();
            this.lastAccessTime = creationTime;
            this.hitCount = 0;
        }

        Object getValue() {
            return value;
        }

        void access() {
            this.hitCount++;
            this.lastAccessTime = System.currentTimeMillis();
        }

        long getCreationTime() {
            return creationTime;
        }

        int getHitCount() {
            return hitCount;
        }

        long getLastAccessTime() {
            return lastAccessTime;
        }

        /**
         * Whole seconds since creation, truncated, so 2500 ms gives 2.
         */
        long getAliveSeconds() {
            return (System.currentTimeMillis() - creationTime) / 1000;
        }
    }

    /**
     * Decides whether a cached object may still be returned by get.
     */
    static class DataDirtyChecker {
        private DataDirtyChecker() {

        }

        /**
         * Values that are not DynamicObject are never dirty, an unshared DynamicObject always is,
         * and any RuntimeException during the check counts as clean.
         */
        public static boolean isDirty(Object obj) {
            try {
                if (!(obj instanceof DynamicObject)) {
                    return false;
                }
                if (!((DynamicObject) obj).isShared())
                    return true;
                return isDirty((DynamicObject) obj, 1);
            } catch (RuntimeException exp) {
                return false;
            }
        }

        /**
         * Checks the entity's dirty flag and removed-row flag. For each local-entry or
         * multi-basedata collection, it then compares the row count with the primary-key snapshot
         * and recurses into each row. The depth counter starts at 1 and stops above 4, so the
         * object and at most three levels of nested rows are inspected.
         */
        private static boolean isDirty(DynamicObject obj, int callCount) {
            if (callCount > 4 || obj == null)
                return false;
            boolean dirty = obj.getDataEntityState().getDataEntityDirty();
            if (dirty)
                return true;
            Boolean removeItems = obj.getDataEntityState().getRemovedItems();
            if (removeItems != null && removeItems) // 存在已删除的分录行
                return true;
            DynamicObject root = getRootEntity(obj);

            for (ICollectionProperty colp : obj.getDataEntityType().getProperties()
                    .getCollectionProperties(false)) {
                Object colpVal = obj.getDataStorage().getLocalValue(colp);
                if (!(colpVal instanceof LocaleDynamicObjectCollection) && !(colpVal instanceof MulBasedataDynamicObjectCollection))
                    continue;
                DynamicObjectCollection rows = (DynamicObjectCollection) colpVal;
                PkSnapshot snapshot = getPkSnapshot(root, colp);
                if (snapshot != null && snapshot.Oids.length != rows.size()) { // 分录行数与主键快照不一致
                    return true;
                }

                for (DynamicObject row : rows) {
                    boolean colpDirty = isDirty(row, callCount + 1);
                    if (colpDirty)
                        return true;
                }
            }
            return false;
        }

        /**
         * Returns the direct parent when there is one, otherwise the object itself; it does not
         * climb further.
         */
        private static DynamicObject getRootEntity(DynamicObject obj) {
            if (obj == null)
                return null;
            DynamicObject entity = obj;
            DynamicObject parent = (DynamicObject) entity.getParent();
            if (parent != null)
                return parent;
            return entity;
        }

        /**
         * Any missing link in the state, the snapshot set or the item type yields null, which
         * skips the row-count comparison; otherwise it returns the snapshot whose table name
         * matches the item type alias, ignoring case.
         */
        private static PkSnapshot getPkSnapshot(DynamicObject root, ICollectionProperty colp) {
            if (root == null || root.getDataEntityState() == null
                    || root.getDataEntityState().getPkSnapshotSet() == null
                    || root.getDataEntityState().getPkSnapshotSet().Snapshots == null
                    || colp.getItemType() == null) {
                return null;
            }
            for (PkSnapshot snapshot : root.getDataEntityState().getPkSnapshotSet().Snapshots) {
                if (StringUtils.equalsIgnoreCase(snapshot.TableName, colp.getItemType().getAlias()))
                    return snapshot;
            }
            return null;
        }
    }

    // 本地缓存表，读取时按租户和类型校验缓存是否仍有效
    private class LocalConcurrentReferenceHashMap<K, V> extends ForwardingMap {


        /**
         * Shared cache consulted on each read to confirm that a locally held key is still valid.
         */
        private final IDataEntityCache cache = BaseDataCacheFactory.getCache();

        private final Map<K, V> map =
                new ConcurrentReferenceHashMap<>();

        @Override
        protected Map delegate() {
            return map;
        }

        /**
         * Only non-null values with String keys are validated. When the shared cache reports the
         * key gone, the key is removed from every sub map of this alias whose name starts with the
         * extend name, so variants with a cache-flag suffix are invalidated too, and null is
         * returned.
         */
        @Override
        public Object get(Object key) {
            Object val = map.get(key);
            if (val != null && key instanceof String) {
                boolean exists = this.cache.existPreGet(getSubType(), (String) key);
                if (exists) {
                    return val;
                } else {
                    // 已失效：从同一扩展名的所有子缓存中移除该键
                    Map<String, Map<Object, Object>> allsubcache = DataEntityLocalCacheManager.this.getDataEntityCache();
                    String[] keys;
                    try {
                        keys = allsubcache.keySet().toArray(new String[]{});
                    } catch (Exception e) {
                        //当keyset有结构性变化时,JDK会抛出java.util.ConcurrentModificationException
                        keys = new String[]{};
                    }
                    String subExtendName = DataEntityLocalCacheManager.this.dt.getExtendName();
                    for (String sbType : keys) {
                        if (sbType.startsWith(subExtendName)) {
                            Map<Object, Object> sbmap = allsubcache.get(sbType);
                            if (sbmap != null) {
                                sbmap.remove(key);
                            }
                        }
                    }
                    return null;

                }
            }
            return val;
        }

        /**
         * Builds the region name from the account id, a dot and the extend name (the type name for
         * non-dynamic types); unlike the outer getSubType it carries no cache flag.
         */
        private String getSubType() {
            String region;
            if (DataEntityLocalCacheManager.this.dt instanceof DynamicObjectType) {
                region = DataEntityLocalCacheManager.this.dt.getExtendName();
            } else {
                region = DataEntityLocalCacheManager.this.dt.getName();
            }
            RequestContext context = RequestContext.get();
            return context.getAccountId() + "." + region;
        }
    }

}
