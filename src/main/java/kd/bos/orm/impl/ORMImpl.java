/*
 * Provides the ORM entry point by wrapping an ORMImplSnapshot, which does the real work, in cost
 * statistics, tracing spans and, for several read paths, observe records and metric timers. Most
 * public methods follow the same order: beginTrace, open a span tagged with the entity name or
 * algo key, record a rendered OQL text, then beginSql/endSql around the delegate call, with every
 * end step in a finally block. Each instance shares its entity type cache, hint and optimization
 * objects with the wrapped implementation. The cache map comes from a per-thread store. Query
 * failures are wrapped by rethrow with a rebuilt, truncated OQL text, so logs show what was asked
 * for.
 */
package kd.bos.orm.impl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.ksql.util.Base64;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricClient;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.util.StringUtils;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;

public final class ORMImpl implements ORM {
	/**
	 * One logger named "ORM" serves every instance; it records query fallbacks, over-long OQL
	 * texts and filter serialization failures.
	 */
	private static final Log log = LogFactory.getLog("ORM");

	public static final String ORM_SQL_PREFIX = "/*ORM*/ ";

	public static final String QUERY_INNER_PK_PREFIX = "INNER_";
	public static final String algo_name = "ORM";
	public static final String plain_object_name = "PlainObject";
	public static final String tracer_type = "ORM";
	/**
	 * Tag keys written onto trace spans: the algo key, the entity name and the rendered OQL text.
	 */
	private static final String TRACER_ALGOKEY = "algo";

	private static final String TRACER_ENTITY_NAME = "entity";

	private static final String TRACER_OQL = "oql";

	/**
	 * Shared by all instances; it times query0 and queryByOrigionWay from before the span opens
	 * until after it closes.
	 */
	private static final Timer timerForQuery = MetricSystem.timer("kd.metrics.orm.query");

	/**
	 * queryDataSet asks this client for one timer per algo key, so data set timings are grouped by
	 * caller key.
	 */
	private static final MetricClient metricClientForQueryDataSet = new MetricClient("kd.metrics.orm.queryDataSet");

	/**
	 * Empties the entity type map held by the calling thread only; other threads keep their own
	 * maps.
	 */
	public static void clearEntityTypeCache(){
		tlEntityTypeCache.get().clear();
	}

	/**
	 * Starts as the nano time of its own first read and is overwritten when the thread's cache map
	 * is built.
	 */
	private static final ThreadLocal<
			Long> tlEntityTypeCacheCreateTime = ThreadLocals.create(System::nanoTime);

	/**
	 * Holds the name of the thread that first read it, and is read together with the creation time
	 * when an instance builds its cache wrapper.
	 */
	private static final ThreadLocal<
			String> tlEntityTypeCacheCreateThread = ThreadLocals.create(() -> Thread.currentThread().getName());

	/**
	 * When a thread first needs its map, this supplier stamps the creation time and forces the
	 * thread name to be set, so both values describe the moment this map was created.
	 */
	private static final ThreadLocal<Map<String, IDataEntityType>> tlEntityTypeCache = ThreadLocals.create(() -> {
		tlEntityTypeCacheCreateTime.set(System.nanoTime());
		tlEntityTypeCacheCreateThread.get();//初始化
		return new HashMap<>(20);
	});
	/**
	 * Configuration key that switches the UUID-shaped algo key check in queryDataSet on or off.
	 */
	private static final String CHECK_ALGO_KEY = "ORM.check_algo_key";
	/**
	 * Defaults to true; the observer registered below replaces it whenever the configured value
	 * changes.
	 */
	private static boolean checkAlogoKey = true;
	static{
		ConfigurationUtil.observeBoolean(CHECK_ALGO_KEY, checkAlogoKey, value -> checkAlogoKey = value);
	}

	/**
	 * Assigned once in the constructor from ORMCostStat.get(); every traced method brackets its
	 * work with this object's begin/end pairs.
	 */
	private ORMCostStat stat = null;

	private final ORMImplBase impl;

	private final ORMHint ormHint = new ORMHint();

	private final ORMOptimization ormOptimization = new ORMOptimization();

	/**
	 * Field initializers run before the constructor body, so this wrapper already exists when it
	 * is passed to ORMImplSnapshot. It is built from the current thread's map, creation time and
	 * thread name.
	 */
	private final ORMEntityTypeCacheMap entityTypeCache = new ORMEntityTypeCacheMap(tlEntityTypeCache.get(),
			tlEntityTypeCacheCreateTime.get(), tlEntityTypeCacheCreateThread.get());

	public ORMImpl() {
		this.stat = ORMCostStat.get();

		// The snapshot receives the same cache, hint and optimization objects, so settings changed
		// through hint() or optimization() reach the queries it runs.
		this.impl = new ORMImplSnapshot(entityTypeCache, ormHint, ormOptimization);
	}

	/**
	 * Clears this instance's cache wrapper and returns no value, as a debugging aid.
	 */
	public void debug_clearEntityTypeCache() {
		this.entityTypeCache.clear();
	}

	public int debug_getEntityTypeCacheSize() {
		return this.entityTypeCache.size();
	}

