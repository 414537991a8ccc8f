/*
 * Static helpers shared by the ORM query engine. They decide which properties are stored, mark
 * dirty state through whole object trees, look up database types, convert between algo DataSets
 * and DynamicObjectCollections, hash-join child query results onto a root result, and expand star
 * select fields. They also escape LIKE values per database, walk dotted entity paths to find
 * entries, sub-entities and multi-select base data, build aggregate SQL, decide when an aggregate
 * needs DISTINCT, and detect queries that span databases. Most path helpers prefix the root entity
 * name when it is missing, then strip one segment at a time from the right until a level matches.
 * Shared state lives in static maps that this class fills and never clears (database type and
 * route key per tenant, account and key, and reflective handles for system parameters), plus a
 * per-thread cache of system parameter values. Methods that read the tenant, the account or
 * per-tenant config need a RequestContext on the calling thread.
 */
package kd.bos.orm.impl;

import com.google.common.collect.Lists;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.hashjoin.SmartHashTable;
import kd.bos.bdsync.BDSyncFactory;
import kd.bos.bundle.BosRes;
import kd.bos.bundle.Resources;
import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.pktemptable.manager.impl.TemptableCleaner;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.featureopration.FeatureOperationData;
import kd.bos.government.featureopration.FeatureOperationDataCollector;
import kd.bos.government.featureopration.KafkaCollectorImpl;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.FTLikeHint;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.sequence.DBType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;

public class ORMUtil {
	/**
	 * Names that isHasAggregate compares, ignoring case, with the string names an expression field
	 * reports through getFullStringNames.
	 */
	static final String[] AGGREGATE_FUNCTION_NAMES = new String[] { "count", "max", "min", "avg", "sum" };

	private static final Log logger = LogFactory.getLog(ORMUtil.class);
	/**
	 * Keyed by "tenant_account_routeKey"; entries are never removed.
	 */
	private static final Map<String, DBType> dbTypeCache = new ConcurrentHashMap<>(8);
	/**
	 * Route key per "tenant_account_entityName", filled lazily by isIgnoreCase(String, boolean)
	 * through computeIfAbsent; nothing in this class removes or refreshes an entry.
	 */
	private static final Map<String, String> entityNameToRouteKey = new ConcurrentHashMap<>(8);
	/**
	 * Loaded by name in the static block so that getField can test assignability without a
	 * compile-time dependency on that class.
	 */
	private static final Class<?> entryProp;
	/**
	 * Process-wide reflective cache used by getSystemParam: the key "SystemParamServiceHelper"
	 * maps to the lookup Method, and each "<param>_CustomParam" key maps to the argument object
	 * built for that parameter.
	 */
	private static Map<String, Object> systemParmHelperInstance = new ConcurrentHashMap<>(1);
	/**
	 * Per-thread cache of system parameter values for getSystemParam; the marker "withoutValue"
	 * records a key that was looked up and had no value, so the reflective call is not repeated on
	 * that thread.
	 */
	private static final ThreadLocal<Map<String, String>> params = ThreadLocals.create(() -> new ConcurrentHashMap<>(2));
	/**
	 * Event code attached to the feature usage records that getLikeCP and getNotLikeCP send when
	 * they switch to a case-insensitive comparison; the system property
	 * feature.operation.eventcode.ignorecase replaces the default.
	 */
	private static final String IGNORE_CASE_EVENTCODE = System.getProperty("feature.operation.eventcode.ignorecase", "FB-20250616-0003");

	static {
		try {
			// If the class cannot be loaded, the RuntimeException fails static initialization of
			// ORMUtil, and every later use of ORMUtil in that class loader then fails with
			// NoClassDefFoundError.
			entryProp = Class.forName("kd.bos.entity.property.EntryProp");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Null, an empty string and a number whose value is 0 count as empty; any other type
	 * never does.
	 */
	public static boolean isEmptyId(Object id) {
		if (id == null)
			return true;

		if (id instanceof String) {
			return ((String) id).length() == 0;
		} else if (id instanceof Number) {
			// longValue truncates, so a fractional number whose integer part is 0, such as 0.5,
			// also counts as empty.
			return ((Number) id).longValue() == 0;
		} else {
			return false;
		}
	}

	/**
	 * 获取父节点名字
	 * 
	 * @param objName
	 *            子节点全名字
	 * @return 父节点全名字；没有父节点时为空
	 */
	public static String getParentObjectName(String objName) {
		// Cuts at the last dot: "bill.entry.qty" gives "bill.entry", and a name without a dot
		// gives "" because it has no parent.
		int dot = objName.lastIndexOf('.');
		return dot == -1 ? "" : objName.substring(0, dot);
	}

	/**
	 * 保存时是否忽略该属性
	 * 
	 * @param dp
	 *            字段/子实体/集合
	 */
	public static boolean isDbIgnoreForSave(IDataEntityProperty dp) {
		// 别名为空， DbIgnoreProp
		String alias = dp.getAlias();
		// Unlike isDbIgnore, locale properties are not excluded here; only an empty alias or the
		// property's own ignore flag excludes it from saving.
		if (alias == null || alias.length() == 0)
			return true;

		return dp.isDbIgnore();
	}

	/**
	 * 是否忽略该属性（多语言属性总是忽略）
	 * 
	 * @param dp
	 *            字段/子实体/集合
	 */
	public static boolean isDbIgnore(IDataEntityProperty dp) {
		// Locale properties are excluded before the alias is even read, so a locale property with
		// a column alias is still ignored.
		if (dp instanceof ILocaleProperty)
			return true;

		// 别名为空， DbIgnoreProp
		String alias = dp.getAlias();
		if (alias == null || alias.length() == 0)
			return true;

		return dp.isDbIgnore();
	}

	/**
	 * 引用基础资料时是否忽略该属性
	 * 
	 * @param dp
	 *            字段/集合
	 */
	public static boolean isDbIgnoreRefBaseData(IDataEntityProperty dp) {
		// 别名为空， DbIgnoreProp
		String alias = dp.getAlias();
		// Only a missing alias matters for base data references; the property's own isDbIgnore
		// flag is not consulted, so a property flagged as ignored but with an alias still counts.
		if (alias == null || alias.length() == 0)
			return true;

		return false;
	}

	/**
	 * Marks the object and, recursively, every child collection and every DynamicObject-valued
	 * complex property; null collections and complex values that are not DynamicObjects are
	 * skipped.
	 */
	public static void setDirty(DynamicObject obj, boolean dirty) {
		obj.getDataEntityState().setDirty(dirty);
		// fromDatabase is always set to the opposite of dirty, so clearing dirty state also marks
		// the tree as loaded from the database.
		obj.getDataEntityState().setFromDatabase(!dirty);

		DataEntityPropertyCollection ps = obj.getDataEntityType().getProperties();
		for (int i = 0, n = ps.size(); i < n; i++) {
			IDataEntityProperty cp = ps.get(i);
			if (cp instanceof ICollectionProperty) {
				DynamicObjectCollection subCC = (DynamicObjectCollection) cp.getValueFast(obj);
				if (subCC != null)
					setDirty(subCC, dirty);
			} else if (cp instanceof IComplexProperty) {
				Object value = cp.getValueFast(obj);
				if (value instanceof DynamicObject)
					setDirty((DynamicObject) value, dirty);
			}
		}
	}

	/**
	 * Pending deleted rows are dropped first whatever the dirty value, so even setDirty(cc, true)
	 * discards them.
	 */
	public static void setDirty(DynamicObjectCollection cc, boolean dirty) {
		cc.getDeleteRows().clear();
		// An empty collection returns after clearing deletions, before its type's properties are
		// scanned.
		if (cc.size() == 0)
			return;

		// Collection and complex properties are collected once per collection type, so the per-row
		// loop below does not rescan every property for each object.
		List<IDataEntityProperty> collectionPS = new ArrayList<IDataEntityProperty>();
		DataEntityPropertyCollection ps = cc.getDynamicObjectType().getProperties();
		for (int i = 0, n = ps.size(); i < n; i++) {
			IDataEntityProperty cp = ps.get(i);
			if (cp instanceof ICollectionProperty || cp instanceof IComplexProperty)
				collectionPS.add(cp);
		}

		for (DynamicObject obj : cc) {
			obj.getDataEntityState().setDirty(dirty);
			obj.getDataEntityState().setFromDatabase(!dirty);

			for (IDataEntityProperty cp : collectionPS) {
				if (cp instanceof ICollectionProperty) {
					DynamicObjectCollection subCC = (DynamicObjectCollection) cp.getValueFast(obj);
					if (subCC != null)
						setDirty(subCC, dirty);
				} else if (cp instanceof IComplexProperty) {
					Object value = cp.getValueFast(obj);
					if (value instanceof DynamicObject)
						setDirty((DynamicObject) value, dirty);
				}
			}
		}
	}

	/**
	 * Same as setDirty(obj, false): clears dirty flags and marks fromDatabase true on the whole
	 * tree.
	 */
	public static void clearDirty(DynamicObject obj) {
		setDirty(obj, false);
	}

	public static void clearDirty(DynamicObjectCollection cc) {
		setDirty(cc, false);
	}

	/**
	 * Resolves and caches the database type per tenant, account and route key. UNKNOWN is cached
	 * too, and entries are never evicted.
	 */
	public static DBType getDBType(String routeKey) {
		TXHandle txh = null;
		RequestContext requestContext = RequestContext.get();
		try {
			// This exception is caught by the catch below and rethrown as a KDException, so
			// callers never see IllegalThreadStateException itself.
			if (requestContext == null) {
				throw new IllegalThreadStateException(
						Resources.get("bos-ormengine", "ORMUtil_1", "RequestContext is null。", new Object[0]));
			}
			// For example tenant "t1", account "a1" and route "sys" give the key "t1_a1_sys"; the
			// same route key under another account is cached separately.
			String key = requestContext.getTenantId() + "_" + requestContext.getAccountId() + "_" + routeKey;
			DBType caheDBType = dbTypeCache.get(key);
			if (caheDBType != null) {
				return caheDBType;
			}
			// A new transaction is opened only when none is active, so the connection can be
			// obtained outside a transaction; the finally block closes it.
			if (!TX.inTX())
				txh = TX.requiresNew("getDBType");

			// The connection is cast to DelegateConnection to read the platform's own database
			// type enum, which the switch maps onto the ORM DBType.
			Connection con = TX.__getConnectionSkipWriteArchiveCheck(routeKey, false);
			kd.bos.xdb.datasource.DBType dbType = ((DelegateConnection) con).getDBType();
			switch (dbType) {
			case dm:
				// putIfAbsent keeps the first stored value when two threads resolve the same key
				// at once; both return the same mapping anyway.
				dbTypeCache.putIfAbsent(key, DBType.DM);
				return DBType.DM;
			case sqlserver:
				dbTypeCache.putIfAbsent(key, DBType.SQLServer);
				return DBType.SQLServer;
			case oracle:
				dbTypeCache.putIfAbsent(key, DBType.Oracle);
				return DBType.Oracle;
			case postgresql:
				dbTypeCache.putIfAbsent(key, DBType.Postgres);
				return DBType.Postgres;
			case mysql:
				dbTypeCache.putIfAbsent(key, DBType.MySQL);
				return DBType.MySQL;
			case kingbase:
				dbTypeCache.putIfAbsent(key, DBType.KingBase);
				return DBType.KingBase;
			case yasdb:
				dbTypeCache.putIfAbsent(key, DBType.YasDB);
				return DBType.YasDB;
			case oceanbase_oracle:
				dbTypeCache.putIfAbsent(key, DBType.Oceanbase_oracle);
				return DBType.Oceanbase_oracle;
			case vastbase:
				dbTypeCache.putIfAbsent(key, DBType.Vastbase);
				return DBType.Vastbase;
			case gbase:
				dbTypeCache.putIfAbsent(key, DBType.Gbase);
				return DBType.Gbase;
			case gaussdb_oracle:
				dbTypeCache.putIfAbsent(key, DBType.gaussdb_oracle);
				return DBType.gaussdb_oracle;
			case tdsql:
				dbTypeCache.putIfAbsent(key, DBType.TDSQL);
				return DBType.TDSQL;
			case gaussdb:
				dbTypeCache.putIfAbsent(key, DBType.GaussDB);
				return DBType.GaussDB;
			default:
				break;
			}
			// Any platform type not listed above is cached as UNKNOWN for the key, so later calls
			// return UNKNOWN without touching a connection.
			dbTypeCache.putIfAbsent(key, DBType.UNKNOWN);
			return DBType.UNKNOWN;
		} catch (Exception e) {
			// Every failure, including the missing RequestContext above and connection errors, is
			// wrapped as a KDException with the SQL error code and the original message.
			throw new KDException(e, BosErrorCode.sQL, new Object[] { e.getMessage() });
		} finally {
			if (txh != null)
				txh.close();
		}
	}

	public static Class<?> getPropertyType(DataType dataType) {
		return dataType.getJavaType();
	}

	public static String getRootObjName(String fullObjName) {

		// Text before the first dot: "bill.entry.qty" gives "bill"; without a dot the whole name
		// is the root.
		int dot = fullObjName.indexOf('.');
		if (dot != -1) {
			return fullObjName.substring(0, dot);
		} else {
			return fullObjName;
		}
	}

	public static String getFullObjNameWithoutRoot(String fullObjName) {
		// Text after the first dot: "bill.entry.qty" gives "entry.qty"; a name without a dot gives
		// "".
		int dot = fullObjName.indexOf('.');
		if (dot != -1) {
			return fullObjName.substring(dot + 1);
		} else {
			return "";
		}
	}

	/**
	 * One column per property, in property order, named after the property; the iterator below
	 * copies obj.get(j) by position, so column j always holds property j.
	 */
	public static DataSet toDataSet(DynamicObjectCollection cc) {
		DynamicObjectType dt = cc.getDynamicObjectType();

		DataEntityPropertyCollection ps = dt.getProperties();
		List<Field> fields = new ArrayList<>(ps.size());
		for (int i = 0, n = ps.size(); i < n; ++i) {
			IDataEntityProperty p = ps.get(i);
			Field field = new Field(p.getName(), DataSetDataType.getDataType(p.getPropertyType()));
			fields.add(field);
		}
		final RowMeta rowType = new RowMeta(fields.toArray(new Field[fields.size()]));

		return Algo.create("ORM").createDataSet(new Iterator<Object[]>() {
			private final int n = cc.size();
			private final int c = rowType.getFieldCount();
			private int i = 0;

			@Override
			public boolean hasNext() {
				return i < n;
			}

			@Override
			public Object[] next() {
				// Past the end this returns null rather than throwing NoSuchElementException.
				if (i >= n)
					return null;

				DynamicObject obj = cc.get(i++);
				Object[] values = new Object[c];
				for (int j = 0; j < c; j++)
					values[j] = obj.get(j);
				return values;
			}

			@Override
			public void remove() {
				cc.remove(i);
			}
		}, rowType);
	}

	/**
	 * The DataSet is closed in finally, also when the conversion throws, so the caller must not
	 * reuse ds afterwards.
	 */
	public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, DynamicObjectType dt) {
		try {
			return toDynamicObjectCollection(ds.iterator(), dt);
		} finally {
			ds.close();
		}
	}

	/**
	 * Values are copied by position into the type's properties; the row width is taken from the
	 * first row and reused for all rows.
	 */
	public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, DynamicObjectType dt) {

		DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);

		int n = -1;
		int count = 0;
		// Needs a RequestContext; the row cap is the tenant's ORMConfig.QUERY_DEFAULT_TOP.
		String tenantId = RequestContext.get().getTenantId();
		int maxsize = ORMConfig.QUERY_DEFAULT_TOP.getInt(tenantId);
		boolean hasCheck = false;
		while (iter.hasNext()) {
			count++;

			// checkSize runs once, when the count first passes the cap: with a cap of 10000 it is
			// called with 10001 and never again, whatever happens at that check.
			if (!hasCheck && count > maxsize) {
				hasCheck = true;
				checkSize(count);
			}
			DynamicObject obj = new DynamicObject(dt, true);
			obj.beginInit();
			Row row = iter.next();
			if (n == -1)
				n = row.size();
			for (int i = 0; i < n; ++i) {
				obj.set(i, row.get(i));
			}
			obj.endInit();
			ret.add(obj);
		}

