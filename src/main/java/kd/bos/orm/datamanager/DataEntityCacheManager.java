/*
 * Caches the data entities of one entity type in two tiers: a local tier handled through
 * DataEntityLocalCacheManager and a shared tier reached through the static cache from
 * BaseDataCacheFactory. Reads check the local tier first. Any misses are fetched from the shared
 * region in one batch, deserialized from JSON and written back into the local tier. Writes
 * serialize each entity, drop those over the size limits, then fill both tiers. Each write
 * registers its sub-type region under an account-scoped root type, so removals can clear every
 * sub-type. A separate number region maps business numbers to primary keys for lookups by number.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.cache.bd.BaseDataCacheFactory;
import kd.bos.cache.bd.IDataEntityCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.IDataCacheControl;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.ScriptDeprecated;

@ScriptDeprecated
public class DataEntityCacheManager implements IDataEntityCacheManager {
	/**
	 * Shared by every instance; each instance picks its own region inside it.
	 */
	private static IDataEntityCache cache = BaseDataCacheFactory.getCache();

	private static Log logger = LogFactory.getLog(DataEntityCacheManager.class);

	private IDataEntityType dt;

	private String regionKey;

	private String rootType;

	private String numberRegionKey;

	/**
	 * Zero means the value has not been read yet. The lazy getters then load it, defaulting to 300
	 * * 1024 = 307200 characters.
	 */
	private static int localcacheSingleSize = 0;
	private static int rediscacheSingleSize = 0;

	private static final String BASEDATA_LOCALCACHE_SINGLESIZE = "basedata.localcache.singlesize";

	private static final String BASEDATA_REDISCACHE_SINGLESIZE = "basedata.rediscache.singlesize";

	private static final String SPAN_TYPE_DATAENTITYCACHEMANAGER = "DataEntityCacheManager";

	private static final String BASEDATA_REDISCACHE_ENABLE = "basedata.rediscache.enable";

	static {
		// The listeners ignore newValue and re-read the system property through
		// Integer.getInteger, so a change only takes effect once it is visible as a system
		// property.
		ConfigurationUtil.observeChange(BASEDATA_LOCALCACHE_SINGLESIZE,
				(key, newValue) -> localcacheSingleSize = Integer.getInteger(BASEDATA_LOCALCACHE_SINGLESIZE, 300 * 1024));
		ConfigurationUtil.observeChange(BASEDATA_REDISCACHE_SINGLESIZE,
				(key, newValue) -> rediscacheSingleSize = Integer.getInteger(BASEDATA_REDISCACHE_SINGLESIZE, 300 * 1024));
	}

	/**
	 * Only rootType is set here; dt, regionKey and numberRegionKey stay null. Of this class, only
	 * the removal methods run on paths that need nothing but rootType.
	 */
	public DataEntityCacheManager(String tableName) {
		this.rootType = tableName.toLowerCase();
	}

	public DataEntityCacheManager(IDataEntityType dt) {
		try {
			if (dt == null) {
				throw new IllegalArgumentException("dt");
			}
			if (dt.getPrimaryKey() == null) {
				throw new IllegalArgumentException(
						BosRes.get("bos-ormengine", "DataEntityCacheManager_0", "实体缺乏主键，无法缓存处理。"));
			}
			this.dt = dt;
			this.rootType = dt.getAlias().toLowerCase();
			// The region keys include the account id of the RequestContext at construction time,
			// so they stay fixed to that account. For example, a subtype key "100.x" gives the
			// number region "100.x_number".
			this.regionKey = getSubType();
			this.numberRegionKey = regionKey + "_number";
		} catch (RuntimeException e) {
			if (dt == null) {
				EntityTracer.addLocaleTag("dt", "");
			} else {
				EntityTracer.addLocaleTag("dt", dt);
				EntityTracer.addLocaleTag("dtVersion", dt.getVersion() == null ? "" : dt.getVersion());
			}
			EntityTracer.throwException(e);
			// If EntityTracer.throwException returns normally, the original exception is still
			// rethrown, so construction never completes after a failure.
			throw e;
		}
	}

	/**
	 * 查询满足条件的所有Ids, 只缓存ID，不缓存对象数据
	 * 
	 * @param filters 请自行排除没有缓存的field
	 */
	public Object[] getCachePks(QFilter[] filters) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(this.dt);
		return localCacheManager.getCachePks(filters);
	}

	/**
	 * 将满足条件的所有Ids放入缓存, 只缓存ID，不缓存对象数据
	 * 
	 * @param filters 请自行排除没有缓存的field
	 */
	public void putCachePks(QFilter[] filters, Object[] pks) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(this.dt);
		localCacheManager.putCachePks(filters, pks);
	}

	/**
	 * Returns a map from primary-key value to entity. It is empty when caching is off for the type
	 * or no keys are given. Keys found in neither tier, blank shared entries and entries that fail
	 * to deserialize are simply absent, and failures are only logged.
	 */
	private Map<Object, Object> get(String[] pks) {
		Map<Object, Object> cacheMap;
		if (isCache() && pks.length > 0) {
			// 1.获取本地缓存
			DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(this.dt);
			List<String> notFindpks = new ArrayList<>();
			cacheMap = localCacheManager.get(pks, notFindpks);
			// 2.如果本地缓存不存在，则从redis获取
			if (isRedisCacheEnable() && notFindpks.size() > 0) {
				Map<Object, Object> redisCacheMap = new HashMap<>();
				// 批量获取缓存
				List<String> strs = cache.get(regionKey, notFindpks.toArray(new String[0]));
				IDataEntityProperty pkProp = dt.getPrimaryKey();
				for (String strObj : strs) {
					if (StringUtils.isNotBlank(strObj)) {
						try {
							Map<String, Object> mapObject = SerializationUtils.fromJsonString(strObj, Map.class);
							DataEntityDeserializerOption option = new DataEntityDeserializerOption();
							option.setIncludeDataEntityState(true);
							// 将map转变为Object
							Object obj = DataEntitySerializer.convertMapToDataEntity(dt, mapObject, option);
							// The map key is the typed value read from the primary-key property,
							// not the string used to look it up.
							redisCacheMap.put(pkProp.getValueFast(obj), obj);
						} catch (Exception e) {
							logger.error("读取缓存失败" + dt.getName() + regionKey, e);
						}
					}
				}
				cacheMap.putAll(redisCacheMap);
				// Back-fills the local tier so the next read of these keys is served locally.
				localCacheManager.put(redisCacheMap.values().toArray());
			}

		} else {
			cacheMap = new HashMap<>();
		}
		return cacheMap;
	}

	public void put(Object[] dataEntities) {
		if (!isCache()) {
			return;
		}
		// Registers the sub-type first so that getTypes can find this region later. This runs even
		// when the shared tier is switched off.
		putType();
		Map<String, String> cacheMap = new HashMap<String, String>(dataEntities.length);
		IDataEntityProperty pkProp = dt.getPrimaryKey();
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeDataEntityState(true);
		Map<Object, Object> localMap = new HashMap<>(dataEntities.length);
		for (Object obj : dataEntities) {
			String data = DataEntitySerializer.serializerToString(obj, option);
			// 序列化之后单条数据
			if (data.length() < getRedisCacheSingleSize()) {
				String key = getKey(pkProp.getValueFast(obj));
				cacheMap.put(key, data);
				// 本地缓存的数据大小限制
				if (data.length() < getLocalCacheSingleSize()) {
					localMap.put(key, obj);
				} else {
					logger.info(
							"data size > localcacheSingleSize. dt:={},pk:={},size:={}. If there are too many logs, adjust the MC parameters 'basedata.cache.localsinglesize'.",
							dt.getExtendName(), pkProp.getValueFast(obj), data.length());
				}
			} else {
				logger.info(
						"data size > rediscacheSingleSize.  dt:={},pk:={},size:={}. If there are too many logs, adjust the MC parameters 'basedata.cache.redissinglesize'.",
						dt.getExtendName(), pkProp.getValueFast(obj), data.length());
			}

		}
		// 批量设缓存
		if (isRedisCacheEnable() && cacheMap.size() > 0) {
			cache.put(regionKey, cacheMap, getDefaultTimeout());
		}
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(dt);
		// The local tier is filled whether or not the shared tier is enabled.
		lCacheManager.put(localMap);
	}

	public void putNotExistPKs(Object[] oids, Object[] dataEntities) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(this.dt);
		localCacheManager.putNotExistPKs(oids, dataEntities);
	}

	/**
	 * 将ID为notExistPKs的实体标识为不存在
	 * 
	 * @param notExistPKs
	 */
	public void putNotExistPKs(Object[] notExistPKs) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(this.dt);
		localCacheManager.putNotExistPKs(notExistPKs);
	}

	@Override
	public boolean isNotExistPK(Object pk) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(this.dt);
		return localCacheManager.isNotExistPK(pk);
	}

	/**
	 * Null keys are skipped. The given keys are removed from every sub-type region registered
	 * under the root, and then the whole local cache for the root type is cleared, not just these
	 * keys.
	 */
	public void removeByPrimaryKey(Object... pks) {
		if (pks == null) {
			return;
		}
		List<String> listPk = new ArrayList<>();
		for (Object pk : pks) {
			if (pk != null) {
				listPk.add(pk.toString());
			}
		}
		if (listPk.size() > 0) {
			String[] keys = listPk.toArray(new String[0]);
			// 删除所有子类中的key
			Collection<String> subTypes = getTypes();
			for (String subType : subTypes) {
				cache.remove(subType, keys);
			}
		}
		// 处理本地缓存
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(this.rootType);
		lCacheManager.removeByDt();
	}

	public void removeByDt() {
		// Drops whole sub-type regions rather than single keys. The number region is dropped too,
		// if this instance has one.
		Collection<String> subTypes = getTypes();
		cache.remove(subTypes.toArray(new String[0]));
		if (StringUtils.isNotBlank(numberRegionKey)) {
			cache.remove(numberRegionKey);
		}
		// 处理本地缓存
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(this.rootType);
		lCacheManager.removeByDt();
	}

	public void removeByFilterDt() {
		// 处理本地缓存
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(this.rootType);
		lCacheManager.removeByFilterDt();
	}

	/**
	 * 将子类登记到根类型下：getRootType为归属，getSubType为子类
	 */
	private void putType() {
		Map<String, String> subtype = new HashMap<>();
		subtype.put(getSubType(), "1");
		int timeout = getDefaultTimeout();
		// The guard stops the extra hour from overflowing int when the configured timeout is close
		// to Integer.MAX_VALUE.
		if (Integer.MAX_VALUE - timeout > 60 * 60) {
			timeout += 60 * 60;
		}
		// 外层key缓存时长是内层key的时长+1小时。缓存默认1小时，那此处外层就是2小时
		cache.putType(getRootType(), subtype, timeout);
	}

	/**
	 * 获取根目录下所有缓存子类
	 */
	private Collection<String> getTypes() {
		return cache.getTypes(getRootType());
	}

	/**
	 * 获取root key：账套ID + 根类型
	 */
	private String getRootType() {
		// Requires a current RequestContext, because getAccountId is called on it directly.
		RequestContext context = RequestContext.get();
		return context.getAccountId() + "." + rootType.toLowerCase();
	}

	/**
	 * 获取子类key：账套ID + 扩展名（或实体名）
	 */
	private String getSubType() {
		String region;
		// Dynamic types are keyed by extend name, while other types are keyed by entity name.
		if (dt instanceof DynamicObjectType) {
			region = ((DynamicObjectType) this.dt).getExtendName();
		} else {
			region = this.dt.getName();
		}
		RequestContext context = RequestContext.get();
		return context.getAccountId() + "." + region;
	}

	private String getKey(Object id) {
		// id must be non-null; keys are the plain toString form of the primary key.
		return id.toString();
	}

	@Override
	public Map<Object, Object> get(Object[] pkArray) {
		// Each element must be non-null, since it is converted with toString.
		String[] pks = new String[pkArray.length];
		for (int i = 0; i < pkArray.length; i++) {
			pks[i] = pkArray[i].toString();
		}

		return get(pks);
	}

	@Override
	public IDataEntityType getDataEntityType() {
		return dt;
	}

	/**
	 * Performs two lookups. First each non-blank number is resolved to a primary key in the number
	 * region, then the entities are read through get, and finally the result is re-keyed by
	 * number. If two numbers resolve to the same key, the later number wins. Numbers with no
	 * cached key or no cached entity are absent.
	 */
	public Map<Object, Object> getByNumbers(String... numbers) {
		Map<String, String> pkNumberMap = new HashMap<>();
		for (String num : numbers) {
			if (StringUtils.isNotBlank(num)) {
				String pk = cache.get(this.numberRegionKey, num);
				if (StringUtils.isNotBlank(pk)) {
					pkNumberMap.put(pk, num);
				}
			}
		}
		Map<Object, Object> pkObjs = get(pkNumberMap.keySet().toArray(new String[0]));
		Map<Object, Object> map = new HashMap<>(pkNumberMap.size());
		for (Map.Entry<Object, Object> entry : pkObjs.entrySet()) {
			// This relies on the primary key's toString matching the string stored in the number
			// region by putByNumbers.
			String pk = entry.getKey().toString();
			String number = pkNumberMap.get(pk);
			map.put(number, entry.getValue());
		}
		return map;
	}

	/**
	 * numberPropKey must name a property of dt. The number-to-key region is written without
	 * checking isCache or the shared-tier switch, and then the entities themselves go through put.
	 */
	public void putByNumbers(String numberPropKey, Object[] dataEntities) {
		Map<String, String> cacheMap = new HashMap<String, String>(dataEntities.length);
		IDataEntityProperty pkProp = dt.getPrimaryKey();
		IDataEntityProperty numberProp = dt.getProperties().get(numberPropKey);
		for (Object obj : dataEntities) {
			cacheMap.put(getKey(numberProp.getValueFast(obj)), getKey(pkProp.getValueFast(obj)));
		}
		// 批量设缓存
		if (cacheMap.size() > 0) {
			cache.put(this.numberRegionKey, cacheMap, getDefaultTimeout());
		}
		put(dataEntities);
	}

	private int getDefaultTimeout() {
		// The value is in the same unit the cache takes for its timeout. A non-integer value makes
		// parseInt throw NumberFormatException. The default is 3600.
		String s = System.getProperty("redis.defaulttimeout.dataentity");
		if (s != null) {
			return Integer.parseInt(s.trim());
		}
		return 60 * 60; // 默认设置为60分钟
	}

	private int getLocalCacheSingleSize() {
		// 延迟初始化
		if (localcacheSingleSize == 0) {
			localcacheSingleSize = Integer.getInteger(BASEDATA_LOCALCACHE_SINGLESIZE, 300 * 1024);
		}
		return localcacheSingleSize;
	}

	private int getRedisCacheSingleSize() {
		// 延迟初始化
		if (rediscacheSingleSize == 0) {
			rediscacheSingleSize = Integer.getInteger(BASEDATA_REDISCACHE_SINGLESIZE, 300 * 1024);
		}
		return rediscacheSingleSize;
	}

	private boolean isCache() {
		// Types that implement IDataCacheControl can turn caching off; all other types are cached.
		if (this.dt instanceof IDataCacheControl) {
			return ((IDataCacheControl) this.dt).isCache();
		}
		return true;
	}

	/**
	 *
	 * @return true : Redis缓存开关打开，调用Redis执行，否则不执行
	 */
	private boolean isRedisCacheEnable() {
		RequestContext rc = RequestContext.get();
		// Without a request context the shared tier counts as enabled. A blank tenant value also
		// means enabled, while any value other than "true" (ignoring case) disables it.
		if (rc == null) {
			return true;
		}
		String str = SystemPropertyUtils.getProptyByTenant(BASEDATA_REDISCACHE_ENABLE, rc.getTenantId());
		boolean isEnable;
		if (StringUtils.isNotBlank(str)) {
			isEnable = Boolean.parseBoolean(str);
		} else {
			isEnable = true;
		}
		return isEnable;
	}
}