	@Override
	public ORMHint hint() {
		return this.ormHint;
	}

	@Override
	public ORMOptimization optimization() {
		return this.ormOptimization;
	}

	@Override
	public Object insert(DynamicObject obj) {
		// Wraps the single object in a one-element array and returns the first value from the list
		// insert.
		return insert(new DynamicObject[] { obj }).get(0);
	}

	@Override
	public List<Object> insert(DynamicObject[] objs) {
		return insert(Arrays.asList(objs));
	}

	/**
	 * Only the first object's entity name is tagged on the span. A null or empty list skips the
	 * tag and is still passed to the delegate.
	 */
	@Override
	public List<Object> insert(List<DynamicObject> objs) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "insert");) {
			if (objs != null && objs.size() > 0) {
				ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
			}

			// The SQL bracket sits inside the trace bracket, so endSql runs before endTrace even
			// when the insert throws.
			this.stat.beginSql();
			try {
				return this.impl.insert(objs);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public boolean update(DynamicObject obj) {
		// Returns true when the delegate reports at least one updated row.
		return update(new DynamicObject[] { obj }) > 0;
	}

	@Override
	public int update(DynamicObject[] objs) {
		return update(Arrays.asList(objs));
	}

	@Override
	public int update(List<DynamicObject> objs) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "update");) {
			if (objs != null && objs.size() > 0) {
				ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
			}

			this.stat.beginSql();
			try {
				return this.impl.update(objs);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public boolean delete(DynamicObject obj) {
		// A null object returns false without opening any span or statistics bracket.
		if (obj != null) {
			return delete(Collections.singletonList(obj)) > 0;
		}
		return false;
	}

	@Override
	public int delete(DynamicObject[] objs) {
		return delete(Arrays.asList(objs));
	}

	@Override
	public int delete(List<DynamicObject> objs) {
		int n = objs.size();
		if (n > 0) {
			List<Object> ids = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				ids.add(objs.get(i).getPkValue());
			}

			this.stat.beginTrace();
			try (TraceSpan ts = Tracer.create(tracer_type, "delete");) {
				ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
				this.stat.beginSql();
				try {
					return this.impl.delete(objs.get(0).getDataEntityType().getName(), ids);
				} finally {
					this.stat.endSql();
				}
			} finally {
				this.stat.endTrace();
			}
		}
		return 0;
	}

	@Override
	public boolean delete(String entityName, Object id) {
		return delete(entityName, new Object[] { id }) > 0;
	}

	@Override
	public int delete(String entityName, Object[] ids) {
		return delete(entityName, Arrays.asList(ids));
	}

	@Override
	public int delete(String entityName, List<Object> ids) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "delete");) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			this.stat.beginSql();
			try {
				return this.impl.delete(entityName, ids);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public int delete(String entityName, QFilter[] filters) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "delete");) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			this.stat.beginSql();
			try {
				return this.impl.deleteFetched(entityName, filters);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public boolean exists(String entityName, Object id) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "exists");) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			traceOQL(ts, entityName, "[PK]", new QFilter("PK", "=", id).toArray(), null, -1);
			this.stat.beginSql();
			try {
				return this.impl.exists(entityName, id);
			} catch (Exception e) {
				String oql = createTraceOQL(entityName, "[PK]", new QFilter("PK", "=", id).toArray(), null, -1);
				throw rethrow("exists error,OQL:" + oql, oql, e);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public boolean exists(String entityName, QFilter[] filters) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "exists");) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			traceOQL(ts, entityName, "[PK]", filters, null, -1);
			this.stat.beginSql();
			try {
				return this.impl.exists(entityName, filters);
			} catch (Exception e) {
				String oql = createTraceOQL(entityName, "[PK]", filters, null, -1);
				throw rethrow("exists error,OQL:" + oql, oql, e);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public DynamicObject getById(String entityName, Object id) {
		// Reuses getByIds with a one-element list and returns null when nothing matches.
		DynamicObjectCollection cc = getByIds(entityName, Collections.singletonList(id));
		if (cc.size() > 0) {
			return cc.get(0);
		}
		return null;
	}

	@Override
	public DynamicObjectCollection getByIds(String entityName, List<Object> ids) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "getByIds");) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			this.stat.beginSql();
			try {
				return this.impl.getByIds(entityName, ids);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
		return getByFilter(entityName, filters, null);
	}

	@Override
	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys) {
		return getByFilter(entityName, filters, orderBys, -1);
	}

	@Override
	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top) {
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("entityName", entityName != null ? entityName : "");
		String tenantId = RequestContext.get().getTenantId();
		int maxsize = ORMConfig.QUERY_DEFAULT_TOP.getInt(tenantId);
		try (ObserveRecord observeRecord = ObserveReporter.startRecord("bos", "orm", "bos_corelib_orm_getbyfilter",
				null, observeLabels);) {
			this.stat.beginTrace();
			try (TraceSpan ts = Tracer.create(tracer_type, "getByFilter");) {
				ts.addTag(TRACER_ENTITY_NAME, entityName);
				traceOQL(ts, entityName, "", filters, orderBys, top);
				this.stat.beginSql();
				try {
					DynamicObjectCollection result = this.impl.getByFilter(entityName, filters, orderBys, top);
					observeRecord.setDataCount(result != null ? result.size() : 0);
					observeRecord.setDataCountThreshold(maxsize);
					return result;
				} catch (Exception e) {
					observeRecord.setCostThreshold(-1);
					String oql = createTraceOQL(entityName, "", filters, orderBys, top);
					observeLabels.put("sql", oql);
					throw rethrow("getByFilter error,OQL: " + oql, oql, e);
				} finally {
					this.stat.endSql();
				}
			} finally {
				this.stat.endTrace();
			}
		}
	}

	@Override
	public DynamicObject queryOne(String entityName, QFilter[] filters) {
		// Builds the select list with SelectFieldBuilder(true) against this instance's cache, then
		// reads at most one row.
		return queryOne(entityName, new SelectFieldBuilder(entityName, this.entityTypeCache).buildSelectFields(true), filters);
	}

	@Override
	public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		// query0 is called with top 1, so at most the first matching object comes back, or null
		// when none match.
		List<DynamicObject> list = query0(entityName, selectFields, filters, null, 1);
		return list.size() > 0 ? list.get(0) : null;
	}

	@Override
	public DataSet queryDataSetAlone(Callable<DataSet> query) {
		return DB.queryAlone(query);
	}

	@Override
	public DynamicObjectCollection query(String entityName, QFilter[] filters) {
		// Default select list from SelectFieldBuilder(true), as in queryOne.
		return query(entityName, new SelectFieldBuilder(entityName, this.entityTypeCache).buildSelectFields(true), filters);
	}

	@Override
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	@Override
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	@Override
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
			int top) {

		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("entityName", entityName != null ? entityName : "");
		String tenantId = RequestContext.get().getTenantId();
		int maxsize = ORMConfig.QUERY_DEFAULT_TOP.getInt(tenantId);
		try (ObserveRecord observeRecord = ObserveReporter.startRecord("bos", "orm", "bos_corelib_orm_query", null,
				observeLabels);) {
			//分录附表的查询方式由配置开关控制
			try {
				if (ORMConfig.SPLIT_MUL_ENTRY.getBoolean(RequestContext.get().getTenantId())) {
					try {
						DynamicObjectCollection result = query0(entityName, selectFields, filters, orderBys, top);
						observeRecord.setDataCount(result != null ? result.size() : 0);
						observeRecord.setDataCountThreshold(maxsize);
						return result;
					} catch (Exception e) {
						log.error("query error", e);
						if (e instanceof ORMException
								&& ((ORMException) e).getErrorCode() == ORMException.exceedToDynamicMaxSize) {
							throw e;
						} else {
							DynamicObjectCollection result = queryByOrigionWay(entityName, selectFields, filters,
									orderBys, top);
							observeRecord.setDataCount(result != null ? result.size() : 0);
							observeRecord.setDataCountThreshold(maxsize);
							return result;
						}
					}
				}
				DynamicObjectCollection result = queryByOrigionWay(entityName, selectFields, filters, orderBys, top);
				observeRecord.setDataCount(result != null ? result.size() : 0);
				observeRecord.setDataCountThreshold(maxsize);
				return result;
			} catch (Exception e) {
				observeRecord.setCostThreshold(-1);
				throw e;
			}
		}
	}

	private DynamicObjectCollection query0(String entityName, String selectFields, QFilter[] filters, String orderBys,
			int top) {
		this.stat.beginTrace();
		Timer.Context timerContect = timerForQuery.time();
		try (TraceSpan ts = Tracer.create(tracer_type, "query0");) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			traceOQL(ts, entityName, selectFields, filters, orderBys, top);
			this.stat.beginSql();
			try {
				// A non-empty entity name is trimmed before it reaches the delegate, so " bd_a "
				// and "bd_a" are looked up alike. The trace tags above still carry the untrimmed
				// name.
				if (!StringUtils.isEmpty(entityName)) {
					entityName = entityName.trim();
				}
				return this.impl.query00(entityName, selectFields, filters, orderBys, top);
			} catch (Exception e) {
				String oql = createTraceOQL(entityName, selectFields, filters, orderBys, top);
				throw rethrow("query0 error,OQL : " + oql, oql, e);
			} finally {
				this.stat.endSql();
			}
		} finally {
			timerContect.stop();
			this.stat.endTrace();
		}
	}

	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		// The short overloads fill in from 0, length -1 and no distinct. Length -1 makes the
		// traced top from + length equal -1, so no TOP is rendered.
		return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1, null);
	}

	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1, null);
	}

	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top, Distinctable distinctable) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, distinctable);
	}

	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, null);
	}

	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int from, int length) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, null);
	}

	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int from, int length, Distinctable distinctable) {

		// When the check is on, a 36-character key that is exactly 32 characters once hyphens are
		// removed has four hyphens, a UUID shape, and is rejected. A 36-character key with three
		// hyphens passes.
		if (checkAlogoKey && algoKey != null && algoKey.length() == 36) {
			// standard UUID format, xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx
			if (algoKey.replaceAll("-", "").length() == 32) {
				throw new IllegalArgumentException(
						BosRes.get("bos-ormengine", "ORMImpl_0", "algoKey is non-standard:{0}", algoKey));
			}
		}
		this.stat.beginTrace();
		Timer timer = metricClientForQueryDataSet.timer(algoKey);
		Timer.Context timerContect = timer.time();
		try (TraceSpan ts = Tracer.create(tracer_type, "queryDataSet");) {
			// The delegate receives copies made with __copy(true), while tracing and error text
			// use the caller's original filters.
			QFilter[] newFilters = copyQFilters(filters);
			
			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			// The traced TOP is from + length, so from 20 and length 10 render "TOP 30", the last
			// row position asked for.
			traceOQL(ts, entityName, selectFields, filters, orderBys, from + length);
			this.stat.beginSql();
			try {
				return this.impl.queryDataSet(algoKey, entityName, selectFields, false, newFilters, null, null,
						orderBys, from, length, distinctable);
			} catch (Exception e) {
				String oql = createTraceOQL(entityName, selectFields, filters, orderBys, from + length);
				throw rethrow("queryDataSet error,OQL:" + oql, oql, e);
			} finally {
				this.stat.endSql();
			}
		} finally {
			timerContect.stop();
			this.stat.endTrace();
		}
	}

	/**
	 * 包装exceptoin
	 */
	private RuntimeException rethrow(String content, String oql, Throwable e) {
		if ((e instanceof KDException) && !(e instanceof ORMException)) {
			return (KDException) e;
		}

		StringWriter sw = new StringWriter(1024);
		e.printStackTrace(new PrintWriter(sw));
		StringBuilder msg = new StringBuilder(1024 * 1024);

		msg.append("CAUSE: ").append(sw.toString());
		if (msg.length() > 512) {
			msg.setLength(512);
			msg.append("...");
		}

		// Both the content and the oql are capped at 1024 * 512 + 2048 = 526336 characters, with
		// an info log for each cut.
		if(content != null && content.length() > (1024 * 512 + 2048)){
			log.info("Oql is too long!");
			content = content.substring(0, (1024 * 512 + 2048));
		}
		msg.append('\n').append(content);

		if(oql != null && oql.length() > (1024 * 512 + 2048)){
			log.info("Oql is too long!");
			oql = oql.substring(0, (1024 * 512 + 2048));
		}
		// An ORMException is rebuilt with its own error code and the capped OQL, so code checks
		// such as the one in query still match. Other exceptions become a plain RuntimeException
		// with the original as cause.
		if (e instanceof ORMException) {
			return new ORMException(((ORMException) e).getErrorCode(), oql, msg.toString(), e);
		}
		return new RuntimeException(msg.toString(), e);
	}

	@Override
	public DataSet pageQueryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int from, int length, Distinctable distinctable) {

		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, distinctable);
	}

	@Override
	public int count(String algoKey, String entityName, QFilter[] filters) {
		return count(algoKey, entityName, "id", filters, null);
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return count(algoKey, entityName, selectFields, filters, null);
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters,
			Distinctable distinct) {
		return count(algoKey, entityName, selectFields, filters, distinct, -1);
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct,
			int top) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "count");) {
			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			traceOQL(ts, entityName, selectFields, filters, null, -1);
			this.stat.beginSql();
			try {
				return this.impl.count(algoKey, entityName, selectFields, filters, distinct, top);
			} catch (Exception e) {
				String oql = createTraceOQL(entityName, selectFields, filters, null, -1);
				throw rethrow("count error,OQL : " + oql, oql, e);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public RowMeta createRowMeta(String entityName, String selectFields) {
		return this.impl.genRowMeta(entityName, selectFields);
	}

	@Override
	public IDataEntityType getDataEntityType(String entityNamePath) {
		return ORMConfiguration.innerGetDataEntityType(entityNamePath, this.entityTypeCache);
	}

	@Override
	public void setDataEntityType(String entityName, IDataEntityType dt) {
		try {
			IDataEntityType clone = (IDataEntityType) dt.clone();
			this.entityTypeCache.putInstanceCache(entityName, clone);
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("clone error", e);
		}
	}

	@Override
	public DynamicObject newDynamicObject(String entityName) {
		return newDynamicObject(entityName, null);
	}

	/**
	 * 新建对象
	 */
	@Override
	public DynamicObject newDynamicObject(DynamicObjectType type) {
		return new DynamicObject(type, null);
	}

	@Override
	public DynamicObject newDynamicObject(String entityName, Object id) {
		DynamicObjectType type = (DynamicObjectType) ORMConfiguration.innerGetDataEntityType(entityName,
				this.entityTypeCache);
		return new DynamicObject(type, id);
	}

	@Override
	public void clearDirty(DynamicObject obj) {
		ORMUtil.clearDirty(obj);
	}

	@Override
	public void clearDirty(DynamicObjectCollection cc) {
		ORMUtil.clearDirty(cc);
	}

	@Override
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int begin, int length) {
		String tenantId = RequestContext.get().getTenantId();
		int maxsize = ORMConfig.QUERY_DEFAULT_TOP.getInt(tenantId);
		try (ObserveRecord observeRecord = ObserveReporter.startRecord("bos", "orm", "bos_corelib_orm_toplain", null,
				null);) {
			try {
				final Iterator<Row> iter = ds.iterator();
				for (int i = 0; i < begin; i++) {
					if (iter.hasNext()) {
						iter.next();
					} else {
						break;
					}
				}
				Iterator<Row> pagedIter = new Iterator<Row>() {

					private int i = 0;

					// next() does not check the limit; only hasNext() enforces it.
					public Row next() {
						return iter.next();
					}

					// The counter rises on every hasNext call, so the limit counts calls rather
					// than rows returned. A length of zero or less yields no rows.
					public boolean hasNext() {
						if (++i > length) {
							return false;
						}
						return iter.hasNext();
					}
				};
				DynamicObjectCollection result = ORMUtil.toDynamicObjectCollection(pagedIter, ds.getRowMeta(),
						plain_object_name);
				observeRecord.setDataCount(result != null ? result.size() : 0);
				observeRecord.setDataCountThreshold(maxsize);
				return result;
			} catch (Exception e) {
				observeRecord.setCostThreshold(-1);
				throw e;
			} finally {
				// The data set is closed in finally on success and on failure, so the caller
				// cannot iterate it afterwards.
				ds.close();
			}
		}
	}

	@Override
	public DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> ds, RowMeta rowMeta, int begin,
			int length) {
		String tenantId = RequestContext.get().getTenantId();
		int maxsize = ORMConfig.QUERY_DEFAULT_TOP.getInt(tenantId);
		try (ObserveRecord observeRecord = ObserveReporter.startRecord("bos", "orm", "bos_corelib_orm_toplain", null,
				null);) {
			try {
				final Iterator<Row> iter = ds.iterator();
				for (int i = 0; i < begin; i++) {
					if (iter.hasNext()) {
						iter.next();
					} else {
						break;
					}
				}
				Iterator<Row> pagedIter = new Iterator<Row>() {

					private int i = 0;

					public Row next() {
						return iter.next();
					}

					public boolean hasNext() {
						if (++i > length) {
							return false;
						}
						return iter.hasNext();
					}
				};
				DynamicObjectCollection result = ORMUtil.toDynamicObjectCollection(pagedIter, rowMeta,
						plain_object_name);
				observeRecord.setDataCount(result != null ? result.size() : 0);
				observeRecord.setDataCountThreshold(maxsize);
				return result;
			} catch (Exception e) {
				observeRecord.setCostThreshold(-1);
				throw e;
			}
		}
	}

	@Override
	public DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet cds, int begin, int length) {
		String tenantId = RequestContext.get().getTenantId();
		int maxsize = ORMConfig.QUERY_DEFAULT_TOP.getInt(tenantId);
		try (ObserveRecord observeRecord = ObserveReporter.startRecord("bos", "orm", "bos_corelib_orm_toplain", null,
				null);) {
			try {
				// The cached set pages itself through iterator(begin, length), and it is closed in
				// finally.
				DynamicObjectCollection result = ORMUtil.toDynamicObjectCollection(cds.iterator(begin, length),
						cds.getRowMeta(), plain_object_name);
				observeRecord.setDataCount(result != null ? result.size() : 0);
				observeRecord.setDataCountThreshold(maxsize);
				return result;
			} catch (Exception e) {
				observeRecord.setCostThreshold(-1);
				throw e;
			} finally {
				cds.close();
			}
		}
	}

	@Override
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
		String tenantId = RequestContext.get().getTenantId();
		int maxsize = ORMConfig.QUERY_DEFAULT_TOP.getInt(tenantId);
		try (ObserveRecord observeRecord = ObserveReporter.startRecord("bos", "orm", "bos_corelib_orm_toplain", null,
				null);) {
			try {
				DynamicObjectCollection result = ORMUtil.toDynamicObjectCollection(ds, plain_object_name);
				observeRecord.setDataCount(result != null ? result.size() : 0);
				observeRecord.setDataCountThreshold(maxsize);
				return result;
			} catch (Exception e) {
				observeRecord.setCostThreshold(-1);
				throw e;
			}
		}
	}

	/**
	 * Converts to the given type rather than the generic plain object type, with no observe
	 * record.
	 */
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, DynamicObjectType dt) {
		return ORMUtil.toDynamicObjectCollection(ds, dt);
	}

	@Override
	public Object setPrimaryKey(DynamicObject obj) {
		this.stat.beginSql();
		try {
			return this.impl.setPrimaryKey(obj);
		} finally {
			this.stat.endSql();
		}
	}

	@Override
	public long genLongId(String entityName) {
		return genLongId(ORMConfiguration.innerGetDataEntityType(entityName, this.entityTypeCache));
	}

	@Override
	public long genLongId(IDataEntityType dt) {
		return DB.genLongId(dt.getAlias());
	}

	@Override
	public long[] genLongIds(String entityName, int count) {
		return genLongIds(ORMConfiguration.innerGetDataEntityType(entityName, this.entityTypeCache), count);
	}

	@Override
	public long[] genLongIds(IDataEntityType dt, int count) {
		return DB.genLongIds(dt.getAlias(), count);
	}

	@Override
	public String genStringId(String entityName) {
		return genStringId(ORMConfiguration.innerGetDataEntityType(entityName, this.entityTypeCache));
	}

	@Override
	public String genStringId(IDataEntityType dt) {
		return DB.genStringId(dt.getAlias());
	}

	@Override
	public String[] genStringIds(String entityName, int count) {
		return genStringIds(ORMConfiguration.innerGetDataEntityType(entityName, this.entityTypeCache), count);
	}

	@Override
	public String[] genStringIds(IDataEntityType dt, int count) {
		return DB.genStringIds(dt.getAlias(), count);
	}

	@Override
	public DynamicObject queryOne(String oql, Object[] params) {
		QInfo qInfo = QInfo.parse(oql, true);
		try (AlgoContext ctx = Algo.newContext();) {
			QFilter[] havingFilters = null;
			String having = qInfo.getHaving();
			int havingUsedParamCount = 0;
			if (having != null && having.trim().length() > 0) {
				WhereQFilters wq = WhereQFilters.parseFrom(having);
				havingFilters = new QFilter[] { wq.createQFilter(params) };
				havingUsedParamCount = wq.usedParamCount();
			}
			QFilter[] whereFilters = null;
			String filters = qInfo.getFilters();
			if (filters != null && filters.trim().length() > 0) {
				Object[] whereFilterParams = params;
				// Params are only shifted when the having consumed some. Otherwise the where
				// filter sees the original array, including null.
				if (whereFilterParams != null && whereFilterParams.length > 0 && havingUsedParamCount > 0) {
					whereFilterParams = new Object[params.length - havingUsedParamCount];
					System.arraycopy(params, havingUsedParamCount, whereFilterParams, 0, whereFilterParams.length);
				}
				whereFilters = QFilter.of(filters, whereFilterParams).toArray();
			}
			// With a HAVING the rows are groups: they are read as plain objects from the data set
			// query, which takes the group by and the having filters.
			if (havingFilters != null) {
				// This call bypasses the statistics and tracing brackets and asks the delegate for
				// from 0, length 1, so at most one group is returned.
				DynamicObjectCollection groups = ORMUtil.toDynamicObjectCollection(this.impl.queryDataSet(algo_name,
						qInfo.getEntityName(), qInfo.getSelectFields(), false, whereFilters, qInfo.getGroupBys(),
						havingFilters, qInfo.getOrderBys(), 0, 1, null), plain_object_name);
				return groups.size() > 0 ? groups.get(0) : null;
			}
			// Without a having, the statement runs through query0 with top 1 and the parsed order
			// by.
			List<DynamicObject> list = query0(qInfo.getEntityName(), qInfo.getSelectFields(), whereFilters,
					qInfo.getOrderBys(), 1);
			return list.size() > 0 ? list.get(0) : null;
		}
	}

	@Override
	public DynamicObjectCollection query(String oql, Object[] params) {
		String tenantId = RequestContext.get().getTenantId();
		int maxsize = ORMConfig.QUERY_DEFAULT_TOP.getInt(tenantId);
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("oql", oql != null ? oql : "");

		try (ObserveRecord observeRecord = ObserveReporter.startRecord("bos", "orm", "bos_corelib_orm_query", null,
				observeLabels);) {
			try {
				this.stat.beginTrace();
				try (TraceSpan ts = Tracer.create(tracer_type, "query_oql");) {
					ts.addTag(TRACER_OQL, oql);
					this.stat.beginSql();
					try {
						DynamicObjectCollection result = this.impl.query(oql, params);
						observeRecord.setDataCount(result != null ? result.size() : 0);
						observeRecord.setDataCountThreshold(maxsize);
						return result;
					} finally {
						this.stat.endSql();
					}
				} finally {
					this.stat.endTrace();
				}
			} catch (Exception e) {
				observeRecord.setCostThreshold(-1);
				throw e;
			}
		}
	}

	@Override
	public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "queryDataSet_oql");) {
			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_OQL, oql);
			this.stat.beginSql();
			try {
				return this.impl.queryDataSet(algoKey, QInfo.parse(oql, false), params);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public Object save(DynamicObject obj) {
		List<Object> ids = save(Collections.singletonList(obj));
		return ids.size() > 0 ? ids.get(0) : null;
	}

	@Override
	public List<Object> save(DynamicObject[] objs) {
		return save(Arrays.asList(objs));
	}

	@Override
	public List<Object> save(List<DynamicObject> objs) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "save");) {
			if (objs != null && objs.size() > 0) {
				ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
			}
			this.stat.beginSql();
			try {
				return this.impl.save(objs);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public SqlTreeNode getQuerySql(String oql, Object[] params) {
		return this.impl.getQuerySql(QInfo.parse(oql, false), params);
	}

	@Override
	public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from,
			int length) {
		return getQuerySql(entityName, selectFields, filters, orderBys, from, length, null);
	}

	@Override
	public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from,
			int length, Distinctable distinctable) {

		// Passes false and null group by and having to the delegate, matching the flags
		// queryDataSet uses.
		return this.impl.getQuerySql(entityName, selectFields, false, filters, null, null, orderBys, from, length,
				distinctable);
	}

	@Override
	public boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters) {
		return this.impl.isQueryInSameDB(entityName, selectFields, filters);
	}

	@Override
	public Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "aggregate");) {
			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			StringBuilder selectFields = new StringBuilder();
			for (String func : funcs) {
				selectFields.append(func).append(',');
			}
			traceOQL(ts, entityName, selectFields.substring(0, selectFields.length() - 1), filters, null, -1);

			this.stat.beginSql();
			try {
				return this.impl.aggregate(algoKey, entityName, funcs, filters);
			} catch (Exception e) {
				String oql = createTraceOQL(entityName, selectFields.substring(0, selectFields.length() - 1), filters,
						null, -1);
				throw rethrow("aggregate error,OQL:" + oql, oql, e);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters,
			String[] groupFields) {
		this.stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "aggregate");) {
			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			StringBuilder selectFields = new StringBuilder();
			for (String func : funcs) {
				selectFields.append(func).append(',');
			}
			traceOQL(ts, entityName, selectFields.substring(0, selectFields.length() - 1), filters, null, -1,
					groupFields == null ? null : String.join(",", groupFields));

			this.stat.beginSql();
			try {
				return this.impl.aggregate(algoKey, entityName, funcs, filters, groupFields);
			} catch (Exception e) {
				String oql = createTraceOQL(entityName, selectFields.substring(0, selectFields.length() - 1), filters,
						null, -1, null, groupFields == null ? null : String.join(",", groupFields), null);
				throw rethrow("aggregate error,OQL:" + oql, oql, e);
			} finally {
				this.stat.endSql();
			}
		} finally {
			this.stat.endTrace();
		}
	}

	@Override
	public String getEntityTypeCacheDumpString() {
		return this.entityTypeCache.toDumpString();
	}

	@Override
	public int getMaxQueryJoinTableCount(
			String entityName, String selectFields, QFilter[] filters, String orderBys) {
		if (entityName == null || selectFields == null) {
			throw new RuntimeException("param entityName selectFields can not be null");
		}
		if (StringUtils.isEmpty(entityName.trim()) || StringUtils.isEmpty(selectFields.trim())) {
			throw new RuntimeException("param entityName selectFields can not be empty or blank");
		}

		return this.impl.getMaxQueryJoinTableCount(entityName, selectFields, filters, orderBys);
	}

	@Override
	public MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters) {
		return this.impl.$createMultiQuery(entityName, selectFields, filters);
	}

	/**
	 * A null or empty array is returned as is. Otherwise each non-null filter is copied with
	 * __copy(true) into the same index, and null entries stay null at their positions.
	 */
	private QFilter[] copyQFilters(QFilter[] filters) {
		if (filters != null && filters.length > 0) {
			int i = 0;
			QFilter[] newFilters = new QFilter[filters.length];
			for (QFilter filter : filters) {
				if (filter != null) {
					newFilters[i] = filter.__copy(true);
				}
				i++;
			}
			return newFilters;
		}
		return filters;
	}

	private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys,
			int top) {
		traceOQL(ts, entityName, selectFields, filters, orderBys, top, null, null);
	}

	private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys,
			int top, String groupbyFields) {
		traceOQL(ts, entityName, selectFields, filters, orderBys, top, groupbyFields, null);
	}

	/**
	 * The text is built only when a trace is active and both the ORM type and the oql tag are
	 * enabled, which skips building long strings otherwise. Text over 3170352 characters is cut
	 * and logged.
	 */
	private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys,
			int top, String groupbyFields, QFilter[] havings) {
		if (Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type)
				&& TraceConfig.isTagEnable(tracer_type, TRACER_OQL)) {
			String traceOQL = createTraceOQL(entityName, selectFields, filters, orderBys, top, null, groupbyFields,
					havings);
			if(traceOQL != null && traceOQL.length() > 3170352){
				log.info("Oql is too long!");
				traceOQL = traceOQL.substring(0, 3170352);
			}
			ts.addTag(TRACER_OQL, traceOQL);
		}
	}

	private String createTraceOQL(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		return createTraceOQL(entityName, selectFields, filters, orderBys, top, null, null, null);
	}

	/**
	 * Builds a readable statement for traces and errors, not the SQL sent to the database. With
	 * top 10, select "id,name", entity "t" and order "id" it yields "SELECT TOP 10 id,name FROM
	 * t", then the WHERE part, then " ORDER BY id". A negative top omits TOP.
	 */
	private String createTraceOQL(String entityName, String selectFields, QFilter[] filters, String orderBys, int top,
			Distinctable distinctable, String groupbyFields, QFilter[] havings) {
		StringBuilder oql = new StringBuilder(128);
		oql.append("SELECT");
		if (top >= 0) {
			oql.append(" TOP ").append(top);
		}
		// The keyword carries its own spaces, so a distinct statement shows a double space before
		// the select list.
		if (distinctable != null) {
			oql.append(" distinct ");
		}
		if (selectFields != null && selectFields.length() > 0) {
			oql.append(' ').append(selectFields);
		}
		oql.append(" FROM ").append(entityName);
		appendQFilter(oql, filters, "WHERE");
		if (groupbyFields != null) {
			oql.append(" group by ").append(groupbyFields);
		}
		appendQFilter(oql, havings, "having");
		if (orderBys != null && orderBys.length() > 0) {
			oql.append(" ORDER BY ").append(orderBys);
		}
		return oql.toString();
	}

	/**
	 * Works on copies, so truncation applies to the copies made here. Filters are joined with "
	 * AND ". One with nests is wrapped in parentheses, a null entry renders as " NULL ", and
	 * nothing is written when the array is null or empty.
	 */
	private void appendQFilter(StringBuilder oql, QFilter[] oldFilters, String keyWords) {
		QFilter[] newFilters = copyQFilters(oldFilters);
		// 参数值过多会使记录的OQL过大，这里统一截断QFilter的取值
		truncateQFilterValue(newFilters);
		if (newFilters != null && newFilters.length > 0) {
			oql.append(' ').append(keyWords).append(' ');
			for (int i = 0, n = newFilters.length; i < n; i++) {
				if (i > 0) {
					oql.append(" AND ");
				}
				QFilter qfilter = newFilters[i];
				if (qfilter != null) {
					boolean multi = qfilter.getNests(false).size() > 0;
					if (multi) {
						oql.append('(');
					}
					try {
						// The tenant's QFILTER_ENCODE_ENABLE flag chooses between serialized form
						// and toString.
						if (ORMConfig.QFILTER_ENCODE_ENABLE.getBoolean(RequestContext.get().getTenantId())) {
							oql.append(qfilter.toSerializedString());
						} else {
							oql.append(qfilter);
						}
					} catch (Throwable e) {
						// A serialization failure is logged with the filter's text in Base64. The
						// filter itself is left out of the OQL, but its parentheses are still
						// written.
						log.error("QFilter serialized error:" + Base64.encodeString(qfilter.toString()), e);
					}
					if (multi) {
						oql.append(')');
					}
				} else {
					oql.append(" NULL ");
				}
			}
		}
	}

	/**
	 * 处理qfilter的值，多于100的不做记录
	 */
	private void truncateQFilterValue(QFilter[] newFilters) {
		if (newFilters == null) {
			return;
		}
		for (QFilter filter : newFilters) {
			if (filter != null) {
				truncateQFilterValue(filter);
				List<QFilter.QFilterNest> nests = filter.getNests(true);
				for (QFilter.QFilterNest nest : nests) {
					truncateQFilterValue(nest.getFilter());
				}
			}
		}
	}

	/**
	 * Arrays longer than 100 are replaced by their first 100 values plus "...": 150 values become
	 * 101 entries, and exactly 100 are left alone. An Iterable is read until it has gathered 101
	 * elements; if it reaches that, the stored list keeps those 101 followed by "...". Any failure
	 * replaces the value with an empty list.
	 */
	private void truncateQFilterValue(QFilter filter) {
		if (filter == null) {
			return;
		}
		Object originValue = filter.getOriginValue();
		if (originValue == null) {
			return;
		}
		int size = 100;
		try {
			if (originValue.getClass().isArray()) {
				int c = Array.getLength(originValue);
				if (c > size) {
					List<Object> valueList = new ArrayList<>(size + 1);
					for (int i = 0; i < size; i++) {
						valueList.add(Array.get(originValue, i));
					}
					valueList.add("...");
					filter.__setValue(valueList);
				}
			} else if (originValue instanceof Iterable) {
				Iterable value = (Iterable) originValue;
				Iterator iterator = value.iterator();
				List<Object> valueList = new ArrayList<>(size + 1);
				while (iterator.hasNext()) {
					Object next = iterator.next();
					valueList.add(next);
					if (valueList.size() > size) {
						break;
					}
				}
				if (valueList.size() > size) {
					valueList.add("...");
					filter.__setValue(valueList);
				}
			}
		} catch (Exception e) {
			log.error("truncateQFilterValue error", e);
			filter.__setValue(Collections.emptyList());
		}
	}

	/**
	 * The path taken when SPLIT_MUL_ENTRY is off or query0 failed: it calls the delegate's query
	 * with the same timer, tracing and error wrapping as query0, under span name "query".
	 */
	private DynamicObjectCollection queryByOrigionWay (String entityName, String selectFields, QFilter[] filters,
													   String orderBys, int top) {
		this.stat.beginTrace();
		Timer.Context timerContect = timerForQuery.time();
		try (TraceSpan ts = Tracer.create(tracer_type, "query");) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			traceOQL(ts, entityName, selectFields, filters, orderBys, top);
			this.stat.beginSql();
			try {
				return this.impl.query(entityName, selectFields, filters, orderBys, top);
			} catch (Exception e) {
				String oql = createTraceOQL(entityName, selectFields, filters, orderBys, top);
				throw rethrow("query error,OQL:" + oql, oql, e);
			} finally {
				this.stat.endSql();
			}
		} finally {
			timerContect.stop();
			this.stat.endTrace();
		}
	}
}