		return ret;
	}

	/**
	 * Builds a fresh DynamicObjectType named entityName from the DataSet's own row meta, then
	 * closes the DataSet in finally.
	 */
	public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
		try {
			return toDynamicObjectCollection(ds.iterator(), ds.getRowMeta(), entityName);
		} finally {
			ds.close();
		}
	}

	/**
	 * Each field becomes a simple property named by its alias and typed from its DataType;
	 * nullability is copied from the field.
	 */
	public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, RowMeta rowMeta,
			String entityName) {
		DynamicObjectType dt = new DynamicObjectType(entityName);
		int fieldCount = rowMeta.getFieldCount();
		for (int i = 0; i < fieldCount; ++i) {
			Field field = rowMeta.getField(i);
			String fieldName = field.getAlias();
			// An empty alias, or one already registered, is renamed "Property" plus the field
			// index: aliases "id", "name", "id" give "id", "name", "Property2".
			if (fieldName.isEmpty() || dt.getProperties().containsKey(fieldName))
				// 避免字段名称重复
				fieldName = "Property" + i;
			Class<?> propertyType = ORMUtil.getPropertyType(field.getDataType());
			DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, null);
			property.setEnableNull(field.isNullable());
			dt.registerSimpleProperty(property);
		}
		// The array follows registration order, which matches the row's column order, so
		// properties[i] receives row.get(i).
		DynamicSimpleProperty[] properties = dt.getProperties().toArray(new DynamicSimpleProperty[0]);
		return toDynamicObjectCollection(iter, properties, dt);
	}

	private static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter,
			DynamicSimpleProperty[] properties, DynamicObjectType dt) {
		DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);

		int count = 0;
		String tenantId = RequestContext.get().getTenantId();
		int maxsize = ORMConfig.QUERY_DEFAULT_TOP.getInt(tenantId);
		boolean hasCheck = false;
		while (iter.hasNext()) {
			count++;

			// Same one-time row cap check as in the DynamicObjectType overload.
			if (!hasCheck && count > maxsize) {
				hasCheck = true;
				checkSize(count);
			}
			DynamicObject obj = new DynamicObject(dt, true);
			obj.beginInit();
			Row row = iter.next();
			for (int i = 0; i < properties.length; ++i) {
				properties[i].setValueFast(obj, row.get(i));
			}
			obj.endInit();
			ret.add(obj);
		}

		return ret;
	}

	/**
	 * Defaults to single-row children, so each child DataSet is turned into a plain hash table on
	 * its key column.
	 */
	public static DataSet hashJoins(DataSet root, SingleQuery rootNodeQuery, String[] rootFields,
			List<DataSet> joinedDSList, List<SingleQuery> joinedNodeQueries) {
		return hashJoins(root, rootNodeQuery, rootFields, joinedDSList, joinedNodeQueries, false);
	}

	/**
	 * Folds each child DataSet into one HashJoinDataSet based on root, in list order, and keeps
	 * only rootFields from the left side plus each child's fields; joinedDSList and
	 * joinedNodeQueries must line up index by index. With no children the root is returned
	 * unchanged.
	 */
	public static DataSet hashJoins(DataSet root, SingleQuery rootNodeQuery, String[] rootFields,
			List<DataSet> joinedDSList, List<SingleQuery> joinedNodeQueries, boolean isChildDSHasMultiRows) {
		HashJoinDataSet hashJoinDataSet = null;
		// The system property orm.multibasedata.selfjoin (default true) enables detection of
		// single-column multi-select base data children, whose join can repeat root rows and so
		// triggers the deduplication below.
		if (Boolean.parseBoolean(System.getProperty("orm.multibasedata.selfjoin", "true"))) {
			boolean distinct = false;
			List<String> parentFKField = new ArrayList<>();
			for (int i = 0, n = joinedDSList.size(); i < n; ++i) {
				DataSet joinDataSet = joinedDSList.get(i);
				SingleQuery joinQuery = joinedNodeQueries.get(i);
				String parentFK = joinQuery.getParentFK();
				// A child qualifies when its path ends in ".fbasedataid", its DataSet has exactly
				// one column and its parent FK ends in "_fbasedataid", compared in lower case.
				boolean isSingleFieldMultiBasedata = joinQuery.getFullObjName().toLowerCase(Locale.ENGLISH)
						.endsWith(".fbasedataid") && joinDataSet.getRowMeta().getFieldCount() == 1
						&& parentFK.toLowerCase(Locale.ENGLISH).endsWith("_fbasedataid");
				if (isSingleFieldMultiBasedata) {
					// Root fields equal to that parent FK are remembered so they can be dropped
					// from the deduplicated output.
					for (String s : rootFields) {
						if (parentFK.equals(s)) {
							parentFKField.add(s);
						}
					}
					distinct = true;
				}
				// Every child is joined whether it qualified or not; qualifying only decides the
				// DISTINCT pass afterwards.
				hashJoinDataSet = doHashJoinDataSet(root, rootNodeQuery, hashJoinDataSet, joinDataSet, joinQuery,
						isChildDSHasMultiRows);
			}

			if (distinct) {
				// distinct is set only inside the loop, so hashJoinDataSet holds at least one join
				// here.
				DataSet ret = hashJoinDataSet.selectLeftFields(rootFields).finish();
				// The FK columns are dropped only if some other column would remain; otherwise ret
				// keeps all its columns.
				if (parentFKField.size() > 0) {
					List<String> selectFields = new ArrayList<>(rootFields.length - parentFKField.size());
					for (String fieldName : ret.getRowMeta().getFieldNames()) {
						if (!parentFKField.contains(fieldName)) {
							selectFields.add(fieldName);
						}
					}
					String[] fieldArray = selectFields.toArray(new String[0]);
					if (fieldArray.length > 0) {
						ret = ret.select(false, fieldArray);
					}
				}
				RowMeta rowMeta = ret.getRowMeta();
				DataSetBuilder builder = Algo.create("orm_join").createDataSetBuilder(rowMeta);
				int cols = ret.getRowMeta().getFieldCount();
				String[] fields = new String[cols];
				// Sort keys start with the root query's order-by expressions that mention an
				// output column, then add every other column, so requested ordering is kept and
				// identical rows end up next to each other.
				List<OrderByInfo> orderByInfos = rootNodeQuery.getAllOrderByList();
				int curfilledIndex = 0;
				List<Integer> filledColIndex = new ArrayList<>();
				for (OrderByInfo orderByInfo : orderByInfos) {
					String express = orderByInfo.toString();
					// containField returns the first column whose name appears anywhere in the
					// expression text, for example "name desc" against columns [id, name] gives 1.
					int colIndex = containField(express, rowMeta);
					if (colIndex != -1) {
						fields[curfilledIndex++] = express;
						filledColIndex.add(colIndex);
					}
				}
				for (int i = 0; i < cols; i++) {
					if (!filledColIndex.contains(i)) {
						fields[curfilledIndex++] = rowMeta.getFieldName(i);
					}
				}
				DataSet order = ret.orderBy(fields);
				Object[] preRowObjects = null;

				// Deduplication compares each row only with the previous kept row, which works
				// because the sort above covers every column.
				while (order.hasNext()) {
					Row row = order.next();
					Object[] values = toObjects(row);
					if (preRowObjects != null && Arrays.equals(values, preRowObjects)) {
						continue;
					}
					preRowObjects = values;
					builder.append(values);
				}
				return builder.build();
			}

		} else {
			// 普通的关联数据集
			for (int i = 0, n = joinedDSList.size(); i < n; ++i) {
				hashJoinDataSet = doHashJoinDataSet(root, rootNodeQuery, hashJoinDataSet, joinedDSList.get(i),
						joinedNodeQueries.get(i), isChildDSHasMultiRows);
			}
		}
		// Without a distinct pass the joined set is projected to rootFields from the left plus
		// each child's right fields.
		return hashJoinDataSet == null ? root : hashJoinDataSet.selectLeftFields(rootFields).finish();
	}

	/**
	 * Substring match in column order; the first hit wins and -1 means no column is mentioned.
	 */
	private static int containField(String express, RowMeta rowMeta) {
		for (int i = 0; i < rowMeta.getFieldCount(); i++) {
			if (express.contains(rowMeta.getFieldName(i))) {
				return i;
			}

		}
		return -1;
	}

	/**
	 * Copies a row's values into an array so consecutive rows can be compared with Arrays.equals.
	 */
	private static Object[] toObjects(Row row) {
		Object[] values = new Object[row.size()];
		for (int i = 0; i < row.size(); i++) {
			values[i] = row.get(i);
		}
		return values;
	}

	/**
	 * Joins one child onto the root. The right key is the child's join property name, or the alias
	 * of the child select field for that property; the left key is the alias of the root select
	 * field matching the parent join property. The join is added to rootHashJoinDataSet, or
	 * started from root when that is null.
	 */
	private static HashJoinDataSet doHashJoinDataSet(DataSet root, SingleQuery rootNodeQuery,
			HashJoinDataSet rootHashJoinDataSet, DataSet joinedDS, SingleQuery joinedNodeQuery,
			boolean isChildDSHasMultiRows) {
		Field[] joinedRightFields = joinedDS.getRowMeta().getFields();
		String[] rightFields = new String[joinedRightFields.length];
		for (int i = 0, n = joinedRightFields.length; i < n; ++i)
			rightFields[i] = joinedRightFields[i].getAlias();

		EntityItemJoinProperty jp = joinedNodeQuery.getAllCtx()
				.getEntityItem(joinedNodeQuery.getFullObjName()).joinProperty;
		String rightField = jp.getSubJoinPropertyType().getName();
		// 主对象并不一定存在这个外键属性, 嵌套的单ID实体则会虚拟出一个父ID（如
		// 单据.物料.基本单位）
		String leftFieldAlias = null;

		// 例子：如果查询字段为：物料.id as 主料别名，依然使用主料别名作为join的key
		for (PropertyField sf : joinedNodeQuery.getSelectFields()) {
			if (equalsDataEntityProperty(jp.getSubJoinPropertyType(), sf.getPeropertyType())) {
				rightField = sf.getAlias().toLowerCase();
				break;
			}
		}

		// Among several matching root fields the last one wins, unless one equals the child's
		// parent FK (ignoring case), which stops the search at once.
		for (PropertyField sf : rootNodeQuery.getSelectFields()) {
			if (equalsDataEntityProperty(jp.getParentJoinPropertyType(), sf.getPeropertyType())) {
				leftFieldAlias = sf.getAlias().toLowerCase(Locale.ENGLISH);
				if (leftFieldAlias.equals(joinedNodeQuery.getParentFK().toLowerCase(Locale.ENGLISH))) {
					break;
				}
			}
		}

		// 去掉 INNER_ 开头的临时关联字段
		List<String> rightFieldList = new ArrayList<>(Arrays.asList(rightFields));
		// Stepping the index back after a removal keeps the element that shifted into slot i from
		// being skipped.
		for (int i = 0; i < rightFieldList.size(); i++) {
			if (rightFieldList.get(i).startsWith("INNER_")) {
				rightFieldList.remove(i);
				i--;
			}
		}
		rightFields = rightFieldList.toArray(new String[rightFieldList.size()]);

		String joinEntityPath = getFullObjNameWithoutRoot(joinedNodeQuery.getFullObjName());
		ORMHint ormHint = joinedNodeQuery.getAllCtx().getORMHint();
		// 查询分级上是否有inner标注
		ORMHint.JoinHint joinHint = ormHint.joinHint(joinEntityPath,
				joinedNodeQuery.isInnerJoin() ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.DEFAULT);
		boolean innerJoin = joinHint == ORMHint.JoinHint.INNER;

		DataType leftType = root.getRowMeta().getField(leftFieldAlias).getDataType();
		DataType rightType = joinedDS.getRowMeta().getField(rightField).getDataType();
		// Differing key types are accepted when either side is Integer or Long: String against
		// Long passes, while String against Date throws with both types and both paths in the
		// message.
		if (leftType != rightType) {
			// 字段类型相同或者任一方是数字类，认为合法
			// 基本单位ID，有的是varchar,有的是bigint，导致需要在dataset embed动态类型转换
			if (leftType != DataType.LongType && leftType != DataType.IntegerType
					&& rightType != DataType.LongType && rightType != DataType.IntegerType) {
				String msg = BosRes.get("bos-ormengine", "ORMUtil_0", "dataset join field type mismatch：%s。",
						leftType + "=" + rightType + ", " + rootNodeQuery.getFullObjName() + "." + leftFieldAlias + "="
								+ joinedNodeQuery.getFullObjName() + "." + rightField);
				throw new RuntimeException(msg);
			}
		}

		HashTable joinedTable = null;
		// Children that may have several rows per key use a SmartHashTable built on the key
		// column's index; single-row children use the DataSet's own toHashTable on the key name.
		if (isChildDSHasMultiRows) {
			RowMeta rowMeta = joinedDS.getRowMeta();
			int keyIndex = rowMeta.getFieldIndex(rightField);
			joinedTable = new SmartHashTable(joinedDS, keyIndex, 1);
		} else {
			joinedTable = joinedDS.toHashTable(rightField);
		}
		if (rootHashJoinDataSet == null) {
			// The last argument is true unless the join hint is INNER.
			rootHashJoinDataSet = root.hashJoin(joinedTable, leftFieldAlias, rightFields, !innerJoin);
		} else {
			rootHashJoinDataSet = rootHashJoinDataSet.addHashTable(joinedTable, leftFieldAlias, rightFields, !innerJoin);
		}
		return rootHashJoinDataSet;
	}

	/**
	 * Two properties match when they are the same instance, or when their parent type chains have
	 * the same names level by level (ignoring case, both null counting as equal) and their aliases
	 * match ignoring case; a null alias matches only a null alias.
	 */
	private static boolean equalsDataEntityProperty(IDataEntityProperty p1, IDataEntityProperty p2) {
		if ((p1 == null && p2 != null) || (p1 != null && p2 == null))
			return false;
		if (p1 == p2)
			return true;

		IDataEntityType pp1 = p1.getParent(), pp2 = p2.getParent();
		int size = 0; // 防止pp1和 pp2的生成的层级过深防止死循环
		boolean same = true;
		// The walk is capped at 100 levels; beyond that, same keeps the result of the last
		// compared level.
		while (++size <= 100 && (pp1 != null || pp2 != null)) {
			if ((pp1 == null && pp2 != null) || (pp1 != null && pp2 == null)) {
				same = false;
				break;
			}

			if ((pp1.getName() == null && pp2.getName() != null) || (pp1.getName() != null && pp2.getName() == null))
				same = false;
			else if (pp1.getName() == null && pp2.getName() == null)
				same = true;
			else
				same = pp1.getName().toLowerCase(Locale.ENGLISH).equals(pp2.getName().toLowerCase(Locale.ENGLISH));

			if (!same)
				break;

			pp1 = pp1.getParent();
			pp2 = pp2.getParent();
		}

		if (same) {
			// 别名可能为空
			if ((p1.getAlias() == null && p2.getAlias() != null) || (p1.getAlias() != null && p2.getAlias() == null))
				return false;
			else if (p1.getAlias() == null && p2.getAlias() == null)
				return true;

			return Objects.equals(p1.getAlias().toLowerCase(Locale.ENGLISH), p2.getAlias().toLowerCase(Locale.ENGLISH));
		}

		return false;
	}

	/**
	 * Reads every cell of every row and discards the values, forcing the whole DataSet to be
	 * iterated; it does not close ds.
	 */
	public static void dumpDataSet(DataSet ds) {
		int cols = ds.getRowMeta().getFieldCount();

		Iterator<Row> iter = ds.iterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			for (int i = 0; i < cols; ++i) {
				row.get(i);
			}
		}
	}

	/**
	 * @param selectFields
	 *            如：xb.multilanguage.*, xb.*, *_text
	 */
	public static List<PropertyField> parseQueryFieldInfo(String selectFields, String rootObjName, IDataEntityType dt) {
		List<PropertyField> pfs;
		try {
			// Parse failures are rethrown as IllegalArgumentException naming the root object and
			// the raw select text, with the parse error as cause.
			pfs = SelectFields.parseFrom(selectFields).createPropertyFields(rootObjName);
		} catch (Exception e) {
			throw new IllegalArgumentException(rootObjName + " select field error: " + selectFields, e);
		}

		List<String> newFields = new ArrayList<String>();
		Map<String, EntityTypeItem> entityTypeMap = new HashMap<String, EntityTypeItem>();
		Map<String, IDataEntityType> entityTypeCache = new HashMap<String, IDataEntityType>();
		// 根对象
		entityTypeMap.put(dt.getName().toLowerCase(), new EntityTypeItem(dt));
		// The loop runs over a copy because each expanded star field is removed from pfs inside
		// the loop.
		for (PropertyField field : new ArrayList<PropertyField>(pfs)) {
			if (!"*".equals(field.getName()))
				continue;

			// The star field's alias becomes a prefix for each generated alias: an alias "p_"
			// turns property "name" into "… name p_name"; an alias that itself contains '*' means
			// no prefix.
			String aliasPrefix = field.getAlias();
			if (aliasPrefix.indexOf('*') != -1)
				aliasPrefix = null;

			EntityTypeItem eti = getEntityType(field.getFullObjectName(), dt, entityTypeMap, entityTypeCache);
			String addedObjPrefix;
			// A root-level star expands to "root.name", a nested one to "root.<path in lower
			// case>.name".
			if (field.getFullObjectName().length() == 0)
				addedObjPrefix = rootObjName + ".";
			else
				addedObjPrefix = rootObjName + "." + field.getFullObjectName().toLowerCase() + ".";

			DataEntityPropertyCollection ps = eti.type.getProperties();
			collectAutoSelectFields(addedObjPrefix, aliasPrefix, ps, newFields);
			pfs.remove(field);
		}

		// Expanded fields are appended after all explicit fields, not at the star's former
		// position.
		for (String newField : newFields) {
			PropertyField pf = new PropertyField(newField.trim());
			pfs.add(pf);
		}

		return pfs;
	}

	/**
	 * Escapes for databases that use backslash in LIKE: '%' after the first character and not
	 * already after a backslash becomes "\%", a backslash before '%' stays single, any other
	 * backslash is doubled, the last character is copied unchanged, and every '_' becomes "\_". So
	 * "a%b_c" gives "a\%b\_c", while a leading or trailing '%' stays a wildcard.
	 */
	public static String escapeSpecialChar(String value) {
		StringBuffer sb = new StringBuffer();
		char[] chs = value.toCharArray();
		for (int i = 0; i < chs.length - 1; i++) {
			if (chs[i] == '%' && i != 0 && chs[i - 1] != '\\') {
				sb.append('\\').append(chs[i]);
			} else if (chs[i] == '\\') {
				if (chs[i + 1] == '%') {
					sb.append("\\");
				} else {
					sb.append("\\\\");
				}
			} else {
				sb.append(chs[i]);
			}
		}
		sb.append(chs[chs.length - 1]);
		return sb.toString().replace("_", "\\_");
	}

	/**
	 * SQL Server form: '[' becomes "[[]" and '_' becomes "[_]" first, then an inner '%' becomes
	 * "[%]", "\%" becomes "[%]" with both characters consumed, and the last character is copied
	 * unchanged. "a%b" gives "a[%]b".
	 */
	private static String escapeSpecialCharForSqlServer(String value) {
		value = value.replace("[", "[[]").replace("_", "[_]");
		StringBuffer sb = new StringBuffer();
		char[] chs = value.toCharArray();
		for (int i = 0; i < chs.length - 1; i++) {
			if (chs[i] == '%' && i != 0 && chs[i - 1] != '\\') {
				sb.append('[').append(chs[i]).append(']');
			} else if (chs[i] == '\\') {
				if (chs[i + 1] == '%') {
					sb.append('[').append(chs[i + 1]).append(']');
					i++;
				} else {
					sb.append("\\");
				}
			} else {
				sb.append(chs[i]);
			}
		}
		sb.append(chs[chs.length - 1]);
		return sb.toString();
	}

	/**
	 * 对like查询的参数做特殊字符转义，只处理mysql,postgres,kingbase,tdsql和sqlserver
	 *
	 * @param cp                比较符
	 * @param dt                实体类型
	 * @param plist             参数列表
	 * @param handleIndex       开始转义的参数下标
	 * @param hint
	 */
	public static void escapeSpecialChar(String cp, IDataEntityType dt, List<Object> plist, int handleIndex,
			ORMHint hint) {
		// The database type is resolved even when nothing is escaped, which fills the getDBType
		// cache for this route.
		String dbRoute = getRouteKey(hint, dt);
		DBType dbType = getDBType(dbRoute);
		boolean supportSpecialChar = ORMConfig.FUZZY_QUERY_SUPPORT_SPECIAL_CHAR.getBoolean();
		// Escaping needs the comparison "like" (any case) and either the global ORMConfig switch
		// or an explicit true escape flag on the hint.
		if ("like".equalsIgnoreCase(cp) && (supportSpecialChar
				|| (hint != null && hint.getEscapeSpecialChar() != null && hint.getEscapeSpecialChar()))) {
			if (dbType == DBType.MySQL || dbType == DBType.Postgres || dbType == DBType.KingBase
					|| dbType == DBType.TDSQL) {
				// Every parameter from handleIndex to the end is cast to String and replaced in
				// place, so all of them must be strings.
				for (int i = handleIndex; i < plist.size(); i++) {
					plist.set(i, escapeSpecialChar((String) plist.get(i)));
				}
			} else if (dbType == DBType.SQLServer) {
				for (int i = handleIndex; i < plist.size(); i++) {
					plist.set(i, escapeSpecialCharForSqlServer((String) plist.get(i)));
				}
			}
		}
	}

	@Deprecated
	public static String escapeSpecialChar(IDataEntityType dataEntityType, String value) {
		if (isEffective(dataEntityType)) {
			return escapeSpecialChar(value);
		} else {
			return value;
		}
	}

	/**
	 * 按数据库类型对特殊字符进行转义
	 * 
	 * @param dataEntityType
	 *            动态类型
	 * @param value
	 * @return
	 */
	public static String escapeSpecialChar(IDataEntityType dataEntityType, String value, ORMHint hint) {
		// Same choice of escaping as the list overload, but without the check on the comparison
		// operator.
		String dbRoute = getRouteKey(hint, dataEntityType);
		DBType dbType = getDBType(dbRoute);
		boolean supportSpecialChar = ORMConfig.FUZZY_QUERY_SUPPORT_SPECIAL_CHAR.getBoolean();
		if (supportSpecialChar || (hint != null && hint.getEscapeSpecialChar() != null && hint.getEscapeSpecialChar()))// 开关打开,或者请求带上了转义机制
		{
			if (dbType == DBType.MySQL || dbType == DBType.Postgres || dbType == DBType.KingBase
					|| dbType == DBType.TDSQL) {
				return escapeSpecialChar(value);
			} else if (dbType == DBType.SQLServer) {
				return escapeSpecialCharForSqlServer(value);
			}
		}
		return value;
	}

	@Deprecated
	public static boolean isEffective(IDataEntityType dataEntityType) {
		String dbRoute = dataEntityType.getDBRouteKey();
		DBType dbType = getDBType(dbRoute);
		boolean supportSpecialChar = ORMConfig.FUZZY_QUERY_SUPPORT_SPECIAL_CHAR.getBoolean();
		return supportSpecialChar
				&& (dbType == DBType.MySQL || dbType == DBType.Postgres || dbType == DBType.SQLServer);
	}

	/**
	 * Turns a property collection into select strings of the form "prefix + name", or "prefix +
	 * name + ' ' + aliasPrefix + name" when an alias prefix is given, skipping duplicates.
	 */
	private static void collectAutoSelectFields(String addedObjPrefix, String aliasPrefix,
			DataEntityPropertyCollection ps, List<String> newFields) {
		for (int j = 0, n = ps.size(); j < n; j++) {
			IDataEntityProperty dp = ps.get(j);
			if (dp instanceof ICollectionProperty) {
				// Locale collections are flattened into the parent's select list, with their pkid
				// and localeid columns left out; other collections and complex properties are not
				// expanded.
				if (dp instanceof DynamicLocaleProperty) {
					// LocaleProp, 排除其下的 pkid, localeid字段
					DataEntityPropertyCollection localePs = ((DynamicLocaleProperty) dp)
							.getDynamicCollectionItemPropertyType().getProperties();
					DataEntityPropertyCollection selectPs = new DataEntityPropertyCollection(
							new ArrayList<IDataEntityProperty>(localePs.size() - 2), localePs.getParent(), true);
					for (IDataEntityProperty p : localePs) {
						String name = p.getName().toLowerCase();
						if (!name.equals("pkid") && !name.equals("localeid"))
							selectPs.add(p);
					}
					collectAutoSelectFields(addedObjPrefix, aliasPrefix, selectPs, newFields);
				}
			} else if (dp instanceof IComplexProperty) {
				// 复合属性不展开
				continue;
			} else {
				// Properties isDbIgnore rejects (locale properties, empty alias, ignore flag) are
				// not selected.
				if (isDbIgnore(dp)) // 排除不入库的字段
					continue;

				String name = dp.getName().toLowerCase();

				// 排除 *_id, 如果已经存在 *
				if (name.endsWith("_id") && ps.containsKey(name.substring(0, name.length() - 3))) {
					continue;
				}

				String added = addedObjPrefix + dp.getName();
				if (aliasPrefix != null && aliasPrefix.length() > 0)
					added += " " + aliasPrefix + dp.getName();
				if (newFields.indexOf(added) == -1)
					newFields.add(added);
			}
		}
	}

	/**
	 * Holder for a resolved entity type, the value type of the per-call path map in
	 * parseQueryFieldInfo.
	 */
	private static class EntityTypeItem {
		private IDataEntityType type;

		private EntityTypeItem(IDataEntityType type) {
			this.type = type;
		}
	}

	/**
	 * Resolves a dotted path to its entity type by first resolving its parent path recursively,
	 * memoizing each lower-case path; an empty path means the root, and a path without a dot is
	 * treated as a direct child of the root.
	 */
	private static EntityTypeItem getEntityType(String objName, IDataEntityType dt,
			Map<String, EntityTypeItem> entityTypeMap, Map<String, IDataEntityType> entityTypeCache) {
		if (objName.length() == 0)
			objName = dt.getName();
		objName = objName.toLowerCase();
		EntityTypeItem typeItem = entityTypeMap.get(objName);
		if (typeItem == null) {
			String parentObjName, subObj;

			int pos = objName.lastIndexOf('.');
			if (pos != -1) {
				parentObjName = objName.substring(0, pos);
				subObj = objName.substring(pos + 1);
			} else {
				parentObjName = dt.getName().toLowerCase();
				subObj = objName;
			}

			IDataEntityType parentType = getEntityType(parentObjName, dt, entityTypeMap, entityTypeCache).type;
			IDataEntityProperty fk = getProperty(parentType, subObj);
			// A collection property yields its item type and a reference (complex) property yields
			// its base data type; for "entry.material" the entry item type is resolved first, then
			// material's base data type.
			if (fk instanceof ICollectionProperty) {
				IDataEntityType type = ((ICollectionProperty) fk).getItemType();
				typeItem = new EntityTypeItem(type);
				entityTypeMap.put(objName, typeItem);
			} else if (fk instanceof IComplexProperty) {
				IDataEntityType type = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) fk,
						entityTypeCache);
				typeItem = new EntityTypeItem(type);
				entityTypeMap.put(objName, typeItem);
			} else {
				// Any other property name is looked up as an entity name; if none exists, the
				// error names the parent entity and the missing property.
				try {
					IDataEntityType type = ORMConfiguration.innerGetDataEntityType(subObj, entityTypeCache);
					typeItem = new EntityTypeItem(type);
					entityTypeMap.put(objName, typeItem);
				} catch (EntityNotExistsException e) {
					throw new RuntimeException(BosRes.get("bos-ormengine", "MultiQueryBuilder_0",
							"Entity %1$s's property %2$s does not exist;Or the property's db field is not configured.",
							parentType.getName(), subObj), e);
				}
			}
		}
		return typeItem;
	}

	/**
	 * Exact-name lookup first, then a case-insensitive scan of all properties; null when neither
	 * finds a match.
	 */
	private static IDataEntityProperty getProperty(IDataEntityType type, String property) {
		IDataEntityProperty ret = type.getProperties().get(property);
		if (ret == null) {
			property = property.toLowerCase(Locale.ENGLISH);
			DataEntityPropertyCollection cc = type.getProperties();
			for (int i = 0, n = cc.size(); i < n; ++i) {
				IDataEntityProperty p = cc.get(i);
				String name = p.getName().toLowerCase(Locale.ENGLISH);
				if (property.equals(name))
					return p;
			}
		}

		return ret;
	}

	/**
	 * 获取属性所在的表名，属性有分表组时加上分表组后缀
	 *
	 * @param ctx
	 * @param rootName     sze_xxxx
	 * @param propertyName sze_entryentity.xxx
	 * @return
	 */
	public static String getTableName(QContext ctx, String rootName, String propertyName) {
		String fullObjectName = getFullObjectName(rootName, propertyName);
		EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		if (entityItem == null) {
			return "";
		}
		IDataEntityType entityType = entityItem.entityType;
		if (entityType == null) {
			return "";
		}
		String table = entityType.getAlias();
		// Only the last path segment names the property inside the entity item.
		int index = propertyName.lastIndexOf(".");
		if (index != -1) {
			propertyName = propertyName.substring(index + 1);
		}
		EntityItemProperty propertyItem = entityItem.getPropertyItem(propertyName);
		if (propertyItem != null) {
			IDataEntityProperty propertyType = propertyItem.getPropertyType();
			if (propertyType != null) {
				String tableGroup = propertyType.getTableGroup();
				if (tableGroup != null && tableGroup.length() > 0) {
					table += "_" + tableGroup;
				}
			}
		}
		return table;
	}

	/**
	 * 获取属性对应的列名
	 *
	 * @param ctx
	 * @param rootName     sze_xxxx
	 * @param propertyName sze_entryentity.xxx
	 * @return
	 */
	public static String getColumnName(QContext ctx, String rootName, String propertyName) {
		// "1" 不是属性
		if ("1".equals(propertyName)) {
			return null;
		}
		String fullObjectName = getFullObjectName(rootName, propertyName);
		EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		if (entityItem == null) {
			return null;
		}
		IDataEntityType entityType = entityItem.entityType;
		int index = propertyName.lastIndexOf(".");
		if (index == -1) {
			// Returns the property's alias (its column name), or null when the entity item or the
			// property is not found.
			IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(propertyName);
			return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
		}
		IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(propertyName.substring(index + 1));
		return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
	}

	/**
	 * 获取属性所在实体的表名
	 *
	 * @param rootName     sze_xxxx
	 * @param propertyName sze_entryentity.xxx
	 * @return
	 */
	public static String getTableName(Map<String, IDataEntityType> cache, String rootName, String propertyName) {
		String fullObjectName = getFullObjectName(rootName, propertyName);
		IDataEntityType iDataEntityType = cache.get(fullObjectName);
		if (iDataEntityType == null) {
			iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, cache);
		}
		if (iDataEntityType == null) {
			return null;
		}
		cache.put(fullObjectName, iDataEntityType);
		return iDataEntityType.getAlias();
	}

	/**
	 * 获取属性对应的列名
	 *
	 * @param cache        实体缓存
	 * @param rootName     sze_xxxx
	 * @param propertyName sze_entryentity.xxx
	 * @return
	 */
	public static String getColumnName(Map<String, IDataEntityType> cache, String rootName, String propertyName) {
		// "1" 不是属性
		if ("1".equals(propertyName)) {
			return null;
		}
		// Same resolution as getTableName(cache, …); the type is stored in cache before the
		// property's alias is read.
		String fullObjectName = getFullObjectName(rootName, propertyName);
		IDataEntityType iDataEntityType = cache.get(fullObjectName);
		if (iDataEntityType == null) {
			iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, cache);
		}
		cache.put(fullObjectName, iDataEntityType);
		int index = propertyName.lastIndexOf(".");
		if (index == -1) {
			IDataEntityProperty iDataEntityProperty = iDataEntityType.getProperties().get(propertyName);
			return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
		}
		IDataEntityProperty iDataEntityProperty = iDataEntityType.getProperties()
				.get(propertyName.substring(index + 1));
		return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
	}

	/**
	 * Returns the object part of a property path, prefixed with the root when missing: "name" and
	 * "bill.name" give "bill", and "entry.qty" and "bill.entry.qty" give "bill.entry".
	 */
	public static String getFullObjectName(String rootName, String propertyName) {
		int index = propertyName.lastIndexOf(".");
		if (index == -1) {
			return rootName;
		}
		String fullObjectName = propertyName.substring(0, index);
		if (fullObjectName.equals(rootName)) {
			return rootName;
		}
		if (!fullObjectName.startsWith(rootName + ".")) {
			fullObjectName = rootName + "." + fullObjectName;
		}
		return fullObjectName;
	}

	/**
	 * For an expression field the first name from getFullPropertyNames is returned; a plain field,
	 * a null field or an expression without property names gives rootName.
	 */
	public static String getFullObjectName(String rootName, PropertyField propertyField) {
		if (propertyField != null && propertyField.isExpress()) {
			List<String> fullPropertyNames = propertyField.getPropertySegExpress().getFullPropertyNames();
			if (!fullPropertyNames.isEmpty()) {
				return fullPropertyNames.get(0);
			}
		}
		return rootName;
	}

	/**
	 * 过滤条件中有or的条件，则返回false,否则返回true filtes[]中还会存在 nested filter ,又or又and,判定比较麻烦 ,直接用了
	 * filter.getNests true值
	 * 
	 * @param filters
	 * @return
	 */
	public static boolean isAllAndFilter(QFilter[] filters) {
		// Null filter entries are skipped; any nest, at any depth as reported by getNests(true),
		// that is not AND makes the result false.
		if (filters == null || filters.length == 0) {
			return true;
		} else {
			for (QFilter filter : filters) {
				if (filter != null) {
					List<QFilter.QFilterNest> nests = filter.getNests(true);
					for (QFilter.QFilterNest nest : nests) {
						if (!nest.isAnd()) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Walks from the full path toward the root and returns true at the first level whose type is
	 * an entry; "bill.entry.material" returns true at "bill.entry". An unresolved level or running
	 * out of dots returns false.
	 */
	public static boolean containEntryEntity(String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
		String fullObjectName = entityNamePath;
		for (;;) {
			IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
			if (entityType == null) {
				return false;
			}
			if (ORMConfiguration.isEntryEntityType(entityType)) {
				return true;
			}
			int index = fullObjectName.lastIndexOf(".");
			if (index == -1) {
				return false;
			}
			fullObjectName = fullObjectName.substring(0, index);
		}
	}

	/**
	 * 获取路径所在分录（不含子分录）的全路径，没有则返回null
	 * 
	 * @param rootName
	 * @param entityNamePath
	 * @param entityTypeCache
	 * @return
	 */
	public static String getEntryEntity(String rootName, String entityNamePath,
			Map<String, IDataEntityType> entityTypeCache) {
		String fullObjectName = getFullObjectName(rootName, entityNamePath);
		for (;;) {
			IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
			if (entityType == null) {
				return null;
			}
			if (ORMConfiguration.isEntryEntityType(entityType) && !ORMConfiguration.isSubEntityType(entityType)) {
				return fullObjectName;
			}
			int index = fullObjectName.lastIndexOf(".");
			if (index == -1) {
				return null;
			}
			fullObjectName = fullObjectName.substring(0, index);
		}
	}

	/**
	 * 获取该字段所在分录的全路径，没有或出错时返回null
	 *
	 * @param rootName
	 * @param entityNamePath
	 * @return
	 */
	public static String getAllEntryEntity(String rootName, String entityNamePath,
			Map<String, IDataEntityType> entityTypeCache) {
		String fullObjectName = getFullObjectName(rootName, entityNamePath);
		try {
			for (;;) {
				IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
				if (entityType == null) {
					return null;
				}
				if (ORMConfiguration.isEntryEntityType(entityType)) {
					return fullObjectName;
				}
				int index = fullObjectName.lastIndexOf(".");
				if (index == -1) {
					return null;
				}
				fullObjectName = fullObjectName.substring(0, index);
			}

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 获取路径上最近的分录或多选基础资料的全路径，没有则返回null
	 * 
	 * @param rootObjName
	 *            根实体
	 * @param path
	 *            路径
	 * @param entityTypeCache
	 * @return
	 */
	public static String getOneToMoreEntityPath(String rootObjName, String path,
			Map<String, IDataEntityType> entityTypeCache) {
		String fullObjectName = getFullObjectName(rootObjName, path);
		for (;;) {
			IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache, true);
			if (entityType == null) {
				return null;
			}
			if (entityType != null && (ORMConfiguration.isEntryEntityType(entityType)
					|| ORMConfiguration.isMulBasedata(entityType))) {
				return fullObjectName;
			}
			int index = fullObjectName.lastIndexOf(".");
			if (index == -1) {
				return null;
			}
			fullObjectName = fullObjectName.substring(0, index);
		}
	}

	/**
	 * 获取最右边的分录、子实体或者根实体，放入ret，key: sze_xxx.sze_xxx.sze_xxx value:实体类型
	 * 
	 * @param rootName
	 * @param entityNamePath
	 * @param ret
	 * @param entityTypeCache
	 */
	public static void getRightMostDataEntityType(String rootName, String entityNamePath, Map<String, IDataEntityType> ret,
			Map<String, IDataEntityType> entityTypeCache) {
		// 补全
		String fullObjectName = getFullObjectName(rootName, entityNamePath);
		for (;;) {
			IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
			// The root is recorded even when its type could not be resolved, because this test
			// runs before the null check.
			if (fullObjectName.equals(rootName)) {
				ret.put(fullObjectName, entityType);
				return;
			}
			if (entityType == null) {
				return;
			}
			if (ORMConfiguration.isEntryEntityType(entityType) || ORMConfiguration.isSubEntityType(entityType)) {
				ret.put(fullObjectName, entityType);
				return;
			}
			int index = fullObjectName.lastIndexOf(".");
			if (index == -1) {
				return;
			}
			fullObjectName = fullObjectName.substring(0, index);
		}
	}

	/**
	 * Returns the item itself or the nearest ancestor whose type is multi-select base data, or
	 * null when no level up the chain qualifies.
	 */
	public static EntityItem getMulBaseDataEntityItem(EntityItem curEi) {
		if (curEi == null)
			return null;

		IDataEntityType entityType = curEi.entityType;

		EntityItem parentEi = curEi.getParentEntityItem();
		EntityItem retEi = curEi;
		while (!ORMConfiguration.isMulBasedata(entityType)) {

			if (parentEi == null)
				return null;

			entityType = parentEi.entityType;
			retEi = parentEi;
			parentEi = parentEi.getParentEntityItem();
		}

		return retEi;

	}

	/**
	 * Collects every multi-select base data item from curEi up to the top, nearest first; an empty
	 * list when curEi is null or none qualify.
	 */
	public static List<EntityItem> getAllMulBaseDataEntityItem(EntityItem curEi) {
		List<EntityItem> ret = new LinkedList<>();
		if (curEi == null)
			return ret;

		IDataEntityType entityType = curEi.entityType;

		EntityItem parentEi = curEi.getParentEntityItem();
		EntityItem retEi = curEi;
		for (;;) {
			if (ORMConfiguration.isMulBasedata(entityType)) {
				ret.add(retEi);
			}
			if (parentEi == null)
				return ret;

			entityType = parentEi.entityType;
			retEi = parentEi;
			parentEi = parentEi.getParentEntityItem();
		}
	}

	/**
	 * 获取模糊匹配的比较符
	 * 
	 * @param dataEntityType
	 * @return
	 */
	public static String getLikeCP(IDataEntityType dataEntityType) {
		// "ilike" is used when isIgnoreCase allows it for the entity's route; a failure while
		// recording the feature usage event is only logged and does not change the result.
		String cp = "like";
		if (isIgnoreCase(dataEntityType, false)) {
			cp = "ilike";
			try {
				FeatureOperationData featureOperationData = new FeatureOperationData(IGNORE_CASE_EVENTCODE, "Ignore Case");
				FeatureOperationDataCollector collector = new KafkaCollectorImpl();
				collector.record(featureOperationData);
			} catch (Exception e) {
				logger.error("Ignore Case Feature Operation Record Error", e);
			}
		}
		return cp;
	}

	/**
	 * 获取不包含的模糊匹配
	 * 
	 * @param dataEntityType
	 * @return
	 */
	public static String getNotLikeCP(IDataEntityType dataEntityType) {
		// Same decision as getLikeCP, giving "not ilike" instead of "not like".
		String cp = "not like";
		if (isIgnoreCase(dataEntityType, false)) {
			cp = "not ilike";
			try {
				FeatureOperationData featureOperationData = new FeatureOperationData(IGNORE_CASE_EVENTCODE, "Ignore Case");
				FeatureOperationDataCollector collector = new KafkaCollectorImpl();
				collector.record(featureOperationData);
			} catch (Exception e) {
				logger.error("Ignore Case Feature Operation Record Error", e);
			}
		}
		return cp;
	}

	/**
	 * 获取 该字段的全称路径+字段名
	 * 
	 * @param field
	 * @return
	 */
	public static String getFullName(PropertyField field) {
		String fieldName;
		if (field.isExpress()) {
			PropertySegExpress propertySegExpress = field.getPropertySegExpress();
			Collection<PropertyField> propertyFields = propertySegExpress.getPropertyFields();
			// 只取第一个field
			if (propertyFields == null || propertyFields.size() == 0) {
				fieldName = field.getFullObjectName() + "." + field.getAlias();
			} else {
				PropertyField propertyField = propertyFields.iterator().next();
				fieldName = propertyField.getFullName();
			}
		} else {
			fieldName = field.getFullName();
		}
		return fieldName;
	}

	/**
	 * 补全根实体名，获取属性全名
	 *
	 * @param rootName
	 *            根实体名称
	 * @param propertyName
	 *            路径
	 * @return
	 */
	public static String getFullName(String rootName, String propertyName) {
		int index = propertyName.lastIndexOf(".");
		if (index == -1) {
			return rootName + "." + propertyName;
		}
		String lastName = propertyName.substring(index + 1, propertyName.length());
		String fullObjectName = propertyName.substring(0, index);
		if (fullObjectName.equals(rootName)) {
			return rootName + "." + lastName;
		}
		if (!fullObjectName.startsWith(rootName + ".")) {
			fullObjectName = rootName + "." + fullObjectName;
		}
		return fullObjectName + "." + lastName;
	}

	/**
	 * 获取拼接的value的个数
	 *
	 * @param value
	 * @return
	 */
	public static int getValueSize(Object value) {
		if (value == null) {
			return 0;
		} else if (value instanceof QParameter) {
			return ((QParameter) value).getParameters().length;
		} else if (value.getClass().isArray()) {
			return Array.getLength(value);
		} else if (value instanceof Collection) {
			return ((Collection<?>) value).size();
		} else if (value instanceof Iterable) {
			// Other iterables are counted by iterating them, which consumes a one-shot iterable.
			Iterable<?> iterable = (Iterable<?>) value;
			int count = 0;
			for (Object item : iterable) {
				count++;
			}
			return count;
		} else if (value instanceof MultiBaseDataFilterValue) {
			// A multi-select base data value counts its wrapped collection's size, or 1 when it
			// wraps a single value.
			Object originValue = ((MultiBaseDataFilterValue) value).getValue();
			if (originValue instanceof Collection) {
				return ((Collection) originValue).size();
			}
			return 1;
		}
		return 1;
	}

	public static boolean isHasAggregate(List<PropertyField> pfs) {
		for (PropertyField field : new ArrayList<>(pfs)) {
			if (field.isExpress()) {
				PropertySegExpress propertySegExpress = field.getPropertySegExpress();
				for (String nonProperty : propertySegExpress.getFullStringNames()) {
					for (String s : AGGREGATE_FUNCTION_NAMES) {
						if (s.equalsIgnoreCase(nonProperty)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Climbs from fullObjName to the root, adding "<level>.pkid" for each multi-select base data
	 * level and "<entry>.id" for the entry found from each level; the set absorbs the repeats.
	 * "bill.entry.mulbd" gives "bill.entry.mulbd.pkid" and "bill.entry.id".
	 */
	public static Set<String> allEntryIdProperty(String rootName, String fullObjName,
			Map<String, IDataEntityType> entityTypeCache) {

		Set<String> ret = new HashSet<>(2);
		while (true) {
			IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjName, entityTypeCache);
			boolean isMulBasedata = ORMConfiguration.isMulBasedata(entityType);
			if (isMulBasedata) {
				ret.add(fullObjName + ".pkid");
			}
			String entryEntityName = getAllEntryEntity(rootName, fullObjName, entityTypeCache);
			if (entryEntityName != null) {
				ret.add(entryEntityName + ".id");
			}
			int index = fullObjName.lastIndexOf(".");
			if (index == -1) {
				return ret;
			}
			fullObjName = fullObjName.substring(0, index);
		}
	}

	/**
	 * 获取路径上所有分录或多选基础资料的id属性
	 * 
	 * @param rootName
	 * @param fulObjName
	 * @param entityTypeCache
	 * @return
	 */
	public static Set<String> allOneToMoreIdProperty(String rootName, String fulObjName,
			Map<String, IDataEntityType> entityTypeCache) {
		Set<String> ret = new HashSet<>(2);
		while (true) {
			String entryEntityName = getOneToMoreEntityPath(rootName, fulObjName, entityTypeCache);
			if (entryEntityName != null) {
				IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(entryEntityName, entityTypeCache);
				boolean isMulBasedata = ORMConfiguration.isMulBasedata(entityType);
				if (isMulBasedata) {
					ret.add(entryEntityName + ".pkid");
				} else {
					ret.add(entryEntityName + ".id");
				}
			}
			int index = fulObjName.lastIndexOf(".");
			if (index == -1) {
				return ret;
			}
			fulObjName = fulObjName.substring(0, index);
		}
	}

	/**
	 * 不追加 escape 子句
	 */
	public static String addEscapeClause(IDataEntityType dataEntityType) {
		return " ";
	}

	/**
	 * 判断是否是模糊查询
	 * 
	 * @param qFilterHint
	 * @return
	 */
	public static boolean isFuzzyQuery(QFilterHint qFilterHint) {
		// Only LikeHint and NotLikeHint count as fuzzy; null and any other hint type give false.
		if (qFilterHint == null || (!(qFilterHint instanceof LikeHint) && !(qFilterHint instanceof NotLikeHint))) {
			return false;
		}
		return true;
	}

	/**
	 * 包含
	 * 
	 * @param qFilterHint
	 * @return
	 */
	public static boolean isContains(QFilterHint qFilterHint) {
		// Contains means percent signs on both sides of the value; the same test applies to
		// NotLikeHint in isNotContains.
		if (qFilterHint instanceof LikeHint) {
			LikeHint likeHint = (LikeHint) qFilterHint;
			return likeHint.isAppendRightPercent() && likeHint.isAppendLeftPercent();
		}
		return false;
	}

	/**
	 * 不包含
	 * 
	 * @param qFilterHint
	 * @return
	 */
	public static boolean isNotContains(QFilterHint qFilterHint) {
		if (qFilterHint instanceof NotLikeHint) {
			NotLikeHint notLikeHint = (NotLikeHint) qFilterHint;
			return notLikeHint.isAppendRightPercent() && notLikeHint.isAppendLeftPercent();
		}
		return false;
	}

	/**
	 * startWith
	 * 
	 * @param qFilterHint
	 * @return
	 */
	public static boolean isStartWith(QFilterHint qFilterHint) {
		if (qFilterHint instanceof LikeHint) {
			LikeHint likeHint = (LikeHint) qFilterHint;
			return likeHint.isAppendRightPercent() && !likeHint.isAppendLeftPercent();
		}
		return false;
	}

	/**
	 * endwith
	 * 
	 * @param qFilterHint
	 * @return
	 */
	public static boolean isEndWith(QFilterHint qFilterHint) {
		if (qFilterHint instanceof LikeHint) {
			LikeHint likeHint = (LikeHint) qFilterHint;
			return !likeHint.isAppendRightPercent() && likeHint.isAppendLeftPercent();
		}
		return false;
	}


	/**
	 * Full-text prefix search: an FTLikeHint with only the right percent sign.
	 */
	public static boolean isFtlikeStartWith(QFilterHint qFilterHint) {
		if (qFilterHint instanceof FTLikeHint) {
			FTLikeHint ftLikeHint = (FTLikeHint) qFilterHint;
			return ftLikeHint.isAppendRightPercent() && !ftLikeHint.isAppendLeftPercent();
		}
		return false;
	}

	/**
	 * Full-text contains: an FTLikeHint with percent signs on both sides.
	 */
	public static boolean isFtlikeContains(QFilterHint qFilterHint) {
		if (qFilterHint instanceof FTLikeHint) {
			FTLikeHint ftLikeHint = (FTLikeHint) qFilterHint;
			return ftLikeHint.isAppendRightPercent() && ftLikeHint.isAppendLeftPercent();
		}
		return false;
	}

	/**
	 * 转义值并且添加％
	 *
	 * @param qFilterHint
	 * @param value
	 * @return
	 */
	public static String transferAndAppendPercent(QFilterHint qFilterHint, String value,
			IDataEntityType entityType) {
		if (qFilterHint == null) {
			return value;
		} else if (!(qFilterHint instanceof LikeHint) && !(qFilterHint instanceof NotLikeHint)) {
			return value;
		}
		boolean escape;
		boolean appendLeft;
		boolean appenRight;
		if (qFilterHint instanceof LikeHint) {
			LikeHint likeHint = (LikeHint) qFilterHint;
			escape = likeHint.isEscape();
			appendLeft = likeHint.isAppendLeftPercent();
			appenRight = likeHint.isAppendRightPercent();
		} else {
			NotLikeHint notLikeHint = (NotLikeHint) qFilterHint;
			escape = notLikeHint.isEscape();
			appendLeft = notLikeHint.isAppendLeftPercent();
			appenRight = notLikeHint.isAppendRightPercent();
		}
		String tranfserValue = value;
		// Escaping runs before the percent signs are added, so the added wildcards are never
		// escaped: "a_b" with escape and both percents on Postgres becomes "%a\_b%".
		if (escape) {
			tranfserValue = escapeChars(value, entityType);
		}
		if (appendLeft) {
			tranfserValue = "%" + tranfserValue;
		}
		if (appenRight) {
			tranfserValue = tranfserValue + "%";
		}
		return tranfserValue;
	}

	/**
	 * 转义特殊字符
	 *
	 * @param value      转义value
	 * @param entityType 实体类型，为空时使用base路由
	 * @return
	 */
	public static String escapeChars(String value, IDataEntityType entityType) {
		// A null entity type uses the base route to decide the database type.
		String routeKey = entityType == null ? DBRoute.base.getRouteKey()
				: entityType.getDBRouteKey();
		DBType dbType = ORMUtil.getDBType(routeKey);
		if (dbType == DBType.SQLServer) {
			// SQL Server uses bracket classes: "a_b%" becomes "a[_]b[%]".
			return value.replace("[", "[[]").replace("%", "[%]").replace("_", "[_]");
		} else if (dbType == DBType.Postgres || dbType == DBType.MySQL || dbType == DBType.KingBase
				|| dbType == DBType.TDSQL) {
			// Backslashes are doubled first so escapes added afterwards are not doubled again:
			// "50%_x" becomes "50\%\_x".
			String escapeValue = value.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%");
			// 增加其他字符的转义支持
			String escapeChars = ORMConfig.ESCAPE_CHARS.getString();
			String[] escapeCharArray = escapeChars.split(",");
			if (escapeChars == null || escapeChars.trim().length() <= 0) {
				return escapeValue;
			}
			for (String escapeChar : escapeCharArray) {
				escapeValue = escapeValue.replace(escapeChar, "\\" + escapeChar);
			}
			return escapeValue;
		}
		return value;
	}

	/**
	 * Groups aggregate field positions by the id of the object holding each field: ["amount",
	 * "entry.qty", "entry.price"] gives {"id": [0], "entry.id": [1, 2]}.
	 */
	public static Map<String, List<Integer>> groupBy(AggregateFuncs aggregateFuncs) {
		String[] fields = aggregateFuncs.getFields();
		Map<String, List<Integer>> indexMap = new HashMap<>();
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			int lastIndex = field.lastIndexOf(".");
			if (lastIndex == -1) {
				List<Integer> indexList = indexMap.get("id");
				if (indexList == null) {
					indexList = new ArrayList<>(2);
					indexMap.put("id", indexList);
				}
				indexList.add(i);
			} else {
				String key = field.substring(0, lastIndex) + ".id";
				List<Integer> indexList = indexMap.get(key);
				if (indexList == null) {
					indexList = new ArrayList<>(2);
					indexMap.put(key, indexList);
				}
				indexList.add(i);
			}
		}
		return indexMap;
	}

	/**
	 * Picks the function strings at the given positions, in list order: positions [1, 2] of
	 * ["sum", "max", "min"] give ["max", "min"].
	 */
	public static AggregateFuncs rebuildFuncs(List<Integer> funcIndexs, String[] funcs) {
		String[] newFuncs = new String[funcIndexs.size()];
		for (int i = 0; i < funcIndexs.size(); i++) {
			newFuncs[i] = funcs[funcIndexs.get(i)];
		}
		return new AggregateFuncs(newFuncs);
	}

	/**
	 * 生成剔除分组字段的内层查询所需查询字段
	 *
	 * @param aggFunc
	 * @return
	 */
	public static String generateSelectFields(AggregateFuncs aggFunc) {
		String queryFields = generateIds(aggFunc);
		if (StringUtil.isEmpty(queryFields)) {
			queryFields = aggFunc.getSelectFields();
		} else {
			queryFields = queryFields + "," + aggFunc.getSelectFields();
		}
		return queryFields;
	}

	/**
	 * 额外生成聚合查询所需的主键字段，即分组字段保底
	 *
	 * @param aggregateFuncs
	 * @return
	 */
	public static String generateIds(AggregateFuncs aggregateFuncs) {
		String[] fieldArray = aggregateFuncs.getFields();
		if (fieldArray != null && fieldArray.length > 0) {
			Map<String, Boolean> existsIDs = new HashMap<>();
			for (String field : fieldArray) {
				if (field == null) {
					continue;
				}
				int lastDotIndex = field.lastIndexOf(".");
				if (lastDotIndex == -1) {
					Boolean root = existsIDs.get("id");
					boolean equlasResult = "id".equalsIgnoreCase(field);
					if (root != null) {
						if (equlasResult) {
							existsIDs.put("id", true);
						}
					} else {
						existsIDs.put("id", equlasResult);
					}
				} else {
					String suffix = field.substring(lastDotIndex + 1);
					String prefix = field.substring(0, lastDotIndex);
					boolean equlasResult = "id".equalsIgnoreCase(suffix);
					Boolean pk = existsIDs.get(prefix + ".id");
					if (pk != null) {
						if (equlasResult) {
							existsIDs.put(prefix + ".id", true);
						}
					} else {
						existsIDs.put(prefix + ".id", equlasResult);
					}
				}
			}
			StringBuilder fieldsBuilder = new StringBuilder();
			Iterator<Map.Entry<String, Boolean>> iterator = existsIDs.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Boolean> next = iterator.next();
				String id = next.getKey();
				Boolean exists = next.getValue();
				if (!exists) {
					fieldsBuilder.append(id);
					fieldsBuilder.append(",");
				}
			}
			// Strips the trailing comma; every appended id is at least "id," so a non-empty
			// builder is always longer than one character.
			if (fieldsBuilder.length() > 1) {
				return fieldsBuilder.substring(0, fieldsBuilder.length() - 1);
			} else {
				return fieldsBuilder.toString();
			}
		}
		return "id";
	}

	/**
	 * 走sql聚合
	 * 
	 * @param algoKey
	 * @param singleQuery
	 * @param aggregateFuncs
	 * @param filters        过滤条件
	 * @return
	 */
	public static Object[] aggregateBySql(String algoKey, SingleQuery singleQuery, AggregateFuncs aggregateFuncs,
			QFilter[] filters) {
		String[] funcs = aggregateFuncs.getFuncs();
		int len = funcs.length;
		StringBuilder sqlBuilder = new StringBuilder(128);
		appendMainQuerySelectFields(singleQuery, aggregateFuncs, sqlBuilder);
		return queryResult(algoKey, singleQuery, len, sqlBuilder, filters, aggregateFuncs);
	}

	/**
	 * Table data is cleaned right away; dropping the tables waits for commit when a transaction is
	 * active, because the cleaner is registered as a commit listener, and otherwise happens now.
	 * Null or empty lists do nothing.
	 */
	public static void __releaseTemptable(List<TemptableFacade> tempTables) {
		if (tempTables == null || tempTables.isEmpty()) {
			return;
		}

		List<TemptableFacade> temptableFacadeList = new ArrayList<>(tempTables);
		TemptableCleaner cleaner = new TemptableCleaner(temptableFacadeList);
		// 删除临时表数据
		cleaner.cleanData();

		// 事务期间不清理删除表
		if (TX.inTX()) {
			TX.addCommitListener(cleaner);
		} else {
			cleaner.clean();
		}
	}

	private static Object[] queryResult(String algoKey, SingleQuery singleQuery, int len, StringBuilder sql,
			QFilter[] filters, AggregateFuncs aggregateFuncs) {
		// 优化过滤条件中的in. What it creates is released when the method ends, also when the query
		// below cannot be built or run.
		try (TemptableFacadeContext temptableContext = TemptableFacadeContexts.create("ORMUtil.queryResult");
				AutoRelease autoRelease = singleQuery.optInFilter()) {
			// The inner select is rebuilt to the id fields plus the aggregated fields as full
			// names; "entry.qty sumqty" keeps only "entry.qty" because the alias part after the
			// space is dropped.
			singleQuery.removeInnerField(true, true);
			List<String> fields = Arrays.asList(generateSelectFields(aggregateFuncs).split(","));
			for (int i = 0; i < fields.size(); i++) {
				fields.set(i, getFullName(singleQuery.getFullObjName(), fields.get(i).split(" ")[0]));
			}

			singleQuery.rebuildSelectFields(fields);
			SingleQuery.QueryParameter qp = singleQuery.getQueryParameter();
			SingleQuery query = null;
			// A where filter containing EXISTS gives a rebuilt query, and sub-query nodes give
			// another rebuild on top of it; the parameters always come from the last query built.
			if (QueryUtils.containsExists(singleQuery.getGenQueryParameterWhereQFilter())) {
				query = singleQuery.optResetFilter(singleQuery.getGenQueryParameterWhereQFilter());
				qp = query.getQueryParameter();
			}
			if (!CollectionUtils.isEmpty(singleQuery.getSubQueryNodes())) {
				if (query == null) {
					query = singleQuery;
				}
				query = QueryUtils.rebuildQuery(algoKey, query);
				qp = query.getQueryParameter();
			}
			String qpSql = qp.getSql().trim();
			String oldSql = qpSql.toUpperCase(Locale.ENGLISH);
			// 已有 DISTINCT 时不重复添加
			if (!oldSql.startsWith("SELECT DISTINCT")) {
				if (needDistinct(singleQuery.getSelectFields(), singleQuery.getAllCtx(), filters,
						singleQuery.getAllJoinFilterMap())) {
					qpSql = "SELECT DISTINCT " + qpSql.substring("SELECT".length());
				}
			}
			// The outer query reads the inner one as table C, for example "SELECT sum(qty) FROM
			// (SELECT DISTINCT …) C".
			sql.append(" FROM (").append(qpSql).append(") C");
			Object[] params = qp.getParams();
			Object[] result = new Object[len];
			try (
					DataSet ds = DB.queryDataSet(algoKey, singleQuery.getDBRoute(), sql.toString(), params);) {
				if (autoRelease != null) {
					// The in-filter resources are released through the DataSet's close listener,
					// which fires when the try-with-resources closes ds.
					ds.addListener(new DataSet.Listener() {
						public void beforeClosed() {
							autoRelease.close();
						}
					});
				}
				// An aggregate without GROUP BY yields one row, so only the first row is read.
				Row row = ds.iterator().next();
				for (int i = 0; i < len; i++) {
					result[i] = row.get(i);
				}
			} finally {
				// Temp tables created under this context are released after the query, whether it
				// succeeded or failed.
				ORMUtil.__releaseTemptable(temptableContext.getTableList());
			}

			return result;
		}

	}

	/**
	 * Two SQL shapes. With needDistinct, an outer "SELECT func(alias) as "alias",…,groupbys FROM
	 * (SELECT DISTINCT ids, fields, groupbys …) C group by groupbys" is built; without it, the
	 * inner query itself is rebuilt to "func(field) as alias,…,groupbys" and run directly.
	 */
	public static DataSet aggregateGroupbyBySql(String algoKey, SingleQuery singleQuery, AggregateFuncs aggregateFuncs,
			String[] groupBys, boolean needDistinct) {
		StringBuilder sqlBuilder = new StringBuilder(128);
		String[] funcs = aggregateFuncs.getFuncs();
		int len = funcs.length;
		String[] aliasFields = aggregateFuncs.getAliasFields();
		String[] customerAlias = aggregateFuncs.getCustomerAlias();
		Map<String, IDataEntityType> ret = new HashMap<String, IDataEntityType>();
		for (String field : aggregateFuncs.getFields()) {
			getRightMostDataEntityType(singleQuery.getFullObjName(), field, ret,
					singleQuery.getAllCtx().getEntityTypeCache());
		}
		if (needDistinct) {
			sqlBuilder.append("SELECT ");
			for (int i = 0; i < len; i++) {
				if (i > 0) {
					sqlBuilder.append(',');
				}
				sqlBuilder.append(funcs[i]).append('(');
				// A custom alias replaces the generated alias both inside the function and as the
				// quoted output name.
				if (customerAlias[i] != null) {
					sqlBuilder.append(customerAlias[i]).append(") as \"").append(customerAlias[i]).append("\"");
				} else {
					sqlBuilder.append(aliasFields[i]).append(") as \"").append(aliasFields[i]).append("\"");
				}
			}
			sqlBuilder.append(",");
			// Group-by columns are named as longFieldToShortAliasList gives them: lower case, with
			// fields longer than ORMConfig.ALIAS_MAXLENGTH replaced by groupby_0, groupby_1, … in
			// order.
			List<String> groupFielsList = longFieldToShortAliasList(groupBys, "groupby_", false, false);
			sqlBuilder.append(String.join(",", groupFielsList));
		}
		DataSet set;
		try (TemptableFacadeContext temptableContext = TemptableFacadeContexts.create("ORMUtil.aggregateGroupbyBySql");) {
			// 优化过滤条件中的in
			AutoRelease autoRelease = singleQuery.optInFilter();
			singleQuery.removeInnerField(true, true);
			List<String> fields = new ArrayList<>(8);
			SingleQuery.QueryParameter qp;
			if (!needDistinct) {
				// Without DISTINCT the grouping happens in the rebuilt query itself, using
				// generateAggFields for its select list.
				singleQuery = singleQuery.optRebuildFields(generateAggFields(aggregateFuncs, groupBys));
				qp = singleQuery.getQueryParameter();
			} else {
				fields.addAll(Arrays.asList(generateSelectFields(aggregateFuncs).split(",")));
				fields.addAll(Arrays.asList(groupBys));
				for (int i = 0; i < fields.size(); i++) {
					fields.set(i, getFullName(singleQuery.getFullObjName(), fields.get(i).split(" ")[0]));
				}
				singleQuery.rebuildSelectFields(fields);
				qp = singleQuery.getQueryParameter();
			}
			SingleQuery query = null;
			if (QueryUtils.containsExists(singleQuery.getGenQueryParameterWhereQFilter())) {
				query = singleQuery.optResetFilter(singleQuery.getGenQueryParameterWhereQFilter());
				qp = query.getQueryParameter();
			}
			if (!CollectionUtils.isEmpty(singleQuery.getSubQueryNodes())) {
				if (query == null) {
					query = singleQuery;
				}
				query = QueryUtils.rebuildQuery(algoKey, query);
				qp = query.getQueryParameter();
			}
			String qpSql = qp.getSql().trim();
			String oldSql = qpSql.toUpperCase(Locale.ENGLISH);
			// 已有 DISTINCT 时不重复添加
			if (!oldSql.startsWith("SELECT DISTINCT")) {
				if (needDistinct) {
					qpSql = "SELECT DISTINCT " + qpSql.substring("SELECT".length());
				}
			}
			if (needDistinct) {
				sqlBuilder.append(" FROM (").append(qpSql).append(") C group by ");
				List<String> groupFieldsList = longFieldToShortAliasList(groupBys, "groupby_", false, false);
				sqlBuilder.append(String.join(",", groupFieldsList));
			} else {
				sqlBuilder.append(qpSql);
			}

			Object[] params = qp.getParams();
			try {
				// The DataSet is returned open; closing it is the caller's job and also releases
				// the in-filter resources.
				DataSet ds = DB.queryDataSet(algoKey, singleQuery.getDBRoute(), sqlBuilder.toString(), params);
				if (autoRelease != null) {
					ds.addListener(new DataSet.Listener() {
						public void beforeClosed() {
							autoRelease.close();
						}
					});
				}
				set = ds;
			} finally {
				// Temp tables from this context are released in finally once the query has been
				// issued, also on failure.
				ORMUtil.__releaseTemptable(temptableContext.getTableList());
			}

		}

		return set;
	}

	/**
	 * Writes "SELECT func(alias),…" with no FROM part, for example funcs ["sum", "count"] and
	 * aliases ["a1", "a2"] give "SELECT sum(a1),count(a2)".
	 */
	private static void appendMainQuerySelectFields(SingleQuery singleQuery, AggregateFuncs aggregateFuncs,
			StringBuilder sql) {
		String[] funcs = aggregateFuncs.getFuncs();
		int len = funcs.length;
		String[] aliasFields = aggregateFuncs.getAliasFields();
		Map<String, IDataEntityType> ret = new HashMap<String, IDataEntityType>();
		for (String field : aggregateFuncs.getFields()) {
			getRightMostDataEntityType(singleQuery.getFullObjName(), field, ret,
					singleQuery.getAllCtx().getEntityTypeCache());
		}
		sql.append("SELECT ");
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				sql.append(',');
			}
			sql.append(funcs[i]).append('(').append(aliasFields[i]).append(')');
		}
	}

	/**
	 * 判断MainEntity是否需要添加distinct
	 *
	 * @param selectFields 查询字段
	 */
	public static boolean needDistinct(PropertyField[] selectFields, QContext allCtx, QFilter[] filters) {
		int maxSelectFieldsType = 1;
		// 遍历 select字段(含entity)，1：基础类型，2：单选EntryEntity,3：子实体，4：多选基础资料
		for (PropertyField field : selectFields) {
			maxSelectFieldsType = getSelectFieldType(field, maxSelectFieldsType, allCtx);
		}
		if (maxSelectFieldsType == 4) {
			return true;
		} else if (filters == null) {
			return false;
		}
		String fullObjectName = allCtx.getMainEntityItem().getFullObjectName();
		int maxQFilterFieldsType = 1;
		for (QFilter filter : filters) {
			int currentFilterType = getQFilterFildsType(filter, fullObjectName, allCtx);
			if (currentFilterType > maxQFilterFieldsType) {
				maxQFilterFieldsType = currentFilterType;
			}
		}
		// When filters stay within the select depth, DISTINCT is needed only if a select field and
		// a filter field sit in different entries; an error during that check gives false.
		if (maxQFilterFieldsType != 4 && maxQFilterFieldsType <= maxSelectFieldsType) {
			// select中存在单条分录，filter中存在多条分录，不能去重
			try {
				if (!existDistinctEntry(selectFields, allCtx, filters)) {
					return false;
				}
			} catch (Exception e) {
				logger.error("error occured when existDistinctEntry: " + e.getMessage());
				return false;
			}
		}
		return true;
	}


	/**
	 * 判断MainEntity是否需要添加distinct，同时考虑关联过滤条件
	 *
	 * @param selectFields 查询字段
	 */
	public static boolean needDistinct(PropertyField[] selectFields, QContext allCtx, QFilter[] whereFilters, Map<String,QFilter> allJoinFilterMap) {
		boolean needDistinct_withWhereFilters =  needDistinct(selectFields, allCtx, whereFilters);
		if (needDistinct_withWhereFilters)
		{
			return true;
		}
		if (!ORMConfig.AGGREGATE_NEEDDISTINCT_WITH_JOINFILTER.getBoolean(RequestContext.get().getTenantId()))
		{
			return false;
		}
		if (allJoinFilterMap == null || allJoinFilterMap.isEmpty())
		{
			return false;
		}
		QFilter[] joinFilters = new QFilter[allJoinFilterMap.size()];
		int joinFilterIndex = 0;
		Set<Map.Entry<String, QFilter>> mapEntries = allJoinFilterMap.entrySet();
		for (Map.Entry<String,QFilter> mapEntry:mapEntries)
		{
			joinFilters[joinFilterIndex] = mapEntry.getValue();
			joinFilterIndex++;
		}
		// 遍历 select字段(含entity)，1：基础类型，2：单选EntryEntity,3：子实体，4：多选基础资料
		int maxSelectFieldsType = 1;
		for (PropertyField field : selectFields) {
			maxSelectFieldsType = getSelectFieldType(field, maxSelectFieldsType, allCtx);
		}
		String fullObjectName = allCtx.getMainEntityItem().getFullObjectName();
		int maxQFilterFieldsType = 1;
		for (QFilter filter : joinFilters) {
			int currentFilterType = getJoinQFilterFildsType(filter, fullObjectName, allCtx);
			if (currentFilterType > maxQFilterFieldsType) {
				maxQFilterFieldsType = currentFilterType;
			}
		}
		if (maxQFilterFieldsType != 4 && maxQFilterFieldsType <= maxSelectFieldsType) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true when two selected fields at entry (2) or sub-entity (3) level are not in the
	 * same entry. Pairs are checked in both orders and isSameEntry rejects a
	 * shallower-versus-deeper order, so any mix of a level-2 and a level-3 field gives true.
	 */
	public static boolean existDistinctEntry(PropertyField[] selectFields, QContext allCtx) {
		Map<String, Integer> selectFieldTypeMap = new HashMap<>(selectFields.length);
		for (PropertyField selectField : selectFields) {
			Integer selectFieldType = getSelectFieldType(selectField, 0, allCtx);
			selectFieldTypeMap.put(selectField.getFullName(), selectFieldType);
		}
		for (String field1 : selectFieldTypeMap.keySet()) {
			for (String field2 : selectFieldTypeMap.keySet()) {
				int field1Type = selectFieldTypeMap.get(field1);
				int field2Type = selectFieldTypeMap.get(field2);
				if ((field1Type == 2 || field1Type == 3) && (field2Type == 2 || field2Type == 3)
						&& !isSameEntry(field1, field2, field1Type, field2Type, allCtx)) {
					//说明不是同一个分录
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same test across select fields and filter fields, where the filter fields include each
	 * filter's own property and those of its nested filters, keyed by property name.
	 */
	private static boolean existDistinctEntry(PropertyField[] selectFields, QContext allCtx, QFilter[] filters) {
		Map<String, Integer> selectFieldTypeMap = new HashMap<>(selectFields.length);
		Map<String, Integer> filterFieldTypeMap = new HashMap<>(filters.length);
		for (PropertyField selectField : selectFields) {
			Integer selectFieldType = getSelectFieldType(selectField, 0, allCtx);
			selectFieldTypeMap.put(selectField.getFullName(), selectFieldType);
		}
		for (QFilter qf : filters) {
			if (qf == null) {
				continue;
			}
			int qFilterFildsType = getQFilterFildsType(qf, allCtx.getMainEntityItem().getFullObjectName(), allCtx);
			if (qf.getProperty() != null) {
				filterFieldTypeMap.put(qf.getProperty(), qFilterFildsType);
			}
			List<QFilter> filterList = qf.getNests(true).stream().map((qFilterNest) -> {
				return qFilterNest.getFilter();
			}).collect(Collectors.toList());
			for (QFilter qFilter : filterList) {
				qFilterFildsType = getQFilterFildsType(qFilter, allCtx.getMainEntityItem().getFullObjectName(), allCtx);
				filterFieldTypeMap.put(qFilter.getProperty(), qFilterFildsType);
			}
		}
		for (String selectField : selectFieldTypeMap.keySet()) {
			for (String filterField : filterFieldTypeMap.keySet()) {
				int selectFieldType = selectFieldTypeMap.get(selectField);
				int filterFieldType = filterFieldTypeMap.get(filterField);
				if ((selectFieldType == 2 || selectFieldType == 3) && (filterFieldType == 2 || filterFieldType == 3)
						&& !isSameEntry(selectField, filterField, selectFieldType, filterFieldType, allCtx)) {
					//说明不是同一个分录
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares the first field2Type - 1 segments after the root: at level 2 "bill.entry1.qty" and
	 * "bill.entry1.price" share "entry1", while "entry2.x" differs; at level 3 the first two
	 * segments must match.
	 */
	private static boolean isSameEntry(String field1, String field2, int field1Type, int field2Type, QContext allCtx) {
		// 去掉根实体后，比较两个字段在较浅层级内的路径前缀是否一致
		if (field2Type > field1Type) {
			return false;
		}
		String rootObjName = getRootObjName(allCtx.getMainEntityItem().getFullObjectName());
		String field1WithoutRoot = field1;
		String field2WithoutRoot = field2;
		if (field1.startsWith(rootObjName + ".")) {
			field1WithoutRoot = field1.substring(field1.indexOf(".") + 1);
		}
		if (field2.startsWith(rootObjName + ".")) {
			field2WithoutRoot = field2.substring(field2.indexOf(".") + 1);
		}
		String[] field1Split = field1WithoutRoot.split("\\.");
		String[] field2Split = field2WithoutRoot.split("\\.");
		for (int i = 0; i < field2Type - 1; i++) {
			if (!field1Split[i].equals(field2Split[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the larger of the incoming level and the field's level; an expression field takes
	 * the deepest level among its property fields.
	 */
	private static Integer getSelectFieldType(PropertyField field, int maxSelectFieldsType, QContext allCtx) {
		String fullName = field.getFullName();
		if (field.isExpress()) {
			Collection<PropertyField> propertyFields = field.getPropertySegExpress().getPropertyFields();
			for (PropertyField propertyField : propertyFields) {
				int selectFieldsType = getType(propertyField.getFullName(), allCtx);
				if (selectFieldsType > maxSelectFieldsType) {
					maxSelectFieldsType = selectFieldsType;
				}
			}
		} else {
			int selectFieldsType = getType(fullName, allCtx);
			if (selectFieldsType > maxSelectFieldsType) {
				maxSelectFieldsType = selectFieldsType;
			}
		}
		return maxSelectFieldsType;
	}

	/**
	 * 1：基础类型，2：单选EntryEntity,3：子实体，4：多选基础资料
	 *
	 * @param qFilter
	 * @param rootObjectName
	 * @param allCtx
	 * @return
	 */
	private static int getQFilterFildsType(QFilter qFilter, String rootObjectName, QContext allCtx) {
		if (qFilter != null) {
			// 过滤条件属性为普通属性，认为符合要求
			int type = 1;
			if (!qFilter.isJoinFilter() && !qFilter.isJoinSQLFilter()) {
				type = getQFilterType(qFilter, allCtx, type, rootObjectName);
			}
			// 解析嵌套filter
			List<QFilter.QFilterNest> nests = qFilter.getNests(true);
			int nestQFilterType = 1;
			for (QFilter.QFilterNest nest : nests) {
				QFilter nestFilter = nest.getFilter();
				// 跳过获取主子关联条件所在字段
				if (!nestFilter.isJoinFilter() && !nestFilter.isJoinSQLFilter()) {
					nestQFilterType = getQFilterType(nestFilter, allCtx, nestQFilterType, rootObjectName);
				}
			}
			if (nestQFilterType > type) {
				type = nestQFilterType;
			}
			return type;
		}
		return 1;
	}

	/**
	 * Like getQFilterFildsType, but join filters are included and only SQL join filters are
	 * skipped.
	 */
	private static int getJoinQFilterFildsType(QFilter qFilter, String rootObjectName, QContext allCtx) {
		if (qFilter != null) {
			// 过滤条件属性为普通属性，认为符合要求
			int type = 1;
			if (!qFilter.isJoinSQLFilter()) {
				type = getQFilterType(qFilter, allCtx, type, rootObjectName);
			}
			// 解析嵌套filter
			List<QFilter.QFilterNest> nests = qFilter.getNests(true);
			int nestQFilterType = 1;
			for (QFilter.QFilterNest nest : nests) {
				QFilter nestFilter = nest.getFilter();
				// 跳过SQL关联条件
				if (!nestFilter.isJoinSQLFilter()) {
					nestQFilterType = getQFilterType(nestFilter, allCtx, nestQFilterType, rootObjectName);
				}
			}
			if (nestQFilterType > type) {
				type = nestQFilterType;
			}
			return type;
		}
		return 1;
	}

	private static Integer getQFilterType(QFilter qFilter, QContext allCtx, int type, String rootObjectName) {
		String propertyName = qFilter.getProperty();
		Object value = qFilter.getValue();
		// A multi-select base data filter value is typed by its join property instead of the
		// filter's own property.
		if (value instanceof MultiBaseDataFilterValue) {
			MultiBaseDataFilterValue multiBaseDataFilterValue = (MultiBaseDataFilterValue)value;
			propertyName = multiBaseDataFilterValue.getJoinProperty();
		}
		try {
			String fullObjectName = allCtx.getMainEntityItem().getFullObjectName();
			String rootObjName = getRootObjName(fullObjectName);
			PropertyField field = SelectFields.parseFrom(propertyName).createPropertyFields(rootObjName).get(0);
			return getQFilterType(allCtx, field, qFilter, rootObjectName, propertyName, type);
		} catch (Exception e) {
			// 解析新qfilter报错场景，则使用老逻辑
			PropertyField field = qFilter.__copy(false).__getParsedProperty(allCtx);
			return getQFilterType(allCtx, field, qFilter, rootObjectName, propertyName, type);
		}
	}

	private static Integer getQFilterType(QContext allCtx, PropertyField field, QFilter qFilter, String rootObjectName, String propertyName, int type) {
		int currentType = 1;
		// A full-text filter ("ftlike" or "match") on the placeholder property "1" or "2" takes
		// its level from the field list inside its value.
		if ((qFilter.getCP().equalsIgnoreCase("ftlike") || qFilter.getCP().equalsIgnoreCase("match")) && (qFilter.getProperty().equalsIgnoreCase("1") || qFilter.getProperty().equalsIgnoreCase("2"))) {
			currentType = getFtlikeType(rootObjectName, (String) qFilter.getValue(),allCtx);
		} else {
			if (field.isExpress()) {
				Collection<PropertyField> propertyFields = field.getPropertySegExpress().getPropertyFields();
				for (PropertyField propertyField : propertyFields) {
					int expressFieldType = getType(propertyField.getFullName(), allCtx);
					if (expressFieldType > type) {
						type = expressFieldType;
					}
				}
			} else {
				// 补全根对象名
				if (!propertyName.startsWith(rootObjectName + ".")) {
					propertyName = rootObjectName + "." + propertyName;
				}
				currentType = getType(propertyName, allCtx);
			}
		}
		if (currentType > type) {
			type = currentType;
		}
		return type;
	}

	/**
	 * Reads the comma-separated field list before the first '#' in the value and returns the
	 * deepest level among them: "name,entry.desc#abc" under root "bill" checks "bill.name" and
	 * "bill.entry.desc". A value that is empty or has no '#' gives 1.
	 */
	private static int getFtlikeType(String rootObjectName, String filterValue, QContext allCtx) {
		if (StringUtils.isEmpty(filterValue)) {
			return 1;
		}
		int splitIndex = filterValue.indexOf("#");
		if (splitIndex == -1) {
			return 1;
		}
		String[] properties = filterValue.substring(0, splitIndex).split(",");
		if (properties != null && properties.length > 0) {
			int maxtType = 1;
			for (String property : properties) {
				if (!property.startsWith(rootObjectName + ".")) {
					property = rootObjectName + "." + property;
				}
				int type = getType(property, allCtx);
				if (type > maxtType) {
					maxtType = type;
				}
			}
			return maxtType;
		}
		return 1;
	}

	/**
	 * A name without a dot is level 1. A path that is itself an entity gives 3 for a sub-entity or
	 * 2 for an entry; otherwise the nearest owning level decides: "bill.entry.mulbd.name" gives 4
	 * and "bill.entry.qty" gives 2. An unknown owner gives 1.
	 */
	public static int getType(String propertyName, QContext allCtx) {
		int currentType = 1;
		if (propertyName.contains(".")) {
			try {
				EntityItem propertyItem = allCtx.getEntityItem(propertyName);
				if (propertyItem != null) {
					IDataEntityType propertyEntityType = propertyItem.entityType;
					if (ORMConfiguration.isSubEntityType(propertyEntityType)) {
						return 3;
					} else if (ORMConfiguration.isEntryEntityType(propertyEntityType)) {
						return 2;
					}
				}
			} catch (Exception e) {
				// 取不到时按父路径逐级判断
			}
			int index = propertyName.lastIndexOf(".");
			String subEntityName = propertyName.substring(0, index);
			EntityItem entityItem = allCtx.getEntityItem(subEntityName);
			if (entityItem == null) {
				return currentType;
			}
			IDataEntityType entityType = entityItem.entityType;
			EntityItem parentEntityItem = entityItem.getParentEntityItem();
			while (entityType != null) {
				if (ORMConfiguration.isSubEntityType(entityType)) {
					currentType = 3;
					break;
				} else if (ORMConfiguration.isEntryEntityType(entityType)) {
					currentType = 2;
					break;
				} else if (ORMConfiguration.isMulBasedata(entityType)) {
					currentType = 4;
					break;
				}
				if (parentEntityItem == null) {
					break;
				}
				entityType = parentEntityItem.entityType;
				parentEntityItem = parentEntityItem.getParentEntityItem();
			}
			return currentType;
		}
		return currentType;
	}

	/**
	 * Maps a value's Java class to an algo DataType; null and unlisted classes such as Float or
	 * Short give UnknownType.
	 */
	public static DataType getDataTypeByValue(Object value) {
		if (value == null) {
			return DataType.UnknownType;
		} else if (value instanceof BigDecimal) {
			return DataType.BigDecimalType;
		} else if (value instanceof Integer) {
			return DataType.IntegerType;
		} else if (value instanceof Long) {
			return DataType.LongType;
		} else if (value instanceof String) {
			return DataType.StringType;
		} else if (value instanceof Boolean) {
			return DataType.BooleanType;
		} else if (value instanceof Date) {
			return DataType.DateType;
		} else if (value instanceof Timestamp) {
			return DataType.TimestampType;
		} else if (value instanceof Double) {
			return DataType.DoubleType;
		} else {
			return DataType.UnknownType;
		}
	}

	/**
	 * 获取过滤属性的全名称，已经进行了特殊处理
	 *
	 * @param ctx
	 * @param filter
	 * @param rootName
	 * @return
	 */
	public static String getFilterProperty(QContext ctx, QFilter filter, String rootName) {
		try {
			// The filter property is parsed against the root name; on failure the error is logged
			// and the filter's own parser on ctx is used instead.
			PropertyField propertyField = SelectFields.parseFrom(filter.getProperty()).createPropertyFields(rootName).get(0);
			return ORMUtil.getFullObjectName(propertyField, rootName, filter);
		} catch (Exception e) {
			// 兼容 old 逻辑
			logger.error("getFilterProperty error", e);
			PropertyField propertyField = filter.__getParsedProperty(ctx);
			return ORMUtil.getFullObjectName(propertyField, rootName, filter);
		}
	}

	/**
	 * A property that resolves to the root object returns the filter's raw property text, for
	 * example "name", instead of the root name.
	 */
	private static String getFullObjectName(PropertyField propertyField, String rootName, QFilter filter) {
		String fullObjectName = ORMUtil.getFullObjectName(rootName, propertyField);
		if (rootName.equals(fullObjectName)) {
			// 根实体特殊处理
			fullObjectName = filter.getProperty();
		}
		return fullObjectName;
	}

	/**
	 * 判断实体路径之间是否跨库，并将各路径的库配置放入configs
	 *
	 * @param ctx
	 * @param rootObjectName
	 * @param configs
	 * @param allFullOjbectNames
	 * @return
	 */
	public static boolean isExistsCrossDB(QContext ctx, String rootObjectName, Map<String, Set<DBConfig>> configs,
			Set<String> allFullOjbectNames) {
		// 指定了查询路由时不判断跨库
		if (ctx.getORMHint() != null && ctx.getORMHint().getQueryRouteKey() != null
				&& ctx.getORMHint().getQueryRouteKey().length() > 0) {
			return false;
		}
		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		Map<String, EntityItem> items = new HashMap<String, EntityItem>(4);
		Map<String, DBRoute> routes = new HashMap<String, DBRoute>(4);
		for (String fullObjectName : allFullOjbectNames) {
			String oldFullObjectName = fullObjectName;
			// Paths without the root prefix are tried with it first, then as given; when neither
			// resolves an IllegalArgumentException is thrown.
			if (!fullObjectName.equals(rootObjectName) && !fullObjectName.startsWith(rootObjectName + ".")) {
				fullObjectName = rootObjectName + "." + fullObjectName;
			}
			EntityItem entityItem = ctx.getEntityItem(fullObjectName);
			String talbe;
			if (entityItem != null) {
				talbe = entityItem.entityType.getAlias();
			} else {
				entityItem = ctx.getEntityItem(oldFullObjectName);
				if (entityItem == null) {
					// join sub node fullObjName not exists entity
					throw new IllegalArgumentException(rootObjectName + "." + oldFullObjectName + " not exists entity");
				}
				talbe = entityItem.entityType.getAlias();
				fullObjectName = oldFullObjectName;
			}
			try {
				// A sharded table means cross-database at once; an error while checking sharding
				// is logged and the config comparison continues.
				if (DB.isDatabaseSharded(talbe)) {
					logger.debug(talbe + " isDatabaseSharded");
					return true;
				}
			} catch (Exception e) {
				// 忽略，继续按库配置判断
				logger.error(talbe + " isDatabaseSharded invoke error: ", e);
			}
			IDataEntityType dt = entityItem.entityType;
			DBRoute dbRoute = getRoute(ctx.getORMHint(), dt);
			Set<DBConfig> dbConfigs = DataSourceFactory.getDBConfigs(tenantId, dbRoute.getRouteKey(), accountId,
					new String[] { talbe });
			configs.put(fullObjectName, dbConfigs);
			items.put(fullObjectName, entityItem);
			routes.put(fullObjectName, dbRoute);
		}
		// Paths whose entity is synced into its parent's route take over the parent's configs
		// before the comparison.
		replaceParentDBSyncConfigs(routes, configs, ctx, tenantId, accountId, items);
		boolean result = false;
		Iterator<Map.Entry<String, Set<DBConfig>>> iterator = configs.entrySet().iterator();
		String entityName = null;
		String entityName1 = null;
		outer:
		while (iterator.hasNext()) {
			Map.Entry<String, Set<DBConfig>> next = iterator.next();
			entityName = next.getKey();
			Set<DBConfig> entityConfigs = next.getValue();
			Iterator<Map.Entry<String, Set<DBConfig>>> iterator1 = configs.entrySet().iterator();
			while (iterator1.hasNext()) {
				Map.Entry<String, Set<DBConfig>> next1 = iterator1.next();
				entityName1 = next1.getKey();
				Set<DBConfig> entityConfigs1 = next1.getValue();
				// 是否有交集，是否是跨库
				boolean cross = false;
				for (DBConfig config : entityConfigs) {
					for (DBConfig config1 : entityConfigs1) {
						if (!config.canSharing(config1)) {
							cross = true;
							break;
						}
					}
					if (cross) {
						break;
					}
				}
				if (cross) {
					// With ORMConfig.ENALBE_CROSSDB_OR off a cross-database pair is rejected with
					// an exception; with it on, the first pair found is passed to the cross-schema
					// check.
					if (ORMConfig.ENALBE_CROSSDB_OR.getBoolean()) {
						result = true;
						break outer;
					} else {
						throw new IllegalArgumentException(
								BosRes.get("bos-ormengine", "CrossDBORQuery_0",
										"Entity{0} and entity {1} exists cross db or,cannot support.Please set the MC parameter orm.enable.crossdbor=true.", entityName, entityName1));
					}

				}
			}
		}
		if (result) {
			// 判断是否能跨schema join
			result = canNotCrossSchemaJoin(rootObjectName, entityName, entityName1, ctx, items);
		}
		return result;
	}

	/**
	 * For each non-root path whose entity is available through base data sync or entity sync on
	 * the parent's route, the path's configs are replaced by the parent's, resolved from the
	 * parent entity when the parent path has none yet; errors are logged per path.
	 */
	private static void replaceParentDBSyncConfigs(Map<String, DBRoute> routes, Map<String, Set<DBConfig>> configs, QContext ctx,
			String tenantId, String accountId, Map<String, EntityItem> items) {
		Iterator<String> iterator = configs.keySet().iterator();
		while (iterator.hasNext()) {
			try {
				String fullObjectName = iterator.next();
				int index = fullObjectName.lastIndexOf(".");
				// Paths without a dot belong to the root and are left alone.
				if (index <= 0) {
					continue;
				}
				EntityItem entityItem = getEntityItem(ctx, items, fullObjectName);
				if (entityItem == null) {
					continue;
				}
				String entityName = entityItem.entityType.getName();
				String parentFullObjectName = fullObjectName.substring(0, index);
				DBRoute parentBbRoute = routes.get(parentFullObjectName);
				EntityItem parentEntityItem = getEntityItem(ctx, items, parentFullObjectName);
				if (parentBbRoute == null) {
					if (parentEntityItem == null) {
						continue;
					}
					parentBbRoute = getRoute(ctx.getORMHint(), parentEntityItem.entityType);
				}
				boolean isBDSync = BDSyncFactory.getBDSync().isAvailable(entityName, parentBbRoute);
				if (!isBDSync) {
					boolean entitySync = BDSyncFactory.getEntitySync().isSync(entityName, parentBbRoute.getRouteKey());
					if (!entitySync) {
						continue;
					}
				}
				Set<DBConfig> dbConfigs = configs.get(parentFullObjectName);
				if (dbConfigs == null) {
					// 父路径未解析过时按父实体获取
					dbConfigs = DataSourceFactory.getDBConfigs(tenantId, parentBbRoute.getRouteKey(), accountId,
							new String[] { parentEntityItem.entityType.getAlias() });
				}
				configs.put(fullObjectName, dbConfigs);
			} catch (Exception e) {
				logger.error("judge db sync error:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 判断是否不能跨schema join
	 *
	 * @param rootName
	 * @param entityName
	 * @param entityName1
	 * @param ctx
	 * @param items
	 * @return
	 */
	private static boolean canNotCrossSchemaJoin(String rootName, String entityName, String entityName1, QContext ctx,
			Map<String, EntityItem> items) {
		try {
			if (!ORMConfig.CROSSDBOR_CROSSSCHEMA.getBoolean()) {
				return true;
			}
			Set<String> entityNames = new HashSet<>();
			entityNames.add(entityName);
			entityNames.add(entityName1);
			entityNames.add(rootName);
			for (String name : entityNames) {
				if (name == null) {
					continue;
				}
				IDataEntityType entityType = items.get(name).entityType;
				TenantAccountCrossDBRuntime.parseEntityTables(entityType, ctx.getEntityTypeCache());
				String crossToRouteKey = getRouteKey(ctx.getORMHint(), entityType);
				for (String name1 : entityNames) {
					IDataEntityType entityType1 = items.get(name1).entityType;
					String table = entityType1.getAlias().toLowerCase();
					TenantAccountCrossDBRuntime.parseEntityTables(entityType1, ctx.getEntityTypeCache());
					String crossDBTable = TenantAccountCrossDBRuntime.getCrossDBTable(
							getRouteKey(ctx.getORMHint(), entityType1), table, crossToRouteKey, true);
					if (!table.equals(crossDBTable)) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			logger.info(
					"judge cross join error,rootName:{},entityName:{},entityName1:{},items:{},error message:{}",
					rootName, entityName, entityName1,
					items, e.getMessage());
			return true;
		}
		return true;
	}

	/**
	 * Looks in the per-call map first, then in the query context.
	 */
	private static EntityItem getEntityItem(QContext ctx, Map<String, EntityItem> items, String fullObjectName) {
		EntityItem entityItem = items.get(fullObjectName);
		if (entityItem != null) {
			return entityItem;
		}
		return ctx.getEntityItem(fullObjectName);
	}

	/**
	 * 获取字段
	 *
	 * @param dp
	 * @return
	 */
	public static String getField(IDataEntityProperty dp) {
		// Properties of the EntryProp class or its subclasses resolve to their parent's primary
		// key column; all others to their own alias.
		if (entryProp.isAssignableFrom(dp.getClass())) {
			return dp.getParent().getPrimaryKey().getAlias();
		}
		return dp.getAlias();
	}

	/**
	 * 获取主键
	 *
	 * @param dt
	 * @return
	 */
	public static String getPrimaryKey(IDataEntityType dt) {
		String pk;
		if (ORMConfiguration.isEntryEntityType(dt)) {
			pk = dt.getParent().getPrimaryKey().getAlias();
		} else if (ORMConfiguration.isMulBasedata(dt)) {
			pk = getMultiPrimaryKey(dt);
		} else {
			pk = dt.getPrimaryKey().getAlias();
		}
		return pk;
	}

	/**
	 * 获取关联key
	 *
	 * @param dt
	 * @param entityItem
	 * @return
	 */
	public static String getRelationKey(IDataEntityType dt, EntityItem entityItem) {
		// Same as getPrimaryKey except that an entry uses the entity item's foreign key field
		// name.
		String relKey;
		if (ORMConfiguration.isEntryEntityType(dt)) {
			relKey = entityItem.getFkFieldName();
		} else if (ORMConfiguration.isMulBasedata(dt)) {
			relKey = getMultiPrimaryKey(dt);
		} else {
			relKey = dt.getPrimaryKey().getAlias();
		}
		return relKey;
	}

	/**
	 * 获取多选基础资料所属实体的主键
	 *
	 * @param dt
	 * @return
	 */
	private static String getMultiPrimaryKey(IDataEntityType dt) {
		String primaryKey = dt.getPrimaryKey().getAlias();
		while (true) {
			IDataEntityType parent = dt.getParent();
			if (parent == null) {
				return primaryKey;
			}
			if (!ORMConfiguration.isMulBasedata(parent)) {
				primaryKey = parent.getPrimaryKey().getAlias();
				return primaryKey;
			}
			dt = parent;
		}
	}

	/**
	 * 比较符是否为不等类且属性是否跨库
	 *
	 * @param filter
	 * @param configs
	 * @param allFullOjbectNames
	 * @param ctx
	 * @param rootObjectName
	 * @return
	 */
	public static boolean isCpExpectedAndCrossDB(QFilter filter, Map<String, Set<DBConfig>> configs,
			Set<String> allFullOjbectNames, QContext ctx, String rootObjectName) {
		if (filter == null) {
			return false;
		}
		// Only negative comparisons count, and List.contains matches exactly, so "NOT IN" in upper
		// case does not qualify.
		if (!isExpectedCp(filter.getCP(),
				Lists.newArrayList("!=", "<>", "not in", "not like", "is not null"))) {
			return false;
		}
		return isCrossDB(filter, configs, allFullOjbectNames, ctx, rootObjectName);
	}

	/**
	 * Same as isCpExpectedAndCrossDB.
	 */
	public static boolean isNotEqualsAndCrossDB(QFilter filter, Map<String, Set<DBConfig>> configs,
			Set<String> allFullOjbectNames, QContext ctx, String rootObjectName) {
		return isCpExpectedAndCrossDB(filter, configs, allFullOjbectNames, ctx, rootObjectName);
	}

	private static boolean isExpectedCp(String cp, List<String> expectedCps) {
		return expectedCps.contains(cp);
	}

	/**
	 * 属性是否是跨库
	 *
	 * @param filter
	 * @param configs
	 * @param allFullOjbectNames
	 * @param ctx
	 * @param rootObjName
	 * @return
	 */
	private static boolean isCrossDB(QFilter filter, Map<String, Set<DBConfig>> configs, Set<String> allFullOjbectNames,
			QContext ctx, String rootObjName) {
		// Root-level properties and paths without a dot are never cross-database.
		String filterProperty = getFilterProperty(ctx, filter, rootObjName);
		int dotIndex = filterProperty.lastIndexOf(".");
		if (dotIndex == -1) {
			return false;
		}
		String fullObject = filterProperty.substring(0, dotIndex);
		if (fullObject.equalsIgnoreCase(rootObjName)) {
			return false;
		}
		// Every ancestor path of the filter's object, and the root, is added to the caller's set
		// before the check, so repeated calls keep growing that set.
		for (;;) {
			allFullOjbectNames.add(fullObject);
			int index = fullObject.lastIndexOf(".");
			if (index == -1) {
				allFullOjbectNames.add(rootObjName);
				return isExistsCrossDB(ctx, rootObjName, configs,
						allFullOjbectNames);
			}
			fullObject = fullObject.substring(0, index);
		}
	}

	/**
	 * 判断属性是否为多类别基础资料（ItemClassProp）
	 *
	 * @param property
	 * @param ei
	 * @return
	 */
	public static boolean isMulTypeBasedata(String property, EntityItem ei) {
		try {
			EntityItem entityItem = ei.joinProperty.getParentEntityItem();
			if (entityItem == null) {
				// 不应该是null
				return false;
			}
			EntityItemProperty propertyItem = entityItem.getPropertyItem(property);
			if (propertyItem == null) {
				return false;
			}
			IDataEntityProperty propertyType = propertyItem.getPropertyType();
			if (propertyType == null) {
				return false;
			}
			if (!propertyType.getClass().getName().equalsIgnoreCase("kd.bos.entity.property.ItemClassProp")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("isMultiType erro:", e);
			return false;
		}
	}

	/**
	 * 获取字段的id列
	 *
	 * @param fields
	 * @return
	 */
	public static String[] getIds(String[] fields) {
		String[] ids = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			int dotIndex = fields[i].lastIndexOf(".");
			if (dotIndex == -1) {
				ids[i] = "id";
			} else {
				ids[i] = fields[i].substring(0, dotIndex) + ".id";
			}
		}
		return ids;
	}

	@Deprecated
	public static boolean hasOrderFields(QueryTreeNode node) {
		return false;
	}

	/**
	 * A non-null hint setting overrides the tenant's ORMConfig.OPTIMIZE_ON_COST.
	 */
	public static boolean optimizeOnCostEnable(QContext ctx) {
		if (ctx != null && ctx.getORMHint() != null && ctx.getORMHint().isOrmOptOnCost() != null) {
			return ctx.getORMHint().isOrmOptOnCost();
		}
		String tenantId = RequestContext.get().getTenantId();
		return ORMConfig.OPTIMIZE_ON_COST.getBoolean(tenantId);
	}

	/**
	 * 获取多类别基础资料的类型字段全名称
	 *
	 * @param propertyType
	 * @param itemclassfieldFullObjName
	 */
	public static String getFullTypeName(IDataEntityProperty propertyType, String itemclassfieldFullObjName,
			QContext ctx) throws Exception {
		// getTypePropName is called through reflection, so reflection failures reach the caller as
		// checked exceptions.
		Class<?> aClass = Class.forName("kd.bos.entity.property.ItemClassProp");
		Method getTypePropName = aClass.getDeclaredMethod("getTypePropName");
		String typeName = (String) getTypePropName.invoke(propertyType);
		typeName = getFullTypeNameRecursively(typeName, itemclassfieldFullObjName, ctx);
		return typeName;
	}

	/**
	 * Searches from fullObjectName up toward the root for the entity declaring typeName and
	 * returns its path without the root plus the name: typeName "mtype" found on "bill.entry"
	 * gives "entry.mtype". When found only on the root, or not at all, the bare name comes back.
	 */
	private static String getFullTypeNameRecursively(String typeName, String fullObjectName, QContext ctx) {
		if (StringUtils.isEmpty(typeName) || StringUtils.isEmpty(fullObjectName)) {
			return typeName;
		}
		EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		if (entityItem != null && entityItem.entityType.getProperties().containsKey(typeName)) {
			int index = fullObjectName.indexOf(".");
			if (index != -1) {
				typeName = fullObjectName.substring(index + 1) + "." + typeName;
			}
			return typeName;
		}
		int lastDotIndex = fullObjectName.lastIndexOf(".");
		if (lastDotIndex != -1) {
			return getFullTypeNameRecursively(typeName, fullObjectName.substring(0, lastDotIndex), ctx);
		}
		return typeName;
	}

	/**
	 * 是否忽略大小写
	 *
	 * @param entityType
	 * @param isEs
	 * @return
	 */
	public static boolean isIgnoreCase(IDataEntityType entityType, boolean isEs) {
		// Uses the entity's own route key, ignoring any query hint.
		return isIgnoreCase(isEs, entityType.getDBRouteKey());
	}

	/**
	 * 是否忽略大小写
	 *
	 * @param entityName
	 * @param isEs
	 * @return
	 */
	public static boolean isIgnoreCase(String entityName, boolean isEs) {
		// The route key is cached per tenant, account and entity name, and is never refreshed.
		RequestContext requestContext = RequestContext.get();
		String key = requestContext.getTenantId() + "_" + requestContext.getAccountId() + "_" + entityName;
		// 忽略大小写对应路由缓存key
		String routeKey = entityNameToRouteKey.computeIfAbsent(key,
				k -> ORMConfiguration.innerGetDataEntityType(entityName, new HashMap<>()).getDBRouteKey());
		return isIgnoreCase(isEs, routeKey);
	}

	/**
	 * Returns null when the parameter is unset or blank, so callers can fall back to their own
	 * default; otherwise true only for "true", ignoring case and surrounding spaces.
	 */
	public static Boolean isQuickSearchFromES() {
		String systemParam = getSystemParam("orm_quicksearch_enable");
		if (systemParam == null || systemParam.trim().length() <= 0) {
			return null;
		}
		return "true".equals(systemParam.trim().toLowerCase(Locale.ENGLISH));
	}

	public static String getSystemParam(String key, String defaultValue) {
		String systemParam = getSystemParam(key);
		// Only null or empty values fall back; a value of spaces is returned as is.
		if (systemParam == null || systemParam.length() == 0) {
			return defaultValue;
		}
		return systemParam;
	}

	public static String getSystemParam(String key) {
		if (key == null || key.trim().length() == 0) {
			return null;
		}
		// The per-thread cache is checked first, so a value (or its absence) is read through
		// reflection at most once per thread unless an earlier step failed.
		Map<String, String> paramMap = params.get();
		String result = paramMap.get(key);
		if (result != null) {
			if (result.equals("withoutValue")) {
				return null;
			}
			return result;
		}
		// The lookup method is found once per process by name and by a single parameter whose
		// simple type name is CustomParam; if the lookup throws, ConcurrentHashMap does not store
		// the null result, so other threads try again.
		Method cacheMethod = (Method) systemParmHelperInstance.computeIfAbsent("SystemParamServiceHelper", v -> {
			try {
				Class<?> aClass = Class.forName("kd.bos.servicehelper.parameter.SystemParamServiceHelper");
				Method[] declaredMethods = aClass.getDeclaredMethods();
				for (Method method : declaredMethods) {
					String name = method.getName();
					Class<?>[] parameterTypes = method.getParameterTypes();
					if (name.equalsIgnoreCase("loadCustomParameterFromCache") && parameterTypes.length == 1 && parameterTypes[0].getSimpleName().equalsIgnoreCase("CustomParam")) {
						return method;
					}
				}
				return null;
			} catch (Throwable e1) {
				logger.error("get Method error:{}", e1.getMessage());
				paramMap.put(key, "withoutValue");
				return null;
			}
		});
		if (cacheMethod == null) {
			return null;
		}
		// One argument object per key, built with the key in its given, upper and lower case forms
		// so any of them can be found.
		Object cacheInstance = systemParmHelperInstance.computeIfAbsent(key + "_CustomParam", v -> {
			try {
				Class<?> aClass = Class.forName("kd.bos.entity.param.CustomParam");
				Constructor<?> declaredConstructor = aClass.getDeclaredConstructor(Set.class);
				Set<String> set = new HashSet<>();
				set.add(key);
				set.add(key.toUpperCase(Locale.ENGLISH));
				set.add(key.toLowerCase(Locale.ENGLISH));
				return declaredConstructor.newInstance(set);
			} catch (Throwable e1) {
				logger.error("new CustomParam error:{}", e1.getMessage());
				paramMap.put(key, "withoutValue");
				return null;
			}
		});
		if (cacheInstance == null) {
			return null;
		}
		try {
			Map<String, String> resultMap = (Map<String, String>) cacheMethod.invoke(null,
					cacheInstance);
			// The result map is read with the key as given, then in upper case, then in lower
			// case; the first hit is cached for this thread, and a complete miss is cached as
			// "withoutValue".
			result = resultMap.get(key);
			if (result != null) {
				paramMap.put(key, result);
			} else {
				result = resultMap.get(key.toUpperCase(Locale.ENGLISH));
				if (result != null) {
					paramMap.put(key, result);
				} else {
					result = resultMap.get(key.toLowerCase(Locale.ENGLISH));
					if (result != null) {
						paramMap.put(key, result);
					} else {
						paramMap.put(key, "withoutValue");
					}
				}
			}
			return result;
		} catch (Throwable e) {
			logger.error("invoke method error:{}", e.getMessage());
			paramMap.put(key, "withoutValue");
			return null;
		}
	}

	/**
	 * Only "like" or "not like" filters that carry a hint are candidates, and the entity's route
	 * then decides.
	 */
	public static boolean isIgnoreCase(QFilter filter, IDataEntityType entityType) {
		if (!filter.getCP().trim().toLowerCase(Locale.ENGLISH).equals("like")
				&& !filter.getCP().trim().toLowerCase(Locale.ENGLISH).equals("not like")) {
			return false;
		}
		if (filter.getQFilterHint() == null) {
			return false;
		}
		return isIgnoreCase(entityType, false);
	}

	/**
	 * An explicit hint value wins; otherwise the tenant's
	 * ORMConfig.ENABLE_OPTIMIZE_EXTEND_MAINTABLE, with null treated as false.
	 */
	public static boolean isMainExtOptOpen(Boolean ormHintOpen) {
		if (ormHintOpen != null) {
			return ormHintOpen;
		}
		String tenantId = RequestContext.get().getTenantId();
		Boolean booleanExt = ORMConfig.ENABLE_OPTIMIZE_EXTEND_MAINTABLE.getBoolean(tenantId);
		return booleanExt == null ? false : booleanExt;
	}

	/**
	 * 是否使用内联优化
	 *
	 * @param ormHint
	 * @return
	 */
	public static boolean useInnerJoin(ORMHint ormHint) {
		// 是否是主子扩展
		if (ORMUtil.isMainExtOptOpen(ormHint == null ? null : ormHint.isOptMainExtJoin())) {
			return false;
		}
		if (ormHint != null && ormHint.isUseInnerJoinOpt() != null) {
			return ormHint.isUseInnerJoinOpt();
		}
		return ORMConfig.ENABLE_INNERJOIN.getBoolean();
	}

	/**
	 * 获取使用临时表的size
	 *
	 * @param ormHint
	 * @return
	 */
	public static int toTempTableSize(ORMHint ormHint) {
		// An explicit hint size overrides HugeInConfig's threshold.
		if (ormHint != null && ormHint.getToTempTableSize() != null) {
			return ormHint.getToTempTableSize();
		}
		return HugeInConfig.inThreshold();
	}

	/**
	 * 空字符串是否可以直接拼接在sql中
	 *
	 * @return
	 */
	public static boolean canJoinEmptyStringInSql(QContext ctx, IDataEntityType dt) {
		// When empty strings are turned into spaces for the tenant, this method answers false.
		if (canTransferEmptyStringToSpace(RequestContext.get().getTenantId())) {
			// 外部处理，不需要这里特殊处理
			return false;
		}
		String routeKey = getRouteKey(ctx.getORMHint(), dt);
		// A null or empty route key falls back to "sys".
		if (routeKey == null || "".equals(routeKey)) {
			routeKey = "sys";
		}
		DBType dbType = getDBType(routeKey);
		// The database types listed below answer false, and every other type, UNKNOWN included,
		// answers true.
		switch (dbType) {
		case Oracle:
		case DM:
		case YasDB:
		case Oceanbase_oracle:
		case KingBase:
		case Vastbase:
		case Gbase:
			return false;
		default:
			return true;
		}
	}

	public static boolean canTransferEmptyStringToSpace(String teneantId) {
		return ORMConfig.EMPTYSTRING_TO_SPACE.getBoolean(teneantId);
	}

	/**
	 * 单个查询的top，原样返回
	 *
	 * @param top
	 * @return
	 */
	public static int resetTop(int top) {
		return top;
	}

	/**
	 * Called by the DataSet conversion loops once the row count passes the tenant's cap; whether
	 * CapacityLimiter raises an error is governed by ORMConfig.OOM_OPT_ENABLE, passed as the throw
	 * flag.
	 */
	public static void checkSize(int count) {
		String tenantId = RequestContext.get().getTenantId();
		int maxsize = ORMConfig.QUERY_DEFAULT_TOP.getInt(tenantId);
		checkCapacity("ormReturnMaxRows", "ormReturnMaxRows",
				ORMConfig.OOM_OPT_ENABLE.getBoolean(tenantId), maxsize, count,
				"To prevent OOM, the maximum number of rows for the DataSet converted to a DynamicObject is limited to "
						+ maxsize);
	}

	/**
	 * 判断过滤条件是否为 1=1
	 *
	 * @param filter
	 * @return
	 */
	public static boolean isOneEqOne(QFilter filter) {
		if (filter == null) {
			return false;
		}
		return "1".equals(filter.getProperty()) && "=".equals(filter.getCP())
				&& filter.getOriginValue() != null && "1".equals(filter.getOriginValue().toString());
	}

	/**
	 * 判断相关度排序开关
	 */
	public static boolean isOrderByRelevance(int top, int length) {
		String maxTop = ORMUtil.getSystemParam("orm_opt_relevance_maxtop", "50");
		return isOrderByRelevance() && top > 0 && length <= Integer.parseInt(maxTop);
	}

	/**
	 * 相关度开关，优先取系统参数，否则取租户配置
	 */
	private static boolean isOrderByRelevance() {
		String relevanceEnable = ORMUtil.getSystemParam("orm_opt_relevance_enable");
		if (relevanceEnable != null && relevanceEnable.length() > 0) {
			return Boolean.parseBoolean(relevanceEnable);
		}
		return ORMConfig.RELEVANCE_ENABLE.getBoolean(RequestContext.get().getTenantId());
	}

	/**
	 * A system parameter orm_opt_ignorecase set to anything but "true" turns ignore-case off
	 * outright.
	 */
	private static boolean isIgnoreCase(boolean isEs, String routeKey) {
		String ignorecaseSystemParam = getSystemParam("orm_opt_ignorecase");
		boolean ignoreCase = false;
		if (ignorecaseSystemParam != null && ignorecaseSystemParam.trim().length() > 0) {
			ignoreCase = "true".equals(ignorecaseSystemParam.trim().toLowerCase(Locale.ENGLISH));
			if (!ignoreCase) {
				return false;
			}
		}
		DBType dbType = getDBType(routeKey);
		String tenantId = RequestContext.get().getTenantId();
		String oldIgnoreCase = SystemPropertyUtils.getProptyByTenant("orm.opt.pg.ignorecase", tenantId);
		String newIgnoreCase = SystemPropertyUtils.getProptyByTenant("orm.opt.ignorecase", tenantId);
		// When enabled by the parameter or by either tenant property, the listed database types
		// ignore case, and other types do so only for ES queries; when not enabled, only MySQL
		// ignores case.
		if (ignoreCase || "true".equalsIgnoreCase(oldIgnoreCase) || "true".equalsIgnoreCase(newIgnoreCase)) {
			switch (dbType) {
			case Oracle:
			case DM:
			case Oceanbase_oracle:
			case KingBase:
			case Vastbase:
			case Postgres:
			case MySQL:
			case GaussDB:
			case gaussdb_oracle:
				return true;
			default:
				if (isEs) {
					return true;
				}
				return false;
			}
		} else {
			switch (dbType) {
			case MySQL:
				return true;
			default:
				return false;
			}
		}
	}

	/**
	 * 判断rootName和properties属性是否存在跨库
	 *
	 * @param rootName
	 * @param properties
	 */
	public static boolean existsCrossDB(String rootName, Collection<String> properties) {
		// Same check without a query hint.
		return existsCrossDB(rootName, properties, null);
	}

	/**
	 * 判断rootName和properties属性是否存在跨库
	 *
	 * @param rootName
	 * @param properties
	 */
	public static boolean existsCrossDB(String rootName, Collection<String> properties, ORMHint hint) {
		if (properties == null || properties.isEmpty()) {
			return false;
		}
		rootName = rootName.toLowerCase(Locale.ENGLISH);
		// fullOjbNames 不包括根实体
		Set<String> fullOjbNames = getFullObjNameFromPropety(rootName, properties);
		if (fullOjbNames.isEmpty()) {
			return false;
		}
		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		// key 是 全路径
		Map<String, DBRoute> routes = new HashMap<>(4);
		Map<String, Set<DBConfig>> configs = new HashMap<>(4);
		Map<String, IDataEntityType> types = new HashMap<>(4);
		getConfigs(rootName, fullOjbNames, routes, configs, types, hint);
		IDataEntityType rootEntityType = ORMConfiguration.innerGetDataEntityType(rootName, types);
		types.put(rootName, rootEntityType);
		DBRoute rootDBRoute = getRoute(hint, rootEntityType);
		Set<DBConfig> rootConfigs = DataSourceFactory.getDBConfigs(tenantId, rootDBRoute.getRouteKey(), accountId,
				new String[] { rootEntityType.getAlias() });
		replaceDBSyncConfigs(configs, types, rootDBRoute, rootConfigs);
		configs.put(rootName, rootConfigs);
		Set<String> crossDBFullObjNames = existsCrossDB(configs);
		for (String fullOjbName : fullOjbNames) {
			IDataEntityType iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullOjbName, types);
			String tableName = iDataEntityType.getAlias();
			logger.debug("tableName:{}", tableName);
			// Only non-root paths are checked for sharding; an error is logged and the config
			// result is used instead.
			try {
				if (DB.isDatabaseSharded(tableName)) {
					return true;
				}
			} catch (Exception e) {
				// 忽略，继续按库配置判断
				logger.error(tableName + "isDatabaseSharded invoke error: ", e);
			}
		}
		if (!crossDBFullObjNames.isEmpty()) {
			return !canCrossScemaJoin(rootName, crossDBFullObjNames, types, hint);
		}
		return false;
	}

	/**
	 * 是否跨schema join
	 * 
	 * @param rootName
	 * @param entityNames
	 * @param types
	 * @param hint
	 * @return
	 */
	private static boolean canCrossScemaJoin(String rootName, Set<String> entityNames,
			Map<String, IDataEntityType> types, ORMHint hint) {
		entityNames.add(rootName);
		for (String name : entityNames) {
			if (name == null || name.trim().length() == 0) {
				continue;
			}
			IDataEntityType entityType = types.get(name);
			TenantAccountCrossDBRuntime.parseEntityTables(entityType, types);
			String crossToRouteKey = getRouteKey(hint, entityType);
			for (String name1 : entityNames) {
				IDataEntityType entityType1 = types.get(name1);
				String table = entityType1.getAlias().toLowerCase();
				TenantAccountCrossDBRuntime.parseEntityTables(entityType1, types);
				String crossDBTable = TenantAccountCrossDBRuntime.getCrossDBTable(
						getRouteKey(hint, entityType1), table, crossToRouteKey, true);
				if (!table.equals(crossDBTable)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 是否存在跨库，返回跨库的两个全路径
	 *
	 * @return
	 */
	private static Set<String> existsCrossDB(Map<String, Set<DBConfig>> configs) {
		Set<String> matchFullObjNames = new HashSet<>(2);
		String matchFullObjName = "";
		String matchFullObjName1 = "";
		boolean result = false;
		Iterator<Map.Entry<String, Set<DBConfig>>> iterator = configs.entrySet().iterator();
		outer:
		while (iterator.hasNext()) {
			Map.Entry<String, Set<DBConfig>> next = iterator.next();
			matchFullObjName = next.getKey();
			Set<DBConfig> entityConfigs = next.getValue();
			Iterator<Map.Entry<String, Set<DBConfig>>> iterator1 = configs.entrySet().iterator();
			while (iterator1.hasNext()) {
				Map.Entry<String, Set<DBConfig>> next1 = iterator1.next();
				matchFullObjName1 = next1.getKey();
				Set<DBConfig> entityConfigs1 = next1.getValue();
				// 是否有交集，是否是跨库
				boolean cross = false;
				for (DBConfig config : entityConfigs) {
					for (DBConfig config1 : entityConfigs1) {
						if (!config.canSharing(config1)) {
							cross = true;
							break;
						}
					}
					if (cross) {
						break;
					}
				}
				if (cross) {
					result = true;
					break outer;
				}
			}
		}
		if (result) {
			matchFullObjNames.add(matchFullObjName);
			matchFullObjNames.add(matchFullObjName1);
		}
		return matchFullObjNames;
	}

	/**
	 * 替换同步的dbconfig
	 */
	private static void replaceDBSyncConfigs(Map<String, Set<DBConfig>> configs, Map<String, IDataEntityType> types,
			DBRoute rootDBRoute, Set<DBConfig> rootConfigs) {
		Iterator<String> keyIterator = configs.keySet().iterator();
		while (keyIterator.hasNext()) {
			try {
				String fullObjectName = keyIterator.next();
				String entityName = types.get(fullObjectName).getName();
				boolean isBDSync = BDSyncFactory.getBDSync().isAvailable(entityName, rootDBRoute);
				if (!isBDSync) {
					boolean entitySync = BDSyncFactory.getEntitySync().isSync(entityName, rootDBRoute.getRouteKey());
					if (!entitySync) {
						continue;
					}
				}
				configs.put(fullObjectName, rootConfigs);
			} catch (Exception e) {
				logger.error("judge db sync error:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * propety属性对应的全路径，但是不包括根实体
	 *
	 * @param rootName
	 * @param properties
	 * @return
	 */
	private static Set<String> getFullObjNameFromPropety(String rootName, Collection<String> properties) {
		rootName = rootName.toLowerCase(Locale.ENGLISH);
		Set<String> fullOjbNames = new HashSet<>(8);
		for (String propertyName : properties) {
			if (!propertyName.startsWith(rootName + ".")) {
				propertyName = rootName + "." + propertyName;
			}
			int index;
			if ((index = propertyName.lastIndexOf(".")) != -1) {
				propertyName = propertyName.substring(0, index).toLowerCase(Locale.ENGLISH);
			} else {
				continue;
			}
			if (!propertyName.equals(rootName)) {
				fullOjbNames.add(propertyName);
			}
		}
		return fullOjbNames;
	}

	/**
	 * 获取fullOjbNames对应的dbconfigs
	 *
	 * @param rootName
	 * @param fullOjbNames
	 * @param routes
	 * @param configs
	 * @param types
	 * @param hint
	 */
	private static void getConfigs(String rootName, Collection<String> fullOjbNames, Map<String, DBRoute> routes,
			Map<String, Set<DBConfig>> configs, Map<String, IDataEntityType> types, ORMHint hint) {
		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();

		for (String fullObjectName : fullOjbNames) {
			while (true) {
				IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, types);
				types.put(fullObjectName, dt);
				DBRoute dbRoute = getRoute(hint, dt);
				Set<DBConfig> dbConfigs = DataSourceFactory.getDBConfigs(tenantId, dbRoute.getRouteKey(), accountId,
						new String[] { dt.getAlias() });
				configs.put(fullObjectName, dbConfigs);
				routes.put(fullObjectName, dbRoute);
				int index = fullObjectName.lastIndexOf(".");
				if (index == -1) {
					break;
				}
				fullObjectName = fullObjectName.substring(0, index);
				if (rootName.equals(fullObjectName)) {
					break;
				}
			}
		}
	}

	/**
	 * 生成包含分组字段的查询字段，长分组字段使用短别名
	 *
	 * @param aggFunc
	 * @param groupByFields
	 * @return
	 */
	public static String generateSelectFields(AggregateFuncs aggFunc, String[] groupByFields) {
		String queryFields = generateIds(aggFunc);
		List<String> aggFields = new ArrayList<>(2);
		String[] fields = aggFunc.getFields();
		String[] aliasFields = aggFunc.getAliasFields();
		String[] customerAlias = aggFunc.getCustomerAlias();
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			if (customerAlias[i] != null) {
				field = field + " " + customerAlias[i];
			} else {
				field = field + " " + aliasFields[i];
			}
			aggFields.add(field);
		}
		aggFields.addAll(longFieldToShortAliasList(groupByFields, "groupby_", true, false));
		if (StringUtil.isEmpty(queryFields)) {
			queryFields = String.join(",", aggFields);
		} else {
			queryFields = queryFields + "," + String.join(",", aggFields);
		}
		return queryFields;
	}

	/**
	 * For example funcs ["sum"], fields ["entry.qty"], alias ["a0"] and group-by ["name"] give
	 * "sum(entry.qty) as a0,name"; the group-by part must not be empty, since a comma is always
	 * written before it.
	 */
	public static String generateAggFields(AggregateFuncs aggFunc, String[] groupByFields) {
		StringBuilder builder = new StringBuilder();
		String[] aliasFields = aggFunc.getAliasFields();
		String[] fields = aggFunc.getFields();
		String[] customerAlias = aggFunc.getCustomerAlias();
		String[] funcs = aggFunc.getFuncs();
		for (int i = 0; i < funcs.length; i++) {
			builder.append(funcs[i]).append("(").append(fields[i]).append(")").append(" as ");
			if (customerAlias[i] != null) {
				builder.append(customerAlias[i]);
			} else {
				builder.append(aliasFields[i]);
			}
			if (i < funcs.length - 1) {
				builder.append(",");
			}
		}
		builder.append(",");
		builder.append(String.join(",", longFieldToShortAliasList(groupByFields, "groupby_", true, false)));
		return builder.toString();
	}

	/**
	 * 将长字段转成短别名进行查询
	 *
	 * @param fields    字段数组
	 * @param prefix    短别名前缀
	 * @param addAlias  是否保留原字段并加上别名
	 * @param addBefore 别名是否放在字段前面
	 * @return 处理过的字段
	 */
	public static List<String> longFieldToShortAliasList(String[] fields, String prefix, boolean addAlias,
			boolean addBefore) {
		int count = 0;
		List<String> newArrayList = new ArrayList<>(8);
		for (String groupby : fields) {
			if (groupby.length() > ORMConfig.ALIAS_MAXLENGTH.getInt()) {
				if (addAlias) {
					if (addBefore) {
						groupby = prefix + count + " " + groupby;
					} else {
						groupby += " " + prefix + count;
					}
				} else {
					groupby = prefix + count;
				}
				count++;
			}
			newArrayList.add(groupby.toLowerCase(Locale.ENGLISH));
		}
		return newArrayList;
	}

	/**
	 * @param query
	 * @param queryFields    查询字段
	 * @param filters        条件过滤器
	 * @param entityName     主实体
	 * @param id             主键字段
	 * @param groupbyFields  group by
	 * @return
	 */
	public static boolean needDistinct(SingleQuery query, String queryFields, QFilter[] filters, String entityName, String id,
			String[] groupbyFields) {
		SelectFields selectFields = SelectFields.parseFrom(queryFields);
		List<PropertyField> propertyFields = selectFields.createPropertyFields(entityName);
		boolean needDistinct = ORMUtil.needDistinct(propertyFields.toArray(new PropertyField[propertyFields.size()]),
				query.getAllCtx(), filters, query.getAllJoinFilterMap());
		if (!needDistinct) {
			QContext allCtx = query.getAllCtx();
			// 主键字段的type
			int selectFieldType = ORMUtil.getType(entityName + "." + id, allCtx);
			for (String fullProperty : groupbyFields) {
				if (!fullProperty.startsWith(entityName + ".")) {
					// 当groupby是根对象字段时，不累加前缀
					fullProperty = entityName + "." + fullProperty;
				}
				// groupby字段type
				int groupByType = ORMUtil.getType(fullProperty, allCtx);
				if (groupByType > selectFieldType) {
					needDistinct = true;
					break;
				} else if (selectFieldType == groupByType && (selectFieldType == 3 || selectFieldType == 4)) {
					// 如果type是3 | 4，判断到排除掉id字段的前缀对象
					String groupByPrefix = fullProperty.substring(0, fullProperty.lastIndexOf("."));
					String idPrefix = entityName + "." + id.substring(0, id.lastIndexOf("."));
					if (!idPrefix.equalsIgnoreCase(groupByPrefix)) {
						needDistinct = true;
					}
				}
			}
		}
		return needDistinct;
	}

	/**
	 * 按下标重建带别名的聚合函数
	 *
	 * @param indexList
	 * @param funcs
	 * @param customerAlias
	 * @param aliasFields
	 * @return
	 */
	public static AggregateFuncs rebuildAggFun(List<Integer> indexList, String[] funcs, String[] customerAlias,
			String[] aliasFields) {
		String[] newFuns = new String[indexList.size()];
		for (int i = 0; i < indexList.size(); i++) {
			if (customerAlias[indexList.get(i)] != null) {
				newFuns[i] = funcs[indexList.get(i)] + " " + customerAlias[indexList.get(i)];
			} else {
				newFuns[i] = funcs[indexList.get(i)] + " " + aliasFields[indexList.get(i)];
			}
		}
		return new AggregateFuncs(newFuns);
	}

	/**
	 *
	 * @param aggregateDataSet 聚合结果集
	 * @param dataSet          查询数据集
	 * @param groupbyFields    分组字段
	 * @return
	 */
	public static DataSet rebuildDataSet(DataSet aggregateDataSet, DataSet dataSet, String[] groupbyFields) {
		if (aggregateDataSet == null) {
			aggregateDataSet = dataSet;
		} else {
			JoinDataSet join = aggregateDataSet.join(dataSet, JoinType.LEFT);
			List<String> groupFieldList = longFieldToShortAliasList(groupbyFields, "groupby_", false, false);
			for (String groupBy : groupFieldList) {
				join = join.on(groupBy, groupBy);
			}
			aggregateDataSet = join
					.select(aggregateDataSet.getRowMeta().getFieldNames(),
							excludeGroupFields(dataSet.getRowMeta(), groupbyFields))
					.finish();
		}
		return aggregateDataSet;
	}

	/**
	 * 获取分组字段外的字段
	 *
	 * @param rowMeta
	 * @param groupFields
	 * @return
	 */
	private static String[] excludeGroupFields(RowMeta rowMeta, String[] groupFields) {
		List<String> returnFields = new ArrayList<>(8);
		List<String> groupbyList = longFieldToShortAliasList(groupFields, "groupby_", false, false);
		String[] fieldNames = rowMeta.getFieldNames();
		for (String fieldName : fieldNames) {
			if (!groupbyList.contains(fieldName.toLowerCase(Locale.ENGLISH))) {
				returnFields.add(fieldName);
			}
		}
		return returnFields.toArray(new String[returnFields.size()]);
	}

	/**
	 * 聚合结果重新排序
	 *
	 * @param aggregateFuncs
	 * @return
	 */
	public static String rebuildAggregateFieldOrder(AggregateFuncs aggregateFuncs, String[] groupbyFields) {
		List<String> fields = new ArrayList<>(2);
		String[] customerAlias = aggregateFuncs.getCustomerAlias();
		String[] aliasFields = aggregateFuncs.getAliasFields();
		for (int i = 0; i < aliasFields.length; i++) {
			if (customerAlias[i] != null) {
				fields.add(customerAlias[i]);
			} else {
				fields.add(aliasFields[i]);
			}
		}
		fields.addAll(longFieldToShortAliasList(groupbyFields, "groupby_", true, true));
		return String.join(",", fields);
	}

	/**
	 * 检查容量
	 *
	 * @param sceneCode   场景code
	 * @param sceneName   场景名
	 * @param throwExp    是否抛出异常
	 * @param maxCapacity 最大容量
	 * @param count       计数
	 * @param errorMsg    错误信息
	 */
	public static void checkCapacity(String sceneCode, String sceneName, boolean throwExp, int maxCapacity, int count,
			String errorMsg) {
		// Any exception from the limiter is rethrown as an ORMException of type otherException
		// carrying its message.
		CapacityScene scene = new CapacityScene(sceneCode, sceneName, maxCapacity, throwExp, true, true);
		try {
			CapacityLimiter.limit(scene, count, errorMsg);
		} catch (Exception e) {
			throw new ORMException(ORMException.otherException, e, e.getMessage());
		}
	}

	/**
	 * 获取 DBRoute
	 *
	 * @param hint
	 * @param dt
	 * @return
	 */
	public static DBRoute getRoute(ORMHint hint, IDataEntityType dt) {
		return DBRoute.of(getRouteKey(hint, dt));
	}

	/**
	 * 获取路由key
	 *
	 * @param hint
	 * @param dt
	 * @return
	 */
	public static String getRouteKey(ORMHint hint, IDataEntityType dt) {
		// Precedence: the hint's query route (trimmed); then the hint's source bill route, when
		// the entity is synced to that route; otherwise the entity's own route.
		if (hint != null) {
			if (hint.getQueryRouteKey() != null && hint.getQueryRouteKey().trim().length() > 0) {
				return hint.getQueryRouteKey().trim();
			}
			if (hint.getSourceBillRouteKey() != null && hint.getSourceBillRouteKey().trim().length() > 0
					&& BDSyncFactory.getEntitySync().isSync(dt.getName(), hint.getSourceBillRouteKey().trim())) {
				return hint.getSourceBillRouteKey();
			}
		}
		return dt.getDBRouteKey();
	}

	/**
	 * 获取路由key
	 *
	 * @param hint
	 * @param routeKey
	 * @return
	 */
	public static String getRouteKey(ORMHint hint, String routeKey) {
		// Only the hint's query route can override the given key; a blank hint route is ignored.
		if (hint != null && hint.getQueryRouteKey() != null && hint.getQueryRouteKey().trim().length() > 0) {
			return hint.getQueryRouteKey().trim();
		}
		return routeKey;
	}
}
