/*
 * Builds and runs one SQL SELECT for a single entity object and the tables joined to it, returning
 * a DataSet or a PeekingDataSet. The constructor picks the database route, creates a per-query
 * QContext and calls createQueryParameter. That method collects the where and having filters of
 * the object and its joined objects, may swap a main table for its extension or multi-language
 * table, and then has doCreateQueryParameter write the SQL text and its parameter array. query()
 * adds large-IN temp tables, audit checks, TOP paging and privacy wrapping before running the SQL,
 * and ties temp table cleanup to the returned dataset. The opt* methods return new instances that
 * share the filter, order-by and group-by collections and the QContext but carry other select
 * fields; page filters cause one query per filter, with the results unioned.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.audit.sql.ForbidExpressPropertyFilter;
import kd.bos.audit.sql.ForbidPKRangeFilter;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.db.DB;
import kd.bos.db.DBExt;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;
import kd.bos.db.QueryMeta;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.ORMHint.JoinHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.MergeDBBeacon;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.cache.CacheableLazyQueryHashJoinDataSet;
import kd.bos.orm.query.cache.QueryHashJoinDataSetContext;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.hugein.HugeInUtil;
import kd.bos.orm.query.optimize.JoinDBTodo;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.privacy.PrivacyDataQuery;
import kd.bos.orm.query.privacy.PrivacyDataSet;
import kd.bos.orm.query.privacy.PrivacyFieldInfo;
import kd.bos.orm.query.privacy.PrivacyPeekingDataSet;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.bos.xdb.util.Pair;

/**
 * Holds mutable build state (queryParameter, selectFields, shouldRebuildSQL, myFullObjNameSet)
 * that query and getQueryParameter rebuild when needed. The filter maps and order/group lists
 * passed to the constructors are kept by reference, not copied, so a change made through one
 * instance, such as optResetFilter, is seen by every instance sharing them.
 */
public class SingleQuery {

	/**
	 * Chooses how sortJoinTable orders joins: true selects sortByWords, false (the default)
	 * selects sortByOnCondition. The configuration observer below can change it at runtime for all
	 * instances.
	 */
	private static boolean SORT_JOINTABLE_BYWORDS = false;
	public static final String SQL_KEY_SELECT = "SELECT ";
	private static final String SQL_KEY_DISTINCT = "DISTINCT ";
	private static final String SQL_KEY_SELECT_DISTINCT = "SELECT DISTINCT ";
	/**
	 * When non-empty, queryWithByPage and queryPeekingByPage run one query per filter in this list
	 * and union the results instead of running one SQL.
	 */
	private List<QFilter> pageFilter;
	static {
		// Registers a listener so a later change to the configuration key updates the static flag
		// without a restart.
		ConfigurationUtil.observeBoolean("orm.opt.sortjointable.bywords", SORT_JOINTABLE_BYWORDS, newV -> {
			SORT_JOINTABLE_BYWORDS = newV;
		});
	}

	/**
	 * Read once when the class loads, defaulting to true; when false, tryReplaceMainByLang returns
	 * the no-op replacement and every multi-language table is joined normally.
	 */
	private static final boolean ENABLE_OPTIMIZE_LANG_MAINTABLE = Boolean.parseBoolean(System.getProperty("orm.optimize.langmaintable", "true"));

	private static final Log log = LogFactory.getLog(SingleQuery.class);
	/**
	 * No-op replacement result: an empty map and a null FROM table make doCreateQueryParameter
	 * join every table as usual, and close leaves the context's alias map alone.
	 */
	private static final LangReplaceMain empty_LangReplaceMain = new LangReplaceMain() {

		@Override
		public void close() {
		}

		@Override
		public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
			return Collections.emptyMap();
		}

		@Override
		public JoinTableInfo replaceFromJoinTableInfo() {
			return null;
		}
	};

	private IDataEntityType entityType;
	private String fullObjName;
	private PropertyField[] selectFields;
	/**
	 * ON-clause filters keyed by full object name (or by join entity path for large-IN temp
	 * joins); optInFilter adds entries to it and getPageDataSet swaps it for snapshots.
	 */
	private Map<String, QFilter> allJoinFilterMap;
	/**
	 * WHERE filters keyed by full object name; getWhereFilter and createQueryParameter copy
	 * entries before combining them so the shared QFilter objects are not changed by and().
	 */
	private Map<String, QFilter> allFilterMap;
	/**
	 * Object names whose having and ON filters belong to this query; starts with the own object
	 * and grows when runtime info is inherited from merged queries.
	 */
	private Set<String> curFilterObjSet = new HashSet<>();
	private List<PropertyField> performJoinFieldList;
	private List<OrderByInfo> allOrderByList;
	private List<GroupByInfo> allGroupByList;
	/**
	 * HAVING filters keyed by full object name, read the same way as the WHERE map.
	 */
	private Map<String, QFilter> allHavingFilterMap;
	private DBRoute dbRoute;
	private String parentFK;
	private QContext allCtx;
	private QContext ctx;
	/**
	 * Filled during SQL generation with the root object, every joined object that is not an
	 * extension or language table, and every object referenced by selected columns; it decides
	 * which order-by, group-by and where filters this query owns.
	 */
	private Set<String> myFullObjNameSet = new HashSet<>();

	/**
	 * Current SQL and parameters; rebuilt by createQueryParameter whenever shouldRebuildSQL is set
	 * or an exists filter is present.
	 */
	private QueryParameter queryParameter = null;
	private int top;

	/**
	 * True when the caller's filter used a user range; isInnerJoin then reports an inner join.
	 */
	private boolean withUserOriginFilter = false; // 原QFilter中存在使用列表用户范围
													// 则自动强制为内联
	private boolean isForceInnerJoin = false;
	/**
	 * Every where and having filter written into SQL by this instance; copied into derived queries
	 * by inheriteQueryRuntimeInfo and exposed through usedFilterAndHaving.
	 */
	private Set<QFilter> usedFilterAndHavingSet = new HashSet<>();
	/**
	 * When set, query returns an empty dataset with the select columns and never touches the
	 * database.
	 */
	private boolean emptyQuery = false;
	/**
	 * When false, no ORDER BY is written and the order-by checks in the replacement logic are
	 * skipped; getPageDataSet turns it off and sorts in memory instead.
	 */
	private boolean orderByOnSQL = true;
	private Set<DBConfig> dbConfigSet;

	/**
	 * Set when select fields or filters change after SQL was built; createQueryParameter resets it
	 * to false in its finally blocks.
	 */
	private boolean shouldRebuildSQL = false;
	/**
	 * Result of the last SQL build: true when an OR filter spans objects routed to different
	 * databases, which changes how table names are resolved.
	 */
	private boolean isWithCrossDBObjectOrFilter = false;
	/**
	 * start and limit only affect the SQL when limit is positive, giving the form TOP limit,start;
	 * otherwise TOP uses top.
	 */
	private int start;
	private int limit;
	/**
	 * Read only by the merge helpers (optMerge, needRemoveMultilBaseDatePkId,
	 * returnMultiKTypeInnerField) to keep primary key columns that would otherwise be dropped.
	 */
	private boolean shouldSelectPk;
	private boolean hasDistinct;

	private boolean existsSubquery = false;
	private SingleQuery subQuey;
	/**
	 * Lower-cased physical table name to lower-cased entity path, filled as FROM and JOIN clauses
	 * are written.
	 */
	private Map<String, String> tableToEntity = new HashMap<>();
	private List<QueryTreeNode> subQueryNodes = new ArrayList<>();

	private QFilter existsQFilter;

	/**
	 * Delegates with initQueryParameter set to true, so the context is created in non-silent mode.
	 */
	private SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName, PropertyField[] selectFields,
						List<PropertyField> performJoinFieldList, Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
						List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList, Map<String, QFilter> allHavingFilterMap,
						int top, int start, int limit, QContext allCtx, boolean withUserOriginFilter, boolean orderByOnSQL) {
		this(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList,
				allHavingFilterMap, top, start, limit, allCtx, withUserOriginFilter,true,orderByOnSQL);
	}

	/**
	 * shouldSelectPk is assigned after the delegated constructor has already built the SQL, which
	 * is fine because SQL generation does not read it.
	 */
	SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName, PropertyField[] selectFields,
			List<PropertyField> performJoinFieldList, Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
			List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList, Map<String, QFilter> allHavingFilterMap, int top, int start, int limit,
				QContext allCtx, boolean withUserOriginFilter, boolean initQueryParameter,boolean orderByOnSQL, boolean shouldSelectPk) {
		this(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap, allFilterMap, allOrderByList,
				allGroupByList, allHavingFilterMap, top, start, limit,allCtx, withUserOriginFilter, initQueryParameter, orderByOnSQL);
		this.shouldSelectPk = shouldSelectPk;
	}
	SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName, PropertyField[] selectFields,
				List<PropertyField> performJoinFieldList, Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
				List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList, Map<String, QFilter> allHavingFilterMap, int top, int start,
				int limit,QContext allCtx, boolean withUserOriginFilter, boolean initQueryParameter,boolean orderByOnSQL) {
		// Fields are assigned before createQueryParameter runs at the end, because that method
		// reads them.
		this.parentFK = parentFK;
		this.entityType = entityType;
		this.fullObjName = fullObjName;
		this.selectFields = selectFields;
		this.performJoinFieldList = performJoinFieldList;
		this.allJoinFilterMap = allJoinFilterMap;
		this.allFilterMap = allFilterMap;
		this.allOrderByList = allOrderByList;
		this.allGroupByList = allGroupByList;
		this.allHavingFilterMap = allHavingFilterMap;
		this.withUserOriginFilter = withUserOriginFilter;
		this.orderByOnSQL = orderByOnSQL;

		this.top = top;
		this.start = start;
		this.limit = limit;
		curFilterObjSet.add(fullObjName);
		// A non-blank query route key or source bill route key in the hint makes ORMUtil compute
		// the route for this entity; otherwise the caller's route is passed to ReuseDBRoute.
		if (allCtx.getORMHint().getQueryRouteKey() != null && allCtx.getORMHint().getQueryRouteKey().trim().length() > 0
				|| allCtx.getORMHint().getSourceBillRouteKey() != null
						&& allCtx.getORMHint().getSourceBillRouteKey().trim().length() > 0) {
			this.dbRoute = ORMUtil.getRoute(allCtx.getORMHint(), entityType);
		} else {
			this.dbRoute = ReuseDBRoute.useDBRoute(entityType, dbRoute);
		}
		this.allCtx = allCtx;
		// The negated flag is passed to the new QContext, so instances built with
		// initQueryParameter false create their context in silent mode.
		boolean silenceHandleAllFilterAndOrderAndGroupBy = !initQueryParameter;
		MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
		// The per-query context shares the entity cache, hint, distinct policy and alias map of
		// the whole-query context, and records the joins this single query needs.
		ctx = new QContext(entityType, fullObjName, selectFields, allCtx.getEntityTypeCache(), allCtx.getORMHint(), allCtx.getDistinctable(),
				silenceHandleAllFilterAndOrderAndGroupBy, allCtx.getSimpleEntityAliasMap(), allCtx);

		// Runs before createQueryParameter, which asks TenantAccountCrossDBRuntime for
		// cross-database table names of this entity.
		TenantAccountCrossDBRuntime.parseEntityTables(entityType, allCtx.getEntityTypeCache());
		// SQL is built in the constructor, so an entity without a table makes construction throw
		// KDException.
		queryParameter = createQueryParameter();

	}
	/**
	 * Plain entry point: TOP is applied when finallySingleQuery is true, and inner helper fields
	 * are removed.
	 */
	public DataSet query(String algoKey, boolean finallySingleQuery) {
		return queryWithByPage(algoKey, finallySingleQuery, true);
	}
	/**
	 * Applies TOP and keeps inner helper fields.
	 */
	public DataSet queryWithTop(String algoKey) {
		return queryWithByPage(algoKey, true, false);
	}

	public DataSet queryWithTop(String algoKey, boolean removeInnerField) {
		return queryWithByPage(algoKey, true, removeInnerField);
	}

	/**
	 * finallySingleQuery is false, so no TOP is added to the SQL.
	 */
	public PeekingDataSet queryPeeking(String algoKey, int peekingSize) {
		return queryPeekingByPage(algoKey, false, peekingSize);
	}
	/**
	 * Hands this query to the cacheable lazy hash-join dataset, which decides by the cost
	 * threshold how to fetch rows; algoKey is not used here.
	 */
	public PeekingDataSet queryPeekingForLazyHashJoin(String algoKey, int roleOnCostThreshold){
		return CacheableLazyQueryHashJoinDataSet.queryPeekingForHashJoin(this,new QueryHashJoinDataSetContext(roleOnCostThreshold));
	}
	public PeekingDataSet queryPeekingWithTop(String algoKey, int peekingSize) {
		return queryPeekingByPage(algoKey, true, peekingSize);
	}

	/**
	 * Overwrites top, start and limit on this instance for good. With queryTop 50, limit becomes
	 * 50 and the SQL starts with SELECT TOP 50,0.
	 */
	public PeekingDataSet queryPeekingWithTopForLazyQuery(String algoKey, int peekingSize, int queryTop) {
		top = queryTop;
		start = 0;
		limit = queryTop;
		return queryPeekingWithTop(algoKey, peekingSize);
	}

	private Object query(String algoKey, boolean finallySingleQuery, int peekingSize, boolean removeInnerField) {

		// Order in this method matters: large-IN rewriting and auditing happen before the final
		// SQL is read, and field removal happens before the rebuild check.
		JoinDBTodo.test();
		// Callers pass -1 for a plain DataSet and a positive size for a PeekingDataSet.
		boolean peeking = peekingSize > 0;
		if (emptyQuery) {
			if (peeking) {
				return EmptyDataSet.createEmptyPeekingDataSet(algoKey, selectFields);
			}
			return EmptyDataSet.createEmptyDataSet(algoKey, selectFields);
		}
		// Temp tables created while rewriting large IN lists are registered in this context; its
		// table list is handed to closeTemptableContextTableList in the finally block.
		try (TemptableFacadeContext temptableContext = TemptableFacadeContexts.create("SingleQuery.query")) {
			// 有可能存在单表的大in优化，所以在生成sql前执行
			AutoRelease hugeInRelease = optInFilter();
			// Reads queryParameter.sql, so it must run after optInFilter has rebuilt the SQL.
			auditFilter();

			// Short-circuits a WHERE that can never match. The filter's own SQL must contain 1!=1
			// and every nest must be AND: for example a=? AND 1!=1 returns an empty result, while
			// a=? OR 1!=1 still runs.
			if (QueryConfig.isOneNotEqualsOneEnable()) {
				QFilter whereQFilter = queryParameter.genQueryParameterWhereQFilter;
				if (whereQFilter != null) {
					boolean flag = whereQFilter.toQParameter(ctx).getSql().contains("1!=1");
					List<QFilter.QFilterNest> nests = whereQFilter.getNests(true);
					for (QFilter.QFilterNest nest : nests) {
						if (!nest.isAnd()) {
							flag = false;
							break;
						}
					}
					if (flag) {
						log.info("查询语句不执行:\n" + queryParameter.getSql());
						return peeking ? EmptyDataSet.createEmptyPeekingDataSet(algoKey, selectFields) : EmptyDataSet.createEmptyDataSet(algoKey, selectFields);
					}
				}
			}
			//移除 实体内部的 innerfield 信息
			removeInnerField(finallySingleQuery,removeInnerField);

			// 是否包含exists查询
			if (containsExists(queryParameter.genQueryParameterWhereQFilter)) {
				shouldRebuildSQL = true;
			}
			if (shouldRebuildSQL) {
				queryParameter = createQueryParameter();
			}

			String sql = queryParameter.sql;
			// Adds TOP only for the final query when top is non-negative, keeping DISTINCT first.
			// With top 100, start 20 and limit 10, SELECT a FROM t becomes SELECT TOP 10,20 a FROM
			// t; with limit 0 it becomes SELECT TOP 100 a FROM t.
			if (finallySingleQuery && top >= 0) {
				if (sql.startsWith(SQL_KEY_SELECT_DISTINCT)) {
					if (limit > 0) {
						sql = "SELECT DISTINCT TOP " + limit + "," + start + ' ' + sql.substring(SQL_KEY_SELECT_DISTINCT.length());
					} else {
						sql = "SELECT DISTINCT TOP " + top + ' ' + sql.substring(SQL_KEY_SELECT_DISTINCT.length());
					}
				} else {
					if (limit > 0) {
						sql = "SELECT TOP " + limit + "," + start + ' ' + sql.substring(SQL_KEY_SELECT.length());
					} else {
						sql = "SELECT TOP " + top + ' ' + sql.substring(SQL_KEY_SELECT.length());
					}
				}
			}
			// The hint goes right after SELECT; the substring starts one character early to keep
			// the space. For example, SELECT TOP 5 a becomes SELECT followed by the hint and then
			// TOP 5 a.
			boolean withParallel=QueryConfig.isParallelAlwaysEnable();
			if(withParallel){
				sql=SQL_KEY_SELECT+QueryConfig.getParallelHint()+sql.substring(SQL_KEY_SELECT.length()-1);
			}
			
			String fullSQL = "/*ORM*/ " + sql;
			Object ret = null;
			try {
				if (peeking) {
					PeekingDataSet pds;
					// With the queryAlone hint the call goes through DB.queryAlone; otherwise it
					// runs directly with the same arguments.
					if (ctx.getORMHint().isQueryAlone()) {
						pds = DB.queryAlone(
								() -> DBExt.queryPeekingDataSet(algoKey, dbRoute, fullSQL, queryParameter.params, peekingSize, createQueryMeta()));
					} else {
						pds = DBExt.queryPeekingDataSet(algoKey, dbRoute, fullSQL, queryParameter.params, peekingSize, createQueryMeta());
					}
					// The large-IN release handle is passed along so that, if privacy wrapping
					// happens, it is closed when the wrapper closes.
					ret = handPrivacyData(pds, hugeInRelease, dbRoute, ctx.getORMHint().getCacheSize());
				} else {
					DataSet ds;
					if (ctx.getORMHint().isQueryAlone()) {
						ds = DB.queryAlone(() -> DBExt.queryDataSet(algoKey, dbRoute, fullSQL, queryParameter.params, createQueryMeta()));
					} else {
						ds = DBExt.queryDataSet(algoKey, dbRoute, fullSQL, queryParameter.params, createQueryMeta());
					}
					ret = handPrivacyData(ds, hugeInRelease, dbRoute, ctx.getORMHint().getCacheSize());
				}
			} finally {
				// Runs even when the query throws; ret is then still null, so no close listener
				// can be bound to it.
				if (hugeInRelease != null) {
					hugeInRelease.onQueried();
				}
				closeTemptableContextTableList(temptableContext.getTableList(), ret);
			}
			return ret;
		}
	}

	/**
	 * Closes every temp table in the list.
	 */
	private void closeTemptableImmediate(List<TemptableFacade> tables) {
		for (TemptableFacade table : tables) {
			table.close();
		}
	}

	/**
	 * A PeekingDataSet is checked before the generic DataSet so the listener goes on the peeking
	 * wrapper; for a null result neither branch runs.
	 */
	private void bindTemptableCloseListener(List<TemptableFacade> temptableList, Object ret) {
		if (ret instanceof PeekingDataSet) {
			((PeekingDataSet) ret).addListener(new DataSet.Listener() {
				@Override
				public void afterClosed() {
					closeTemptableImmediate(temptableList);
				}
			});
		} else if (ret instanceof DataSet) {
			((DataSet) ret).addListener(new DataSet.Listener() {
				@Override
				public void afterClosed() {
					closeTemptableImmediate(temptableList);
				}
			});
		}
	}

	/**
	 * The list is copied because the facade context is closed when query's try-with-resources
	 * ends. Inside a transaction the tables are released at once; outside one they live until the
	 * returned dataset is closed.
	 */
	private void closeTemptableContextTableList(List<TemptableFacade> temptableList, Object ret) {
		List<TemptableFacade> tableList = new ArrayList<>(temptableList);
		if (TX.inTX()) {
			ORMUtil.__releaseTemptable(tableList);
		} else {
			bindTemptableCloseListener(tableList, ret);
		}
	}

	/**
	 * Returns the original dataset when privacy is disabled, when no selected column is a privacy
	 * field, or when any exception occurs (which is logged). Only when it wraps does it attach the
	 * release handle, closing it before the wrapper closes.
	 */
	private PeekingDataSet handPrivacyData(PeekingDataSet pds, AutoRelease autoRelease, DBRoute dbRoute, Integer cacheSize) {
		try {
			if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
				return pds;
			}
			String pkAlias = PrivacyDataQuery.getPkAlias(selectFields, entityType);
			Map<String, PrivacyFieldInfo> privacyFields = PrivacyDataQuery.getPrivacyFields(pds.getRowMeta(), selectFields, allCtx.getMainEntityItem().getFullObjectName(), pkAlias, allCtx);
			if (privacyFields == null || privacyFields.isEmpty()) {
				return pds;
			}
			PrivacyPeekingDataSet ppds = new PrivacyPeekingDataSet(pds, pkAlias, dbRoute, entityType.getAlias(), privacyFields, cacheSize);
			if (autoRelease != null) {
				ppds.addListener(new DataSet.Listener() {
					@Override
					public void beforeClosed() {
						autoRelease.close();
					}
				});
			}
			return ppds;
		}catch (Exception e) {
			log.error("handle privacy field error", e);
			return pds;
		}
	}
	/**
	 * Same steps as the peeking variant, for a plain DataSet wrapped in PrivacyDataSet.
	 */
	private DataSet handPrivacyData(DataSet ds, AutoRelease autoRelease, DBRoute dbRoute, Integer cacheSize) {
		try {
			if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
				return ds;
			}
			String pkAlias = PrivacyDataQuery.getPkAlias(selectFields, entityType);
			Map<String, PrivacyFieldInfo> privacyFields = PrivacyDataQuery.getPrivacyFields(ds.getRowMeta(), selectFields, allCtx.getMainEntityItem().getFullObjectName(), pkAlias, allCtx);
			if (privacyFields == null || privacyFields.isEmpty()) {
				return ds;
			}
			PrivacyDataSet ppds = new PrivacyDataSet(ds, pkAlias, dbRoute, entityType.getAlias(), privacyFields, cacheSize);
			if (autoRelease != null) {
				ppds.addListener(new DataSet.Listener() {
					@Override
					public void beforeClosed() {
						autoRelease.close();
					}
				});
			}
			return ppds;
		}catch (Exception e) {
			log.error("handle privacy field error", e);
		}
		return ds;
	}
	/**
	 * Works only when large-IN optimisation is on and its type is not split_in. It rewrites
	 * qualifying IN filters of this query's objects and their entry children into table variables
	 * or temp tables, then rebuilds the SQL when any release handle was produced.
	 */
	public AutoRelease optInFilter() {
		if (HugeInConfig.isEnableOpt() && HugeInConfig.getOptType() != HugeInConfig.OptType.split_in) {
			try {
				List<AutoRelease> all = new ArrayList<>();
				Set<String> objNameSet = new HashSet<>();

				// Starts from the filter objects, then adds each join whose alias extends one of
				// them with a dot and whose entity is an entry type. For example, with bill in the
				// set, bill.entry is added if it is an entry, bill.customer is not.
				objNameSet.addAll(getCurFilterObjSet());
				// Sorting in place first puts parent joins ahead of nested ones, so a nested entry
				// can match a parent entry added earlier in the same loop.
				sortJoinTable(ctx.getJoinTableList());
				List<JoinTableInfo> joinTableList = ctx.getJoinTableList();
				for (JoinTableInfo jti : joinTableList) {
					String joinObjectFullName = jti.getTableAlias();

					boolean shouldAdd = false;
					for (String name : objNameSet) {
						if (joinObjectFullName.startsWith(name + ".")) {
							if (ORMConfiguration.isEntryEntityType(jti.getEntityItem().entityType)) {
								shouldAdd = true;
								break;
							}
						}
					}
					if (shouldAdd) {
						objNameSet.add(joinObjectFullName);
					}
				}

				for (String objName : objNameSet) {
					QFilter whereFilter = allFilterMap.get(objName);
					if (whereFilter != null) {
						optInFilter(whereFilter, all);
					}

					QFilter havingFilter = allHavingFilterMap.get(objName);
					if (havingFilter != null) {
						optInFilter(havingFilter, all);
					}
				}

				// Table-variable rewrites add no handle, so this may return null while
				// shouldRebuildSQL is still true; query then rebuilds the SQL itself.
				if (all.isEmpty()) {
					return null;
				} else if (all.size() == 1) {
					queryParameter = createQueryParameter();
					return all.get(0);
				} else {
					queryParameter = createQueryParameter();
					// Combines several handles so that close and onQueried reach each one in
					// order.
					return new AutoRelease() {
						public void close() {
							for (AutoRelease ar : all) {
								ar.close();
							}
						}

						public void onQueried() {
							for (AutoRelease ar : all) {
								ar.onQueried();
							}
						}
					};
				}
			} catch (Exception e) {
				// Turns checked exceptions into runtime exceptions so the signature stays
				// unchecked.
				throw ExceptionUtil.asRuntimeException(e);
			}
		} else {
			return null;
		}
	}

	/**
	 * For each IN filter that HugeInUtil selects, it tries three rewrites in order: a table
	 * variable when the database allows it, then a temp table joined in, then a temp table
	 * subquery. Each rewrite marks the SQL for rebuilding.
	 */
	private void optInFilter(QFilter filterLinks, List<AutoRelease> all) {
		List<QFilter> inFilters = HugeInUtil.findOptInFilter(filterLinks, dbRoute, allCtx);
		DBType dbType = DB.getDBType(dbRoute);
		for (QFilter filter : inFilters) {
			if (TableVariableUtil.allowUseTableVariable(dbType)) {
				HugeInUtil.optWithVariableTable(filter, dbType);
				shouldRebuildSQL = true;
			} else {
				try {
					// The temp join rewrite needs parsed property fields, so the filter is parsed
					// against this context first if it has none.
					if (filter.__getParsedPropertyFields().isEmpty()) {
						filter.toQParameter(ctx);
					}

					Pair<AutoRelease, QFilter> pair = HugeInUtil.optWithTemplateTableAsJoin(filter, filterLinks, dbRoute, ctx.getEntityTypeCache(), dbType, fullObjName, ctx);
					if (pair != null) {
						QFilter newFilter = pair.getValue();
						newFilter.toQParameter(ctx);
						// The new join filter is stored under its join entity path and ANDed with
						// any filter already there, so earlier ON conditions are kept.
						QFilter oldJoinFilter = allJoinFilterMap.get(newFilter.getJoinEntityPath());
						if (oldJoinFilter == null) {
							allJoinFilterMap.put(newFilter.getJoinEntityPath(), newFilter);
						} else {
							allJoinFilterMap.put(newFilter.getJoinEntityPath(), newFilter.and(oldJoinFilter));
						}
						all.add(pair.getKey());
						shouldRebuildSQL = true;
						// Turns off the main/extension join optimisation on the shared hint, so
						// every later createQueryParameter takes the language-replacement path.
						allCtx.getORMHint().setOptMainExtJoin(false);
					} else {
						// 无法作为join时转为模板表子查询
						AutoRelease releaseTable = HugeInUtil.optWithTemplateTableAsSubQuery(filter, dbRoute, ctx);
						if (releaseTable != null) {
							all.add(releaseTable);
							shouldRebuildSQL = true;
						}
					}
				}
				catch (RuntimeException e) {
					// A read-only database exception is logged and the filter stays a plain IN
					// list; any other runtime exception is rethrown.
					if (PKTempTableUtil.isReadOnlyException(e)) {
						log.error(e);
					} else {
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Uses the current queryParameter as is; unlike getQueryParameter it does not rebuild first.
	 */
	public SqlRequest getQuerySql() {
		return new SqlRequest(queryParameter.sql, queryParameter.params, dbRoute, parentFK);
	}

	/**
	 * Builds row metadata in the same order as selectFields, which is also the order
	 * ctx.getSelects writes the SELECT list. With the convert-field hint each column gets a typed
	 * field and, for privacy or encrypted properties, a decrypting transform; without it every
	 * column is untyped and nullable.
	 */
	public QueryMeta createQueryMeta() {
		boolean isConvertField = ctx.getORMHint().isConvertField();

		QueryMeta qm = new QueryMeta();
		Field[] fs = new Field[selectFields.length];
		int i = 0;
		for (PropertyField f : selectFields) {
			IDataEntityProperty dp = f.getPeropertyType();
			String name = f.getAlias();
			if (isConvertField) {
				// A complex (reference) property is typed by its referenced type's primary key,
				// since the column holds that key.
				if (dp instanceof IComplexProperty) {
					dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
				}
				DataType dt = getDataType(f, dp);
				// Columns without a property, such as expressions, are marked not nullable.
				boolean nullable = dp != null && dp.isEnableNull();
				Field fieldItem = new Field(name, dt, nullable);
				fs[i++] = fieldItem;

				if (dp instanceof ISimpleProperty) {
					if (((ISimpleProperty) dp).getPrivacyType() != 0) {
						if (dp.getParent() != null) {
							// A privacy property uses the sibling property named with _pr
							// appended, and the converter is attached only if that sibling is an
							// IPrivacyProperty; otherwise an encrypted property gets the plain
							// decrypter.
							String privacyName = dp.getName() + "_pr";
							IDataEntityProperty privacyProp = dp.getParent().getProperties().get(privacyName);
							if (privacyProp instanceof IPrivacyProperty) {
								qm.setTransFunction(fieldItem, FieldDecrypt.getPrivacyConverter((IPrivacyProperty) privacyProp));
							}
						}
					} else if (((ISimpleProperty) dp).isEncrypt()) {
						qm.setTransFunction(fieldItem, FieldDecrypt.get((ISimpleProperty) dp));
					}
				}
			} else {
				Field fieldItem = new Field(name, DateType.UnknownType, true);
				fs[i++] = fieldItem;
			}
		}
		qm.setRowMeta(new RowMeta(fs));
		return qm;
	}

	/**
	 * Chooses the type in three cases: a field named NULL (any case) is NullType, a property maps
	 * through DataSetDataType, and an expression takes its literal's type, falling back to
	 * UnknownType.
	 */
	private DataType getDataType(PropertyField field, IDataEntityProperty dp) {
		DataType dt = null;
		String fieldName = field.getName();
		if ("NULL".equalsIgnoreCase(fieldName)) {
			dt = DateType.NullType;
		} else if (dp != null) {
			dt = DataSetDataType.getDataType(dp.getPropertyType());
		} else {
			Literal literal = field.getPropertySegExpress().getLiteral();
			if (literal != null) {
				dt = literal.getDataType();
			}
			if (dt == null) {
				dt = DateType.UnknownType;
			}
		}
		return dt;
	}

	/**
	 * Flattens the where and having filters with all their nests into one list and runs the two
	 * audits on each. It returns after the first express-property audit that reports true, or
	 * after the first primary key range comparison found.
	 */
	private void auditFilter() {
		List<QFilter> allFilter = new LinkedList<>();
		QFilter whereFilter = getWhereFilter();
		if (whereFilter != null) {
			allFilter.add(whereFilter);
			for (QFilterNest nest : whereFilter.getNests(true)) {
				allFilter.add(nest.getFilter());
			}
		}
		QFilter havingFilter = getHavingFilter();
		if (havingFilter != null) {
			allFilter.add(havingFilter);
			for (QFilterNest nest : havingFilter.getNests(true)) {
				allFilter.add(nest.getFilter());
			}
		}
		if (allFilter.isEmpty()) {
			return;
		}
		// The primary key name is lower-cased once; the comparisons below ignore case anyway.
		String pk = entityType.getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
		for (QFilter filter : allFilter) {
			if (ForbidExpressPropertyFilter.isEnable()) {
				PropertyField pf = filter.__getParsedProperty(ctx);
				// Checks the left side first, then, for column-to-column filters, the right side;
				// a right side that does not parse counts as an expression.
				if (pf.isExpress()) { // left
					if (ForbidExpressPropertyFilter.audit(queryParameter.sql)) {
						return;
					}
				}
				if (filter.isExpressValue()) { // value
					pf = filter.__getParsedExpressValue(ctx);
					if (pf == null || pf.isExpress()) {
						if (ForbidExpressPropertyFilter.audit(queryParameter.sql)) {
							return;
						}
					}
				}
			}
			if (ForbidPKRangeFilter.isEnable()) {
				// Matches the primary key either as the filtered property or as the compared
				// column name. For example, with key id, id >= ? triggers the range audit, while
				// id = ? does not.
				if ((!filter.isExpressValue() && pk.equalsIgnoreCase(filter.getProperty())) ||
						(filter.isExpressValue() && pk.equalsIgnoreCase(String.valueOf(filter.getValue())))) {
					String cp = filter.getCP();
					if ("<".equals(cp) || ">".equals(cp) || ">=".equals(cp) || "<=".equals(cp)) {
						ForbidPKRangeFilter.audit(queryParameter.sql);
						return;
					}
				}
			}
		}
	}

	/**
	 * Reflects the last SQL build; it is recomputed on every rebuild.
	 */
	public boolean withCrossDBObjectOrFilter() {
		return isWithCrossDBObjectOrFilter;
	}

	private boolean hasCrossDBObjectOrFilter(QFilter whereFilter, QFilter havingFilter) {
		return hasCrossDBObjectOrFilter(whereFilter) || hasCrossDBObjectOrFilter(havingFilter);
	}

	/**
	 * Only recombined pieces with nests are checked, since a single condition cannot span objects.
	 * For each such piece it collects the route key of every referenced object and of each
	 * ancestor path; when the keys are not all in one database it returns true, or throws if
	 * cross-database is disabled and orm.crossdb.check is true.
	 */
	private boolean hasCrossDBObjectOrFilter(QFilter filterChain) {
		if (filterChain != null) {
			Set<String> objectNames = new HashSet<>(4);
			Set<String> routeKeys = new HashSet<>(4);

			for (QFilter filter : filterChain.recombine()) {
				List<QFilter.QFilterNest> nests = filter.getNests(true);
				if (!nests.isEmpty()) {
					objectNames.clear();

					for (PropertyField pf : filter.__getParsedPropertyFields()) {
						objectNames.add(pf.getFullObjectName());
					}
					for (QFilter.QFilterNest nest : nests) {
						for (PropertyField pf : nest.getFilter().__getParsedPropertyFields()) {
							objectNames.add(pf.getFullObjectName());
						}
					}

					routeKeys.clear();

					for (String fullName : objectNames) {
						// Walks up the path by trimming after the last dot: bill.entry.material
						// yields route keys for bill.entry.material, bill.entry and bill.
						while (true) {
							String routeKey = ORMUtil.getRouteKey(ctx.getORMHint(), ctx.getEntityItem(fullName).entityType);
							routeKeys.add(routeKey);

							int i = fullName.lastIndexOf('.');
							if (i == -1) {
								break;
							} else {
								fullName = fullName.substring(0, i);
							}
						}
					}

					if (!TenantAccountCrossDBRuntime.useSameDB(routeKeys)) {
						if (!TenantAccountCrossDBRuntime.isCrossDBEnable() && Boolean.parseBoolean(System.getProperty("orm.crossdb.check", "false"))) {
							throw new RuntimeException("Found cross object or filter (crossdb disabled): " + filter);
						}
						return true;
					}
				}
			}
		}

		return false;
	}

	public void setEmptyQuery(boolean emptyQuery) {
		this.emptyQuery = emptyQuery;
	}

	public QContext getAllCtx() {
		return allCtx;
	}

	public QContext getCtx() {
		return ctx;
	}

	/**
	 * Keeps only order-bys on objects in myFullObjNameSet, so the result depends on the objects
	 * seen by the last SQL build.
	 */
	public List<OrderByInfo> getOrderInfoList() {
		List<OrderByInfo> ret = new ArrayList<>();
		for (OrderByInfo orderBy : allOrderByList) {
			if (myFullObjNameSet.contains(orderBy.getFullObjectName())) {
				ret.add(orderBy);
			}
		}
		return ret;
	}

	/**
	 * Same ownership rule as getOrderInfoList, applied to group-bys.
	 */
	public List<GroupByInfo> getGroupByInfoList() {
		List<GroupByInfo> ret = new ArrayList<>();
		for (GroupByInfo groupBy : allGroupByList) {
			if (myFullObjNameSet.contains(groupBy.getFullObjectName())) {
				ret.add(groupBy);
			}
		}
		return ret;
	}

	public boolean isInnerJoin() {
		return isForceInnerJoin || withUserOriginFilter;
	}

	public void forceInnerJoin() {
		isForceInnerJoin = true;
	}

	/**
	 * Passing true also forces an inner join; passing false does not clear an earlier forced inner
	 * join.
	 */
	void setWithUserOriginFilter(boolean withUserOriginFilter) {
		this.withUserOriginFilter = withUserOriginFilter;
		if (withUserOriginFilter) {
			forceInnerJoin();
		}
	}

	public boolean withWhereFilter() {
		for (String objName : myFullObjNameSet) {
			QFilter objFilter = allFilterMap.get(objName);
			if (objFilter != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ANDs copies of the where filters of every owned object; copying keeps and() from changing
	 * the shared map entries. Null when none of the objects has a filter.
	 */
	public QFilter getWhereFilter() {
		QFilter ret = null;
		for (String objName : myFullObjNameSet) {
			QFilter objFilter = allFilterMap.get(objName);
			if (objFilter == null) {
				continue;
			}

			objFilter = objFilter.copy();
			if (ret == null) {
				ret = objFilter;
				continue;
			}

			ret = ret.and(objFilter);
		}
		return ret;
	}

	/**
	 * Uses curFilterObjSet rather than myFullObjNameSet, so only having filters of the filter
	 * objects are combined.
	 */
	public QFilter getHavingFilter() {
		QFilter ret = null;
		for (String objName : curFilterObjSet) {
			QFilter objFilter = allHavingFilterMap.get(objName);
			if (objFilter == null) {
				continue;
			}

			objFilter = objFilter.copy();
			if (ret == null) {
				ret = objFilter;
				continue;
			}

			ret = ret.and(objFilter);
		}
		return ret;
	}

	/**
	 * Combines the ON filters of the filter objects in the same copy-then-AND way; the replacement
	 * checks use it to detect join SQL filters.
	 */
	public QFilter getJoinOnFilter() {
		QFilter ret = null;
		for (String objName : curFilterObjSet) {
			QFilter objFilter = allJoinFilterMap.get(objName);
			if (objFilter == null) {
				continue;
			}

			objFilter = objFilter.copy();
			if (ret == null) {
				ret = objFilter;
				continue;
			}

			ret = ret.and(objFilter);
		}
		return ret;
	}

	int getQueryObjectCount() {
		return myFullObjNameSet.size();
	}

	public Set<String> getCurFilterObjSet() {
		return curFilterObjSet;
	}

	public List<OrderByInfo> getAllOrderByList() {
		return allOrderByList;
	}

	public Map<String, QFilter> getAllWhereFilterMap() {
		return allFilterMap;
	}

	public void setOrderByOnSQL(boolean orderByOnSQL) {
		this.orderByOnSQL = orderByOnSQL;
	}

	public boolean isOrderByOnSQL() {
		return orderByOnSQL;
	}


	/**
	 * Rebuilds on demand, as query does, before returning the parameter.
	 */
	public QueryParameter getQueryParameter() {
		if (containsExists(queryParameter.genQueryParameterWhereQFilter)) {
			shouldRebuildSQL = true;
		}

		if (shouldRebuildSQL) {
			queryParameter = createQueryParameter();
		}

		return queryParameter;
	}


	/**
	 * 生成sql与参数，并剔除大in优化移除的参数
	 */
	private QueryParameter createQueryParameter() {
		// Registers extra join fields first so the context creates their joins before its join
		// list is read below.
		if (performJoinFieldList != null) {
			for (PropertyField field : performJoinFieldList) {
				ctx.putPerformJoinField(field);
			}
		}
		// The root filters are copied because and() below would otherwise change the shared map
		// entries.
		QFilter whereFilter = allFilterMap.get(fullObjName);
		if (whereFilter != null) {
			whereFilter = whereFilter.copy();
		}
		QFilter havingFilter = allHavingFilterMap.get(fullObjName);
		if (havingFilter != null) {
			havingFilter = havingFilter.copy();
		}

		myFullObjNameSet.add(fullObjName);
		// Extension and language joins are skipped: their filters are not gathered and their
		// objects are not added to myFullObjNameSet.
		for (JoinTableInfo join : ctx.getJoinTableList()) {
			JoinTableTypeEnum type = join.getJoinTableType();
			if (type == JoinTableTypeEnum.extend || type == JoinTableTypeEnum.multi_lang) {
				continue;
			}
			String joinFullObjName = join.getEntityItem().getFullObjectName();

			QFilter joinWhereFilter = allFilterMap.get(joinFullObjName);
			if (joinWhereFilter != null) {
				joinWhereFilter = joinWhereFilter.copy();
			}
			if (whereFilter == null) {
				whereFilter = joinWhereFilter;
			} else if (joinWhereFilter != null) {
				whereFilter = whereFilter.and(joinWhereFilter);
			}

			QFilter joinHavingFilter = allHavingFilterMap.get(joinFullObjName);
			if (joinHavingFilter != null) {
				joinHavingFilter = joinHavingFilter.copy();
			}
			if (havingFilter == null) {
				havingFilter = joinHavingFilter;
			} else if (joinHavingFilter != null) {
				havingFilter = havingFilter.and(joinHavingFilter);
			}

			myFullObjNameSet.add(joinFullObjName);
		}

		// Two paths: with main/extension optimisation on, extension and language tables may
		// replace their main tables; otherwise only language tables may. In both, the replacement
		// alias map lives only while the SQL is generated, and the rebuild flag is cleared even
		// when generation throws.
		if (ORMUtil.isMainExtOptOpen(allCtx.getORMHint().isOptMainExtJoin())) {
			try (ExtendReplaceMain extendReplaceMain = tryReplaceMainByExtend(whereFilter, havingFilter)) {
				Map<JoinTableInfo, List<JoinTableInfo>> joinTableInfoJoinTableInfoMap = extendReplaceMain.replaceMainJoinTableInfoMap();
				// Rewires the join targets of the extension tables before the SQL is written, and
				// returns the extension-to-main map that doCreateQueryParameter uses to skip main
				// tables.
				Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap = replaceJoinFieldForExtend(extendReplaceMain.withOutReplaceJoinTableInfo(), joinTableInfoJoinTableInfoMap);
				return doCreateQueryParameter(whereFilter, havingFilter, replaceMainJoinTableInfoMap, extendReplaceMain.replaceFromJoinTableInfo(), true);
			} finally {
				shouldRebuildSQL = false;
				ctx.setReplaceEntityAliasMap(null);
			}
		}

		try (LangReplaceMain replace = tryReplaceMainByLang(whereFilter, havingFilter)) {
			return doCreateQueryParameter(whereFilter, havingFilter, replace.replaceMainJoinTableInfoMap(), replace.replaceFromJoinTableInfo(), false);
		} finally {
			shouldRebuildSQL = false;
			ctx.setReplaceEntityAliasMap(null);
		}
	}

	/**
	 * True when the filter itself or any of its nests is a join SQL filter; either replacement
	 * search then gives up, because such SQL refers to the original aliases.
	 */
	private boolean hasJoinSQLFilter(QFilter f) {
		if (f != null) {
			if (f.isJoinSQLFilter()) {
				return true;
			} else {
				for (QFilter.QFilterNest nest : f.getNests(true)) {
					if (nest.getFilter().isJoinSQLFilter()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Looks for main tables whose only needed columns are its primary key and multi-language
	 * columns, so the language table can take the main table's place. It returns a handle that
	 * maps each language join to the main join it replaces, or gives the language join that takes
	 * over the FROM table, and installs an alias map in the context until close.
	 */
	private LangReplaceMain tryReplaceMainByLang(QFilter whereFilter, QFilter havingFilter) {
		if (ENABLE_OPTIMIZE_LANG_MAINTABLE) {
			if (hasJoinSQLFilter(whereFilter) || hasJoinSQLFilter(getJoinOnFilter()) || hasJoinSQLFilter(havingFilter)) {
				return empty_LangReplaceMain;
			}
			// Objects in the translated-language set are never replaced.
			if (allCtx.getgLanTransLanFullObjectNameSet().contains(fullObjName)) {
				return empty_LangReplaceMain;
			}

			// Parsing the filters, order-bys and group-bys first registers every join they need,
			// so the join list inspected below is complete.
			tryReplaceMainByLang_prePerformJoin(whereFilter, havingFilter);

			Map<SingleQueryTableInfo, SingleQueryTableInfo> mainLangTableInfoMap = new HashMap<>();

			Map<String, SingleQueryTableInfo> allTableInfoMap = new HashMap<>(4);
			allTableInfoMap.put(fullObjName, SingleQueryTableInfo.createSingleQueryTableInfoByFromTable(entityType, fullObjName));
			for (JoinTableInfo join : ctx.getJoinTableList()) {
				allTableInfoMap.put(join.getTableAlias(), SingleQueryTableInfo.createSingleQueryTableInfoByJoinTable(join));
			}

			// Each language join is paired with the join whose alias equals its join target; if no
			// join matches, its main is the FROM table. Language tables in the translated-language
			// set are left out.
			for (JoinTableInfo langJoin : ctx.getJoinTableList()) {
				if (langJoin.getJoinTableType() == JoinTableTypeEnum.multi_lang) {
					boolean findMain = false;
					String mainAlias = langJoin.getJoinTableAlias();
					for (JoinTableInfo mainJoin : ctx.getJoinTableList()) {
						if (mainJoin.getTableAlias().equals(mainAlias)) {
							SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(mainJoin.getTableAlias());
							SingleQueryTableInfo langTableInfo = allTableInfoMap.get(langJoin.getTableAlias());
							if (!allCtx.getgLanTransLanFullObjectNameSet().contains(langTableInfo.getFullObjectName())) {
								mainLangTableInfoMap.put(mainTableInfo, langTableInfo);
							}
							findMain = true;
							break;
						}
					}
					if (!findMain) {
						SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(fullObjName);
						SingleQueryTableInfo langTableInfo = allTableInfoMap.get(langJoin.getTableAlias());
						if (!allCtx.getgLanTransLanFullObjectNameSet().contains(langTableInfo.getFullObjectName())) {
							mainLangTableInfoMap.put(mainTableInfo, langTableInfo);
						}
					}
				}
			}

			Map<SingleQueryTableInfo, SingleQueryTableInfo> replaceMap = new HashMap<>();
			if (!mainLangTableInfoMap.isEmpty()) {
				Map<String, String> replaceAliasMap = new HashMap<>();

				for (Map.Entry<SingleQueryTableInfo, SingleQueryTableInfo> entry : mainLangTableInfoMap.entrySet()) {
					SingleQueryTableInfo mainJoin = entry.getKey();
					SingleQueryTableInfo langJoin = entry.getValue();
					boolean canIgnoreJoin = true;
					// A joined main table qualifies only if its join field equals its primary key
					// alias.
					if (!mainJoin.isFromTable() && !mainJoin.joinTable.getField().equalsIgnoreCase(mainJoin.entityType.getPrimaryKey().getAlias())) {
						canIgnoreJoin = false;
					}
					if (!mainJoin.isFromTable()) {
						// An INNER join on the main or language side keeps the main table in
						// place.
						canIgnoreJoin &= mainJoin.joinTable.getJoin() != JoinHint.INNER;
					}
					if (!langJoin.isFromTable()) {
						canIgnoreJoin &= langJoin.joinTable.getJoin() != JoinHint.INNER;
					}

					// The checks run in order of cost and stop at the first failure: select
					// fields, where, having, the language join's own ON filter, order-by, then
					// group-by.
					canIgnoreJoin &= canReplaceByLang_selectFields(mainJoin);
					if (canIgnoreJoin) {
						String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();
						canIgnoreJoin &= canReplaceByLang_QFilter(mainJoin, langJoin, pk, whereFilter);
						if (canIgnoreJoin) {
							canIgnoreJoin &= canReplaceByLang_QFilter(mainJoin, langJoin, pk, havingFilter);
						}
						if (canIgnoreJoin && langJoin.joinTable.getJoinFilters() != null) {
							canIgnoreJoin &= canReplaceByLang_QFilter(mainJoin, langJoin, pk, langJoin.joinTable.getJoinFilters());
						}
						if (canIgnoreJoin) {
							canIgnoreJoin &= canReplaceByLang_orderBy(mainJoin, langJoin, pk);
						}
						if (canIgnoreJoin) {
							canIgnoreJoin &= canReplaceByLang_groupBy(mainJoin, langJoin, pk);
						}
					}
					if (canIgnoreJoin) {
						//main表的其他join若连接字段不是main表主键,该次的替换不执行.
						for (SingleQueryTableInfo join : allTableInfoMap.values()) {
							if (!join.isFromTable() && join != mainJoin && join != langJoin) {
								if (join.joinTable.getJoinTableAlias().equalsIgnoreCase(mainJoin.getTableAlias())) {
									String pkField = mainJoin.entityType.getPrimaryKey().getAlias();
									if (!join.joinTable.getJoinField().equalsIgnoreCase(pkField)) {
										canIgnoreJoin = false;
										break;
									}
								}
							}
						}
					}
					if (canIgnoreJoin) {
						replaceAliasMap.put(mainJoin.getTableAlias(), langJoin.getTableAlias());//替换别名
						replaceMap.put(langJoin, mainJoin);//此处格式为<lang,main>
					}
				}
				Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap = new HashMap<>();
				JoinTableInfo replaceFromJoinTableInfo = null;

				// At most one entry has the FROM table as its main, because the pairing map holds
				// one language table per main key.
				for (Map.Entry<SingleQueryTableInfo, SingleQueryTableInfo> entry : replaceMap.entrySet()) {
					SingleQueryTableInfo main = entry.getValue();
					if (main.isFromTable()) {
						replaceFromJoinTableInfo = entry.getKey().joinTable;
					} else {
						replaceMainJoinTableInfoMap.put(entry.getKey().joinTable, main.joinTable);
					}
				}
				ctx.setReplaceEntityAliasMap(replaceAliasMap);
				JoinTableInfo aReplaceFromJoinTableInfo = replaceFromJoinTableInfo;
				// The handle's close clears the context alias map; createQueryParameter's finally
				// clears it again.
				return new LangReplaceMain() {
					@Override
					public void close() {
						ctx.setReplaceEntityAliasMap(null);
					}

					@Override
					public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
						return replaceMainJoinTableInfoMap;
					}

					@Override
					public JoinTableInfo replaceFromJoinTableInfo() {
						return aReplaceFromJoinTableInfo;
					}
				};
			} else {
				return empty_LangReplaceMain;
			}
		} else {
			return empty_LangReplaceMain;
		}
	}

	/**
	 * Each selected field, and each component of an expression field that has no entity alias,
	 * must pass ignore for the main table to be dropped.
	 */
	private boolean canReplaceByLang_selectFields(SingleQueryTableInfo mainJoin) {
		String joinFullObjectAliasName = mainJoin.getTableAlias();
		for (PropertyField pf : selectFields) {
			String fullObjectAliasName = pf.getEntityAlias();
			if (StringUtils.isEmpty(fullObjectAliasName)) {
				Collection<PropertyField> propertyFields = pf.getPropertySegExpress().getPropertyFields();
				if (propertyFields != null && propertyFields.size() > 0) {
					for (PropertyField mulField : propertyFields) {
						String entityAlias = mulField.getEntityAlias();
						if (!ignore(joinFullObjectAliasName, entityAlias, mulField)) {
							return false;
						}
					}
				}
			}
			if (!ignore(joinFullObjectAliasName, fullObjectAliasName, pf)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A field on the main alias must be the plain primary key, not an expression; a multi-language
	 * field must allow ignoring its main table. For example, selecting bill.id passes, while
	 * bill.billno on the main alias fails.
	 */
	private boolean ignore(String joinFullObjectAliasName, String entityAlias, PropertyField field) {
		if (joinFullObjectAliasName.equals(entityAlias)) {
			boolean isPKField = field.getEntityType().getPrimaryKey().getName().equalsIgnoreCase(field.getName());
			if (field.isExpress() || !isPKField) {
				return false;
			}
		}
		if (field.isMultiLangProperty()) {
			if (!field.canIgnoreJoinMainTable()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only checked when ORDER BY goes into SQL. Any expression order-by fails at once. On the main
	 * object, the primary key is allowed and any other property must be a multi-language property
	 * type.
	 */
	private boolean canReplaceByLang_orderBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk) {
		if (orderByOnSQL) {
			for (OrderByInfo ob : getOrderInfoList()) {
				String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
				PropertySegExpress pe = ob.getPropertySegExpress();
				if (pe == null || pe.isExpress()) {
					return false;
				}
				if (!ob.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
					continue;
				}
				PropertyField pf = pe.getPropertyField();
				if (pf.getName().equals(pk)) {
					continue;
				}
				if (pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) {
					return false;
				}
				IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
				if (pType == null || !ORMConfiguration.isMultiLangPropertyType(pType)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * The same rules as for order-by, applied to group-by whether or not ORDER BY goes into SQL.
	 */
	private boolean canReplaceByLang_groupBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk) {
		for (GroupByInfo gb : getGroupByInfoList()) {
			String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
			PropertySegExpress pe = gb.getPropertySegExpress();
			if (pe == null || pe.isExpress()) {
				return false;
			}
			if (!gb.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
				continue;
			}
			PropertyField pf = pe.getPropertyField();
			if (pf.getName().equals(pk)) {
				continue;
			}
			if (pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) {
				return false;
			}
			IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
			if (pType == null || !ORMConfiguration.isMultiLangPropertyType(pType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only for join registration: an order-by with no matching property is ignored, while a
	 * group-by falls back to the whole-query context, and that fallback may still throw.
	 */
	private void tryReplaceMainByLang_prePerformJoin(QFilter whereFilter, QFilter havingFilter) {
		if (whereFilter != null) {
			whereFilter.toQParameter(ctx);
		}
		if (orderByOnSQL) {
			for (OrderByInfo orderBy : getOrderInfoList()) {
				try {
					ctx.getOrderBy(orderBy);
				} catch (NoSuchPropertyException e) {
				}
			}
		}
		for (GroupByInfo groupBy : getGroupByInfoList()) {
			try {
				ctx.getGroupBy(groupBy);
			} catch (NoSuchPropertyException e) {
				log.warn("multiBasedata getOrderBy failed , try allCtx, fullObjName=" + fullObjName);
				allCtx.getGroupBy(groupBy);
			}
		}
		if (havingFilter != null) {
			havingFilter.toQParameter(ctx);
		}
	}

	/**
	 * Checks the filter and every nest. A full-text match fails at once; the left property and any
	 * column-valued right side must lie outside the main table or be its primary key or a
	 * multi-language property.
	 */
	private boolean canReplaceByLang_QFilter(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk, QFilter whereFilter) {
		if (whereFilter != null) {
			List<QFilter> segs = new ArrayList<>(16);
			segs.add(whereFilter);
			for (QFilterNest nest : whereFilter.getNests(true)) {
				segs.add(nest.getFilter());
			}
			String mainFullObjectName = mainJoin.getTableAlias();
			for (QFilter f : segs) {
				if (QMatches.isFtlike(f)) {
					return false;
				}
				PropertyField pf = f.__getParsedProperty(ctx);
				if (pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) {
					return false;
				}
				//left
				if (!langHasProperty(pf, mainFullObjectName, mainJoin, pk, false)) {
					return false;
				}

				if (f.isExpressValue()) {
					pf = f.__getParsedExpressValue(ctx);// right
					if (pf == null || !langHasProperty(pf, mainFullObjectName, mainJoin, pk, false)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Registers the field as a join field, which may return a different instance, and checks each
	 * component on the main alias. All callers pass isMatchPF false, so fields of other objects
	 * pass.
	 */
	private boolean langHasProperty(PropertyField rootPF, String mainFullObjectName, SingleQueryTableInfo mainJoin, String pk, boolean isMatchPF) {
		rootPF = ctx.putPerformJoinField(rootPF);
		if (rootPF != null) {
			List<PropertyField> pfs = new ArrayList<>();
			if (rootPF.isExpress()) {
				pfs.addAll(rootPF.getPropertySegExpress().getPropertyFields());
			} else {
				pfs.add(rootPF);
			}

			for (PropertyField pf : pfs) {
				if (mainFullObjectName.equals(pf.getFullObjectName())) {
					if (!pf.getName().equals(pk)) {
						IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
						if (pType == null || !ORMConfiguration.isMultiLangPropertyType(pType)) {
							return false;
						}
					}
				} else {
					if (isMatchPF) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Writes the SQL and its parameters. Clause order is SELECT, FROM, JOINs, join SQL filters,
	 * WHERE, GROUP BY, HAVING, ORDER BY. Parameters are appended in the same textual order so that
	 * each placeholder gets its value.
	 */
	private QueryParameter doCreateQueryParameter(QFilter whereFilter, QFilter havingFilter, Map<JoinTableInfo, JoinTableInfo> replaceTableInfoMap, JoinTableInfo replaceFromJoinTableInfo, boolean replaceExtend) {
		Boolean mainExtOptOpen = ORMUtil.isMainExtOptOpen(allCtx.getORMHint().isOptMainExtJoin());
		QueryParameter ret = new QueryParameter();
		String sqlWhere = null;
		QParameter whereQP = null;
		if (whereFilter != null) {
			// Parsing the where filter also registers its joins, so it comes before the select
			// objects are read and before the joins are listed.
			whereQP = whereFilter.toQParameter(ctx);
			sqlWhere = whereQP.getSql();
		}
		myFullObjNameSet.addAll(ctx.getCurrentSelectObjectSet());
		String sqlOrderBy = null;

		// Order-by and group-by segments are resolved through this context first and then through
		// the whole-query context, for properties the single query cannot resolve.
		if (orderByOnSQL) {
			for (OrderByInfo orderBy : getOrderInfoList()) {
				String seg;
				try {
					seg = ctx.getOrderBy(orderBy);
				} catch (NoSuchPropertyException e) {
					log.warn("multiBasedata getOrderBy failed , try allCtx, fullObjName=" + fullObjName);
					seg = allCtx.getOrderBy(orderBy);
				}
				if (sqlOrderBy == null) {
					// The segments are joined into one clause, for example a line break, then
					// ORDER BY a, b.
					sqlOrderBy = "\r\nORDER BY " + seg;
				} else {
					sqlOrderBy = sqlOrderBy + ", " + seg;
				}
			}
		}

		StringBuilder sqlGroupBy = null;
		for (GroupByInfo groupBy : getGroupByInfoList()) {
			String seg;
			try {
				seg = ctx.getGroupBy(groupBy);
			} catch (NoSuchPropertyException e) {
				log.warn("multiBasedata getOrderBy failed , try allCtx, fullObjName=" + fullObjName);
				seg = allCtx.getGroupBy(groupBy);
			}
			if (sqlGroupBy == null) {
				sqlGroupBy = new StringBuilder("\r\nGROUP BY ").append(seg);
			} else {
				sqlGroupBy.append(", ").append(seg);
			}
		}
		String sqlHaving = null;
		QParameter havingQP = null;
		if (havingFilter != null) {
			havingQP = havingFilter.toQParameter(ctx);
			sqlHaving = "\r\nHAVING " + havingQP.getSql();
		}

		// Sorting before writing puts each joined table after the table its ON clause refers to.
		sortJoinTable(ctx.getJoinTableList());

		StringBuilder sql = new StringBuilder(1024);
		sql.append(SQL_KEY_SELECT);
		boolean hasDistinct = false;
		// Context-driven DISTINCT applies only to a root object (no dot in its name). It marks
		// which join objects supply selected columns: for example, selecting bill.entry.qty marks
		// bill.entry as true.
		if (ctx.getDistinctable() != null && fullObjName.indexOf('.') == -1) {
			Map<String, Boolean> joinEntitySelectFieldMap = new HashMap<>(16);
			for (JoinTableInfo join : ctx.getJoinTableList()) {
				joinEntitySelectFieldMap.put(join.getEntityItem().getFullObjectName(), Boolean.FALSE);
			}
			for (PropertyField f : selectFields) {
				if (f.isExpress()) {
					if (f.getPropertySegExpress() != null) {
						for (PropertyField ef : f.getPropertySegExpress().getPropertyFields()) {
							if (joinEntitySelectFieldMap.containsKey(ef.getFullObjectName())) {
								joinEntitySelectFieldMap.put(ef.getFullObjectName(), Boolean.TRUE);
							}
						}
					}
				} else if (joinEntitySelectFieldMap.containsKey(f.getFullObjectName())) {
					joinEntitySelectFieldMap.put(f.getFullObjectName(), Boolean.TRUE);
				}
			}
			if (ctx.getDistinctable().distinct(entityType, joinEntitySelectFieldMap, ctx)) {
				hasDistinct = true;
				this.hasDistinct = true;
			}
		}
		// Adds DISTINCT when a multi-select basedata join could duplicate rows; the field keeps it
		// true for later rebuilds.
		if (!hasDistinct && needDistinct()) {
			hasDistinct = true;
			this.hasDistinct = true;
		}
		if (hasDistinct) {
			sql.append(SQL_KEY_DISTINCT);
		}
		// Computed before the FROM clause because cross-database table names depend on it.
		isWithCrossDBObjectOrFilter = hasCrossDBObjectOrFilter(whereFilter, havingFilter);
		sql.append(ctx.getSelects(fullObjName, hasDistinct, selectFields));
		// from
		sql.append("\r\nFROM ");
		QParameter langAsMainQP = null;
		if (replaceFromJoinTableInfo != null) {
			// An extension table as FROM is recorded under the object name plus the table's suffix
			// from its last underscore: table t_bill_a for object bill maps to bill_a.
			if (replaceFromJoinTableInfo.getJoinTableType() == JoinTableTypeEnum.extend) {
				String langAlias = ctx.getSimpleEntityAlias(replaceFromJoinTableInfo.getTableAlias());
				String tableName = TenantAccountCrossDBRuntime.getCrossDBTable(
						replaceFromJoinTableInfo.getEntityItem() == null ? null
								: ORMUtil.getRouteKey(ctx.getORMHint(),
										replaceFromJoinTableInfo.getEntityItem().entityType),
						replaceFromJoinTableInfo.getTable(),
						ORMUtil.getRouteKey(ctx.getORMHint(), dbRoute.getRouteKey()), isWithCrossDBObjectOrFilter);
				String table = replaceFromJoinTableInfo.getTable();
				int index = table.lastIndexOf("_");
				tableToEntity.put(tableName.toLowerCase(), fullObjName.toLowerCase() + table.substring(index));
				sql.append(tableName).append(' ').append(langAlias).append(" ");
			} else {
				// A language table as FROM needs the language condition itself, because no main
				// table join supplies it.
				String langAlias = ctx.getSimpleEntityAlias(replaceFromJoinTableInfo.getTableAlias());
				String tableName = TenantAccountCrossDBRuntime.getCrossDBTable(
						replaceFromJoinTableInfo.getEntityItem() == null ? null
								: ORMUtil.getRouteKey(ctx.getORMHint(),
								replaceFromJoinTableInfo.getEntityItem().entityType),
						replaceFromJoinTableInfo.getTable(),
						ORMUtil.getRouteKey(ctx.getORMHint(), dbRoute.getRouteKey()), isWithCrossDBObjectOrFilter);

				if (StringUtils.isEmpty(tableName)) {
					throw new KDException(BosErrorCode.tableNotDefined,
							new Object[] { "The table of the entity '" + fullObjName + "' does not exist!" });
				}
				sql.append(tableName).append(' ').append(langAlias);
				QFilter joinFilter = replaceFromJoinTableInfo.getJoinFilters();
				// The language code is inlined as a quoted literal, so no parameter slot is added
				// for it; the join filter's SQL is ANDed in parentheses.
				String langFilterSQL = langAlias + '.' + "FLocaleId"
						+ "='" + ctx.getORMHint().getLang() + '\'';
				if (joinFilter != null) {
					langAsMainQP = joinFilter.toQParameter(ctx);
					langFilterSQL += " AND (" + langAsMainQP.getSql() + ')';
				}
				if (sqlWhere == null) {
					sqlWhere = langFilterSQL;
				} else {
					// The language condition goes first and the original WHERE is wrapped, for
					// example L.FLocaleId='en_US' AND (original where).
					sqlWhere = langFilterSQL + " AND (" + sqlWhere + ')';
				}
				tableToEntity.put(tableName.toLowerCase(), fullObjName.toLowerCase() + "_l");
			}
		} else {
			String tableName = TenantAccountCrossDBRuntime.getCrossDBTable(
					ORMUtil.getRouteKey(ctx.getORMHint(), entityType), entityType.getAlias(),
					ORMUtil.getRouteKey(ctx.getORMHint(), dbRoute.getRouteKey()), isWithCrossDBObjectOrFilter);
			if (StringUtils.isEmpty(tableName)) {
				throw new KDException(BosErrorCode.tableNotDefined,
						new Object[] { "The table of the entity '" + fullObjName + "' does not exist!" });
			}
			tableToEntity.put(tableName.toLowerCase(), fullObjName.toLowerCase());
			sql.append(tableName).append(' ').append(ctx.getSimpleEntityAlias(fullObjName)).append(" ");
		}

		// 查询条件中的join
		List<JoinTableInfo> joinWithFilters = new ArrayList<>();
		// Temp-table joins are moved last so they come after the tables they join to.
		List<JoinTableInfo> joinTableList = handlerJoinOrderForTemp(ctx.getJoinTableList());

		// With REPLACE_EXTEND on and the main/extension optimisation off, copies of the replaced
		// joins are rewired in the list itself and the list is re-sorted.
		if(!mainExtOptOpen && ORMConfig.REPLACE_EXTEND.getBoolean()){
			boolean copyAndSet = copyAndSet(joinTableList, replaceTableInfoMap, replaceFromJoinTableInfo,replaceExtend);
			if(copyAndSet){
				sortJoinTable(joinTableList);
			}
		}
		for (JoinTableInfo join : joinTableList) {
			// Main tables that were replaced, and the join moved into FROM, are not written as
			// joins.
			if (replaceTableInfoMap.containsValue(join) || join == replaceFromJoinTableInfo) {
				continue;
			}
			// With REPLACE_EXTEND off, each replacing join is copied and given the main's link
			// field and target alias, so the shared join objects stay as they were.
			if(!mainExtOptOpen && !ORMConfig.REPLACE_EXTEND.getBoolean()){
				JoinTableInfo mainJoin = replaceTableInfoMap.get(join);
				if(mainJoin!=null){
					join = join.copy();
					join.setJoinField(mainJoin.getJoinField());
					join.setJoinTableAlias(mainJoin.getJoinTableAlias());
				}
			}
			JoinTableTypeEnum type = join.getJoinTableType();
            if (type == JoinTableTypeEnum.extend || type == JoinTableTypeEnum.multi_lang) {
                //扩展表、多语言表的join,仅在内联且全部为and条件时带上on条件
                if (ORMUtil.useInnerJoin(allCtx.getORMHint()) && allJoinFilterMap != null && !allJoinFilterMap.isEmpty() && allCtx.isAllAndQFilter()) {
                    Iterator<Map.Entry<String, QFilter>> iterator = allJoinFilterMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, QFilter> next = iterator.next();
                        String key = next.getKey();
                        // A null table alias can never equal a key, so such a join gets no filter
                        // here but is still collected.
                        String tableAlias = join.getTableAlias() == null ? join.getTableAlias() : join.getTableAlias().toLowerCase(Locale.ENGLISH);
                        if (!key.equalsIgnoreCase(tableAlias)) {
                            continue;
                        }
                        QFilter value = next.getValue();
                        QFilter newFilter = value.copy();
                        join.setJoinFilter(newFilter);
                        newFilter.maskCurrent();
                    }
                    joinWithFilters.add(join);
                }
            } else {
                // Other joins look up their ON filter by full object name. Join SQL filters are
                // left for the separate block below. A filter built by QFilter.join must start
                // with an AND nest, or the query is rejected.
                QFilter joinFilter = allJoinFilterMap.get(join.getEntityItem().getFullObjectName());
                if (joinFilter != null && !joinFilter.isJoinSQLFilter()) {
                    if (joinFilter.isOnMetaJoinPropertyFilter()) {
                        join.setJoinFilter(joinFilter);
                    } else {
                        List<QFilterNest> joinFilterNests = joinFilter.getNests(false);
                        if (!joinFilterNests.isEmpty()) {
                            if (!joinFilterNests.get(0).isAnd()) {
                                throw new IllegalArgumentException(
                                        BosRes.get("bos-ormengine", "SingleQuery_0",
                                                "the format of the JoinFilter is incorrect，please use QFilter.join to create。",
                                                new Object[]{null}));
                            }
                            // A copy is attached so that maskCurrent does not change the entry in
                            // the shared map.
                            QFilter nestFilter = joinFilter.copy();
                            nestFilter.maskCurrent();
                            join.setJoinFilter(nestFilter);
                        }
                    }
                    // The join is collected even when the nest list is empty and no filter was
                    // attached; its parameters are read later all the same.
                    joinWithFilters.add(join);
                }
            }
			String tableName = join.getTable().toLowerCase();
			tableToEntity.put(tableName, join.getTableAlias().toLowerCase());
			sql.append(join.toJoinSql(dbRoute.getRouteKey(), isWithCrossDBObjectOrFilter, ctx));
		}
		// The sorted copy keeps the original size, so a difference means writing a join registered
		// more joins in the context, which is rejected.
		if (joinTableList.size() != ctx.getJoinTableList().size()) {
			throw new IllegalArgumentException(
					BosRes.get("bos-ormengine", "SingleQuery_1", "The on condition must be on the join object。", new Object[]{null}));
		}

		// join sql条件
		List<Object[]> joinSQLParams = new ArrayList<>();
		// Join SQL filters of every owned object are written as raw SQL after the joins. Each nest
		// holding join SQL must be AND, or a RuntimeException is thrown.
		List<QFilter> joinFilters = new ArrayList<>();
		for (String objectName : myFullObjNameSet) {
			QFilter joinFilter = allJoinFilterMap.get(objectName);
			joinFilters.clear();
			if (joinFilter == null || !joinFilter.isJoinSQLFilter()) {
				continue;
			}
			joinFilters.add(joinFilter);
			List<QFilterNest> nests = joinFilter.getNests(true);
			for (QFilterNest nest : nests) {
				if (nest.getFilter().isJoinSQLFilter()) {
					if (!nest.isAnd()) {
						throw new RuntimeException("Join filter cann't be or: " + joinFilter);
					}
					joinFilters.add(nest.getFilter());
				}
			}

			for (QFilter joinFilterItem : joinFilters) {
				sql.append("\r\n");
				QParameter qp;
				// Re-parses against the whole-query context when the context asks for it;
				// otherwise uses the filter's own SQL and parameters.
				if (allCtx.isqFilterNeedReToQParameter()) {
					qp = joinFilterItem.toQParameter(allCtx);
				} else {
					qp = joinFilterItem.__getSelfDefinedQParameter();
				}
				sql.append(qp.getSql());
				joinSQLParams.add(qp.getParameters());
			}
		}

		if (sqlWhere != null) {
			sql.append("\r\nWHERE ").append(sqlWhere);
		}
		if (sqlGroupBy != null) {
			sql.append(sqlGroupBy);
		}
		if (sqlHaving != null) {
			sql.append(sqlHaving);
		}
		if (sqlOrderBy != null) {
			sql.append(sqlOrderBy);
		}

		ret.sql = sql.toString();
		if (whereFilter != null) {
			usedFilterAndHavingSet.add(whereFilter);
		}
		if (havingFilter != null) {
			usedFilterAndHavingSet.add(havingFilter);
		}

		// Parameter order matches placeholder order in the text: join ON filters, then join SQL
		// filters, then WHERE content, then HAVING.
		for (JoinTableInfo join : joinWithFilters) {
			ret.addParams(join.getJoinParameters());
		}
		for (Object[] ps : joinSQLParams) {
			ret.addParams(ps);
		}
		// The language filter stands in WHERE ahead of the where filter.
		if (langAsMainQP != null) {
			ret.addParams(langAsMainQP.getParameters());
		}
		if (whereQP != null) {
			ret.addParams(whereQP.getParameters());
		}
		if (havingQP != null) {
			ret.addParams(havingQP.getParameters());
		}
		// Kept so query and getQueryParameter can check for 1!=1 and exists conditions.
		ret.genQueryParameterWhereQFilter = whereFilter;

		// Removes the marker that large-IN rewriting leaves for dropped values, compared by
		// identity: [5, marker, 7] becomes [5, 7]. The array is rebuilt only when a marker is
		// present.
		if (ret.params != null && ret.params.length > 0) {
			boolean hasRemoveParameter = false;
			for (Object param : ret.params) {
				if (param == HugeInUtil.REMOVED_PARAMETER) {
					hasRemoveParameter = true;
					break;
				}
			}
			if (hasRemoveParameter) {
				List<Object> newParams = new ArrayList<>(ret.params.length);
				for (Object param : ret.params) {
					if (param != HugeInUtil.REMOVED_PARAMETER) {
						newParams.add(param);
					}
				}
				ret.params = newParams.toArray();
			}
		}

		return ret;
	}

	private void sortJoinTable(List<JoinTableInfo> joinTableList) {
		if (SORT_JOINTABLE_BYWORDS) {
			sortByWords(joinTableList);
		} else {
			sortByOnCondition(joinTableList);
		}
	}

	/**
	 * Always adds joined tables of other types; entry, extension and language tables are added
	 * only when their flag is set. Names are lower-cased.
	 */
	public Set<String> getTables(boolean withMainEntity, boolean withMainEntityEntry, boolean withExtends, boolean withLang) {
		Set<String> tableNameSet = new HashSet<>(ctx.getJoinTableList().size() + 1);
		if (withMainEntity) {
			tableNameSet.add(entityType.getAlias().toLowerCase());
		}
		for (JoinTableInfo join : ctx.getJoinTableList()) {
			String joinTable = join.getTable().toLowerCase();
			switch (join.getJoinTableType()) {
				case entry:
					if (withMainEntityEntry) {
						tableNameSet.add(joinTable);
					}
					break;
				case extend:
					if (withExtends) {
						tableNameSet.add(joinTable);
					}
					break;
				case multi_lang:
					if (withLang) {
						tableNameSet.add(joinTable);
					}
					break;
				default:
					tableNameSet.add(joinTable);
					break;
			}
		}
		return tableNameSet;
	}

	public IDataEntityType getDataEntityType() {
		return entityType;
	}

	/**
	 * Aliases in the same order as selectFields, and so in column order.
	 */
	public String[] getSelectFieldAlias() {
		String[] alias = new String[selectFields.length];
		for (int i = 0; i < alias.length; i++) {
			alias[i] = selectFields[i].getAlias();
		}
		return alias;
	}

	public PropertyField[] getSelectFields() {
		return selectFields;
	}

	public String getFullObjName() {
		return fullObjName;
	}

	public String getParentFK() {
		return parentFK;
	}

	public String toString() {
		return fullObjName;
	}

	public DBRoute getDBRoute() {
		return dbRoute;
	}

	public void setDBRoute(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	public Set<DBConfig> getDBConfigSet() {
		return dbConfigSet;
	}

	public void setDBConfigSet(Set<DBConfig> dbConfigSet) {
		this.dbConfigSet = dbConfigSet;
	}

	Set<QFilter> usedFilterAndHaving() {
		return usedFilterAndHavingSet;
	}

	/**
	 * 浅复制一份新的SingleQuery
	 *
	 * @param subBDQuery
	 * @return
	 */
	public SingleQuery optMerge(SingleQuery subBDQuery) {
		// A sub-query with an exists subquery is never merged; this instance is returned
		// unchanged.
		if (subBDQuery.isExistsSubquery()) {
			return this;
		}
		PropertyField[] selectFields;
		List<PropertyField> mergedFields = new ArrayList<>(this.selectFields.length + subBDQuery.selectFields.length);

		// Merges the sub-query's columns into this query and returns a new instance with the same
		// shared maps. Link and primary key helper columns that would appear twice or that the
		// user did not ask for are dropped.
		EntityItem ei = allCtx.getEntityItem(subBDQuery.getFullObjName());
		Set<String> excludePKFieldSet = new HashSet<>(4);
		// fkName is the parent join property name, which is this query's link column to the sub
		// object.
		String fkName = ei.joinProperty.getParentJoinPropertyType().getName().toLowerCase(Locale.ENGLISH);
		PropertyField[] userSelectFields = allCtx.getUserSelectFields();

		for (PropertyField field : this.selectFields) {
			//主表关联一对一物料，物料中子表多语言字段的查询逻辑干掉主表的关联键物料字段；
			if (field.isInnerField() && field.getName().toLowerCase(Locale.ENGLISH).equals(fkName) && isRemovableFieldOfItemClassProp(field)) {
				excludePKFieldSet.add(field.getEntityAlias() + '.' + field.getField());
			//多选基础资料的主键字段不在用户选择字段中时移除
			} else if (distinctEnableWhenMultiSelectBaseData() == false && !shouldSelectPk && field.getField() != null&&"fpkid".equals(field.getField().toLowerCase(Locale.ENGLISH)) && !userFieldsContains(field,userSelectFields) && field.getEntityType() != null && ORMConfiguration.isMulBasedata(field.getEntityType())) {
				excludePKFieldSet.add(field.getEntityAlias() + '.' + field.getField());
			} else {
				mergedFields.add(field);
			}
		}
		//主表关联一对一物料，物料中子表多语言字段的查询逻辑干掉子表的关联键物料字段；
		String pkName = ei.joinProperty.getSubJoinPropertyType().getName().toLowerCase(Locale.ENGLISH);
		for (PropertyField field : subBDQuery.selectFields) {
			boolean isInnerField = field.isInnerField();
			IDataEntityType entityType = field.getEntityType();

			//多选基础资料的主键字段不在用户选择字段中时移除
			if (distinctEnableWhenMultiSelectBaseData() == false) {
				//此分支主要是只选取基础资料字段的场景
				//干掉基础资料表主键字段
				if (isInnerField && entityType != null && ORMConfiguration.isMulBasedata(entityType) && ("inner_" + entityType.getParent().getPrimaryKey().getAlias().toLowerCase(Locale.ENGLISH)).equals(field.getAlias().toLowerCase(Locale.ENGLISH))) {
					continue;
				}
				//此分支是将主表关联子表时子表的关联键干掉，避免查询结果会有两个主键的情况
				if (!shouldSelectPk && field.getField() != null&&"fpkid".equals(field.getField().toLowerCase(Locale.ENGLISH)) &&!userFieldsContains(field,userSelectFields) && field.getEntityType() != null && ORMConfiguration.isMulBasedata(field.getEntityType())) {
					excludePKFieldSet.add(field.getEntityAlias() + '.' + field.getField());
					continue;
				}
			}
			// For the sub-query link field, the alias INNER_ plus the sub path without its root
			// (INNER_customer for bill.customer) is dropped; any other alias is kept unless an
			// inner field with that alias is already merged.
			if (isInnerField && field.getName().toLowerCase(Locale.ENGLISH).equals(pkName)) {
				String nameWithoutRoot = subBDQuery.getFullObjName();
				nameWithoutRoot = nameWithoutRoot.substring(nameWithoutRoot.indexOf('.') + 1);
				String linkParentPKAlias = "INNER_" + nameWithoutRoot;
				if (!field.getAlias().equals(linkParentPKAlias)) {
					boolean ignoreSameAliasCol = false;
					for (PropertyField mf : mergedFields) {
						if (mf.isInnerField() && field.getAlias().equals(mf.getAlias())) {
							ignoreSameAliasCol = true;
							break;
						}
					}
					if (!ignoreSameAliasCol) {
						mergedFields.add(field);
					}
				}
			} else {
				// Other sub fields are kept unless returnMultiKTypeInnerField rejects them, or the
				// column was excluded above and needRemoveMultilBaseDatePkId confirms removal.
				if (returnMultiKTypeInnerField(field,subBDQuery)&&!(excludePKFieldSet.contains(field.getEntityAlias() + '.' + field.getField()) && needRemoveMultilBaseDatePkId(subBDQuery,field,pkName) )) {
					mergedFields.add(field);
				}
			}
		}

		selectFields = mergedFields.toArray(new PropertyField[mergedFields.size()]);

		List<PropertyField> performJoinFieldList = new ArrayList<>();
		if (this.performJoinFieldList != null) {
			performJoinFieldList.addAll(this.performJoinFieldList);
		}
		if (subBDQuery.performJoinFieldList != null) {
			performJoinFieldList.addAll(subBDQuery.performJoinFieldList);
		}

		List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
		// The flags are ORed from both queries, so inner join or SQL ordering in either survives
		// the merge.
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, this.entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top,
				start, limit, allCtx, withUserOriginFilter || subBDQuery.withUserOriginFilter, orderByOnSQL || subBDQuery.orderByOnSQL);

		newQuery.shouldSelectPk = shouldSelectPk;
		newQuery.pageFilter = pageFilter;
		// Each call clears the target's dbConfigSet before copying, so after both calls it holds
		// only this query's set.
		inheriteQueryRuntimeInfo(newQuery, subBDQuery);
		inheriteQueryRuntimeInfo(newQuery, this);
		// The sub-query node list is shared by reference, not copied.
		newQuery.subQueryNodes = subQueryNodesBak;
		return newQuery;
	}

	/**
	 * 检查主子表合并查询是否需要移除右侧(丢弃)的fpkid字段(子表基础资料的主键字段)
	 * use-case: 主表关联物料，物料中子表多语言字段和materialid
	 *
	 * @param subBDQuery
	 * @param field
	 * @param pkName
	 * @return
	 */
	private boolean needRemoveMultilBaseDatePkId(SingleQuery subBDQuery, PropertyField field, String pkName) {
		// Removal is confirmed only when shouldSelectPk is off, no other sub-query field lies
		// under the field's entity alias apart from the link inner field, and the user did not
		// select this column.
		if(shouldSelectPk) {
			return false;
		}
		boolean flag = true;
		PropertyField[] userSelectFields = allCtx.getUserSelectFields();
		// 左侧是主表，右侧是子表, 此处检查如果子表右侧子表有除了主键外的其他字段，则不移除子表的主键
		for ( PropertyField sameObjectField : subBDQuery.selectFields) {

			// For example, a field with entity alias bill.mat next to a selected bill.mat.name
			// keeps the key column.
			if(sameObjectField != field && sameObjectField.getEntityAlias() != null
					&& sameObjectField.getEntityAlias().startsWith(field.getEntityAlias() + '.')
					&& ! ( sameObjectField.isInnerField() && sameObjectField.getName().equalsIgnoreCase(pkName))
			) {
				flag = false;
				break;
			}
		}

		if(flag) {
			for (PropertyField userSelectField : userSelectFields) {
				String onlyName = userSelectField.getEntityAlias() + '.' + userSelectField.getField();
				String multilBaseDatePkFieldName = field.getEntityAlias() + '.' + field.getField();
				if(onlyName.equals(multilBaseDatePkFieldName)) {
					flag = false;
					break;
				}
			}

		}

		return flag;
	}

	/**
	 * 浅复制一份新的SingleQuery
	 *
	 * @param added
	 *            新增的字段
	 * @param removedInner
	 *            移除的内部字段
	 * @return
	 */
	public SingleQuery optMergeFields(List<PropertyField> added, List<PropertyField> removedInner) {
		// Added fields already present as equal inner fields are not appended; instead the
		// existing field, which other queries may share, takes the new alias.
		List<PropertyField> append = new ArrayList<>();
		for (PropertyField addField : added) {
			boolean exists = false;
			for (PropertyField field : selectFields) {
				if (field.isInnerField() && field.isSameWith(addField)) {
					// 如果已经有相同的，就不再添加，并用这次的alias替换掉之前的alias
					field.setAlias(addField.getAlias());
					exists = true;
					break;
				}
			}
			if (!exists) {
				append.add(addField);
			}
		}

		int len = selectFields.length;
		int appendLen = append.size();
		PropertyField[] selectFields = new PropertyField[len + appendLen];
		System.arraycopy(this.selectFields, 0, selectFields, 0, len);
		for (int i = 0; i < appendLen; i++) {
			selectFields[len + i] = append.get(i);
		}

		// Inner fields are removed by comparing lower-cased field names with the names as given,
		// so names in removedInner are expected in lower case.
		if (removedInner.size() > 0) {
			Set<String> nameSet = new HashSet<>(removedInner.size());
			for (PropertyField rm : removedInner) {
				nameSet.add(rm.getName());
			}
			List<PropertyField> selectFieldList = new ArrayList<>(selectFields.length);
			for (PropertyField field : selectFields) {
				if (!(field.isInnerField() && nameSet.contains(field.getName().toLowerCase()))) {
					selectFieldList.add(field);
				}
			}
			if (selectFieldList.size() != selectFields.length) {
				selectFields = selectFieldList.toArray(new PropertyField[selectFieldList.size()]);
			}
		}

		List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
		// Reuses this query's perform-join fields and shared maps, with only the select list
		// changed.
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx, withUserOriginFilter, orderByOnSQL);

		newQuery.shouldSelectPk = shouldSelectPk;
		newQuery.pageFilter = pageFilter;
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		return newQuery;
	}

	public SingleQuery optResetFilter(QFilter filter) {
		List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
		// Replaces the root where filter in the shared map, so every instance sharing the map sees
		// the new filter from its next build.
		allFilterMap.put(fullObjName, filter);
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx, withUserOriginFilter, orderByOnSQL);
		newQuery.shouldSelectPk = shouldSelectPk;
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		newQuery.pageFilter = pageFilter;
		return newQuery;
	}

	public SingleQuery optRebuild() {
		List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
		// Constructing again runs createQueryParameter with the current shared maps and select
		// fields.
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx, withUserOriginFilter, orderByOnSQL);
		newQuery.shouldSelectPk = shouldSelectPk;
		newQuery.pageFilter = pageFilter;
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		return newQuery;
	}

	/**
	 * 按指定的count字段重建查询
	 *
	 * @param countSelectField
	 *            指定要count的字段，如id count(id)
	 * @return 新的SingleQuery
	 */
	public SingleQuery optRebuildForCount(String countSelectField) {
		// The string is parsed as a select list, for example a count of id.
		return optRebuildFields(countSelectField);
	}

	public SingleQuery optRebuildFields(String selectFields) {
		// Field names are parsed relative to the entity name.
		List<PropertyField> list = SelectFields.parseFrom(selectFields).createPropertyFields(entityType.getName());
		PropertyField[] selectFieldsForCount = list.toArray(new PropertyField[list.size()]);
		return optRebuildFields(selectFieldsForCount);
	}

	public SingleQuery optRebuildFields(String selectFields, QFilter filter) {
		List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
		// Like optResetFilter, this changes the shared where map before the new select list is
		// parsed.
		allFilterMap.put(fullObjName, filter);
		List<PropertyField> list = SelectFields.parseFrom(selectFields).createPropertyFields(entityType.getName());
		PropertyField[] selectFieldsForCount = list.toArray(new PropertyField[list.size()]);
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType, fullObjName, selectFieldsForCount, performJoinFieldList, allJoinFilterMap,
				allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx, withUserOriginFilter, orderByOnSQL);
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		newQuery.pageFilter = pageFilter;
		return newQuery;
	}

	public SingleQuery optRebuildFields(PropertyField[] selectFields) {
		List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap,
				allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx, withUserOriginFilter, orderByOnSQL);
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		newQuery.pageFilter = pageFilter;
		return newQuery;
	}

	public SingleQuery optRebuildFieldsAndGroupBy(String selectFields, QFilter filter, String[] groupBys) {
		List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
		allFilterMap.put(fullObjName, filter);
		// Only the new instance uses the parsed group-by list, resolved under the main entity's
		// name; this instance keeps its own.
		List<PropertyField> selectFieldList = SelectFields.parseFrom(selectFields).createPropertyFields(entityType.getName());
		PropertyField[] selectFieldsArray = selectFieldList.toArray(new PropertyField[selectFieldList.size()]);
		List<GroupByInfo> groupByList = GroupByInfo.getGroupByList(String.join(",", groupBys), allCtx.getMainEntityItem().getFullObjectName());
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType, fullObjName, selectFieldsArray, performJoinFieldList, allJoinFilterMap,
				allFilterMap, allOrderByList, groupByList, allHavingFilterMap, top, start, limit, allCtx, withUserOriginFilter, orderByOnSQL);
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		newQuery.pageFilter = pageFilter;
		return newQuery;
	}

	/**
	 * Unions the used filters and filter objects, ORs the join and ordering flags, and replaces
	 * the target's dbConfigSet with a copy of the source's.
	 */
	private void inheriteQueryRuntimeInfo(SingleQuery query, SingleQuery inheriteFrom) {
		query.usedFilterAndHavingSet.addAll(inheriteFrom.usedFilterAndHavingSet);
		query.curFilterObjSet.addAll(inheriteFrom.curFilterObjSet);
		query.withUserOriginFilter = query.withUserOriginFilter || inheriteFrom.withUserOriginFilter;
		query.isForceInnerJoin = query.isForceInnerJoin || inheriteFrom.isForceInnerJoin;
		query.orderByOnSQL = query.orderByOnSQL || inheriteFrom.orderByOnSQL;
		if (query.dbConfigSet == null) {
			query.dbConfigSet = new HashSet<>();
		} else {
			query.dbConfigSet.clear();
		}
		if (inheriteFrom.dbConfigSet != null) {
			query.dbConfigSet.addAll(inheriteFrom.dbConfigSet);
		}
	}

	/**
	 * These getters read the current parameter without a rebuild check.
	 */
	public String getSql() {
		return queryParameter.sql;
	}

	public Object[] getParams() {
		return queryParameter.params;
	}

	public QFilter getGenQueryParameterWhereQFilter() {
		return queryParameter.genQueryParameterWhereQFilter;
	}

	/**
	 * A stable split: tables whose name starts with TMP_ (upper case only) go last, and each group
	 * keeps its order. For example [A, TMP_x, B] becomes [A, B, TMP_x].
	 */
	private List<JoinTableInfo> handlerJoinOrderForTemp(List<JoinTableInfo> joinTableList) {
		List<JoinTableInfo> newList = new ArrayList<>();
		List<JoinTableInfo> tempList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(joinTableList)) {
			for (JoinTableInfo joinTableInfo : joinTableList) {
				if (joinTableInfo.getTable().startsWith("TMP_")) {
					tempList.add(joinTableInfo);
				} else {
					newList.add(joinTableInfo);
				}
			}
			if (!CollectionUtils.isEmpty(tempList)) {
				newList.addAll(tempList);
			}
		}
		return newList;
	}

	public boolean isExistsSubquery() {
		return existsSubquery;
	}

	public void setExistsSubquery(boolean existsSubquery) {
		this.existsSubquery = existsSubquery;
	}

	public SingleQuery getSubQuey() {
		return subQuey;
	}

	public Map<String, String> getTableToEntity() {
		return tableToEntity;
	}

	public List<QueryTreeNode> getSubQueryNodes() {
		return subQueryNodes;
	}

	public List<QueryTreeNode> clearSubQueryNodes() {
		// Replaces the list, so derived queries holding the old list keep its contents.
		return subQueryNodes = new ArrayList<>();
	}

	public void addSubQueryNode(QueryTreeNode subQueryNode) {
		subQueryNodes.add(subQueryNode);
	}

	public void addSubQueryNodes(List<QueryTreeNode> subQueryNodes) {
		this.subQueryNodes.addAll(subQueryNodes);
	}

	public Map<String, QFilter> getAllJoinFilterMap() {
		return allJoinFilterMap;
	}

	// 是否包含exists查询
	private boolean containsExists(QFilter filter) {
		return QueryUtils.containsExists(filter);
	}

	public QFilter getExistsQFilter() {
		return existsQFilter;
	}

	public void setExistsQFilter(QFilter existsQFilter) {
		this.existsQFilter = existsQFilter;
	}

	/**
	 * 根据关联表的entityItem获取用于排序的表别名
	 * @param tableAlias
	 * @param joinEntityItem
	 * @return
	 */
	private String getTableAlias(String tableAlias, EntityItem joinEntityItem) {
		// Used by sortByWords. When the join's root name differs from its parent's root name, it
		// returns parent path plus join path, which adds dots and sorts the join later. For
		// example, material.group under bill.material becomes bill.material.material.group.
		if(joinEntityItem == null) {
			return tableAlias;
		}
		String joinAlias = joinEntityItem.getFullObjectName();
		if(joinAlias == null) {
			return tableAlias;
		}
		int index = joinAlias.indexOf(".");
		String rootName = joinAlias.toUpperCase(Locale.ENGLISH);
		if(index != -1) {
			rootName = joinAlias.substring(0, index).toUpperCase(Locale.ENGLISH);
		}
		EntityItemJoinProperty joinProperty = joinEntityItem.joinProperty;
		if(joinProperty == null) {
			return tableAlias;
		}
		EntityItem parentEI = joinProperty.getParentEntityItem();
		if(parentEI == null) {
			return tableAlias;
		}
		String parentAlias = parentEI.getFullObjectName();
		if(parentAlias == null) {
			return tableAlias;
		}
		int index1 = parentAlias.indexOf(".");
		String rootName1 = parentAlias.toUpperCase(Locale.ENGLISH);
		if(index1 != -1) {
			rootName1 = parentAlias.substring(0, index1).toUpperCase(Locale.ENGLISH);
		}
		if(!rootName.equals(rootName1)) {
			return parentAlias + "." + joinAlias;
		}
		return tableAlias;
	}

	/**
	 * 按连接表别名层级排序
	 *
	 * @param joinTableList
	 */
	private void sortByWords(List<JoinTableInfo> joinTableList) {
		// A temp join compared with any other join is ordered by join target alias. Otherwise
		// joins are ordered by dot count and then alphabetically, so BILL.ENTRY comes before
		// BILL.ENTRY.SUB.
		Collections.sort(joinTableList, new Comparator<JoinTableInfo>() {
			public int compare(JoinTableInfo o1, JoinTableInfo o2) {
				String a1 = o1.getTableAlias().toUpperCase(Locale.ENGLISH);
				String a2 = o2.getTableAlias().toUpperCase(Locale.ENGLISH);
				if (a1.startsWith("TEMP_") || a2.startsWith("TEMP_")) {
					return o1.getJoinTableAlias().compareTo(o2.getJoinTableAlias());
				}
				a1 = getTableAlias(a1, o1.getEntityItem());
				a2 = getTableAlias(a2, o2.getEntityItem());
				int level1 = a1.length() - a1.replaceAll("\\.", "").length();
				int level2 = a2.length() - a2.replaceAll("\\.", "").length();
				int dt = level1 - level2;
				if (dt == 0) {
					dt = a1.compareTo(a2);
				}
				return dt;
			}
		});
	}

	/**
	 * 按连接表关联条件排序
	 *
	 * @param joinTableList
	 */
	private void sortByOnCondition(List<JoinTableInfo> joinTableList) {
		// Places each join after the table its ON clause refers to. It starts from the first join
		// and keeps following the table that the last placed join links to, inserting each one
		// after its own target. When a chain ends it takes any remaining join, in hash map order,
		// until all joins are placed.
		if (joinTableList.size() <= 1) {
			return;
		}
		LinkedList<JoinTableInfo> newJoinTableLIst = new LinkedList<JoinTableInfo>();
		Map<String, JoinTableInfo> currentTable = new HashMap<String, JoinTableInfo>(joinTableList.size());
		Map<String, JoinTableInfo> currentTableCopy = new HashMap<String, JoinTableInfo>(joinTableList.size());
		Iterator<JoinTableInfo> iterator = joinTableList.iterator();
		while (iterator.hasNext()) {
			JoinTableInfo next = iterator.next();
			currentTable.put(next.getTableAlias(), next);
			currentTableCopy.put(next.getTableAlias(), next);
		}
		JoinTableInfo initTable = joinTableList.get(0);
		int addPosition = 0;
		do {
			// Example: with [C linked to B, B linked to root], C goes in first at position 0, then
			// B is found through C's target and inserted at 0, giving [B, C].
			newJoinTableLIst.add(addPosition, initTable);
			if (initTable != null) {
				currentTable.remove(initTable.getTableAlias());
				String joinKey = initTable.getJoinTableAlias();
				initTable = currentTable.get(joinKey);
			}
			if (initTable == null) {
				Iterator<Entry<String, JoinTableInfo>> iterator1 = currentTable.entrySet().iterator();
				if (iterator1.hasNext()) {
					Entry<String, JoinTableInfo> next = iterator1.next();
					initTable = next.getValue();
					addPosition = getPosition(initTable, currentTableCopy, newJoinTableLIst);
					continue;
				}
			} else {
				addPosition = getPosition(initTable, currentTableCopy, newJoinTableLIst);
				if (!currentTable.isEmpty()) {
					continue;
				}
			}
			break;
		} while (true);
		joinTableList.clear();
		joinTableList.addAll(newJoinTableLIst);
	}

	/**
	 * Returns the index just after the placed join the table links to, or after a placed join
	 * whose full entity name equals that alias, whichever is later. It returns 0 when the target
	 * is not a join at all, and recurses to the target's own target while the target is not yet
	 * placed.
	 */
	private int getPosition(JoinTableInfo initTable, Map<String, JoinTableInfo> currentTableCopy, LinkedList<JoinTableInfo> newJoinTableLIst) {
		if (initTable == null) {
			return 0;
		}
		String joinTableAlias = initTable.getJoinTableAlias();
		JoinTableInfo joinTableInfo = currentTableCopy.get(joinTableAlias);
		if (joinTableInfo == null) {
			return 0;
		}
		int addPosition = newJoinTableLIst.indexOf(joinTableInfo);
		for (JoinTableInfo joinInfo : currentTableCopy.values()) {
			String fieldFullObjectName = joinInfo.getEntityItem().getFullObjectName();
			if (fieldFullObjectName.equals(joinTableAlias) && newJoinTableLIst.indexOf(joinInfo) >= 0) {
				addPosition = Math.max(addPosition, newJoinTableLIst.indexOf(joinInfo));
			}
		}
		if (addPosition < 0) {
			return getPosition(joinTableInfo, currentTableCopy, newJoinTableLIst);
		}
		// 插入到其关联表之后
		return ++addPosition;
	}

	public int getTop() {
		return top;
	}

	/**
	 * Only acts on the final query with removal requested, and sets the rebuild flag only when an
	 * inner field was actually removed.
	 */
	public void removeInnerField(boolean finallySingleQuery,boolean removeInnerField) {
		if(finallySingleQuery && removeInnerField) {
			List<PropertyField> pfs = new ArrayList<>(selectFields.length);
			for (PropertyField pf : selectFields) {
				if (!pf.isInnerField()) {
					pfs.add(pf);
				}
			}
			if (pfs.size() < selectFields.length) {
				selectFields = pfs.toArray(new PropertyField[pfs.size()]);
				shouldRebuildSQL = true;
			}
		}
	}
	/**
	 * Removes only inner fields with this exact alias that isRemovableFieldOfItemClassProp allows
	 * removing.
	 */
	public void removeSpecificInnerField(String fieldAlias) {
		List<PropertyField> pfs = new ArrayList<>();
		for (PropertyField pf : selectFields) {
			if (!pf.getAlias().equals(fieldAlias) || !pf.isInnerField()
					|| !isRemovableFieldOfItemClassProp(pf)) {
				// 不移除
				pfs.add(pf);
			}
		}
		if (pfs.size() < selectFields.length) {
			selectFields = pfs.toArray(new PropertyField[0]);
			shouldRebuildSQL = true;
		}
	}
	/**
	 * Keeps fields whose full name is in the list, matched exactly and with case; the order of
	 * selectFields is kept.
	 */
	public void rebuildSelectFields(List<String> fields){
		List<PropertyField> pfs = new ArrayList<>(selectFields.length);
		for (PropertyField pf : selectFields) {
			if (fields.contains(pf.getFullName())) {
				pfs.add(pf);
			}
		}
		if (pfs.size() < selectFields.length) {
			selectFields = pfs.toArray(new PropertyField[0]);
			shouldRebuildSQL = true;
		}
	}

	/**
	 * 替换表
	 * @param joinTableList 连接表
	 * @param replaceTableInfoMap 替换表与被替换主表
	 * @param replaceFromJoinTableInfo 替换from的表
	 * @param replaceExtend 是否为扩展表替换
	 */
	private boolean copyAndSet(List<JoinTableInfo> joinTableList, Map<JoinTableInfo, JoinTableInfo> replaceTableInfoMap, JoinTableInfo replaceFromJoinTableInfo, boolean replaceExtend) {

		// For each replacing join and its main, every other join of the same entity item (the same
		// object, or the same full name ignoring case), other than the main and the FROM
		// replacement, is copied and rewired. The copies go to the front of the list and the
		// untouched joins follow. Returns true if any join was rewired.
		if(replaceTableInfoMap == null || joinTableList == null || joinTableList.size()==0){
			return false;
		}
		List<JoinTableInfo> newJoinTableList = new ArrayList<>();
		boolean replace = false;
		Iterator<Entry<JoinTableInfo, JoinTableInfo>> repalceTableInfoiterator = replaceTableInfoMap.entrySet().iterator();
		while (repalceTableInfoiterator.hasNext()) {
			Entry<JoinTableInfo, JoinTableInfo> repalceTableInfo = repalceTableInfoiterator.next();
			JoinTableInfo repalceTable = repalceTableInfo.getKey();
			JoinTableInfo mainTable = repalceTableInfo.getValue();
			Iterator<JoinTableInfo> joinTableInfoIterator = joinTableList.iterator();
			while (joinTableInfoIterator.hasNext()) {
				JoinTableInfo joinTableInfo = joinTableInfoIterator.next();
				EntityItem entityItem = joinTableInfo.getEntityItem();
				if (mainTable != joinTableInfo && joinTableInfo != replaceFromJoinTableInfo && (repalceTable.getEntityItem() == entityItem
						|| repalceTable.getEntityItem().getFullObjectName().equalsIgnoreCase(entityItem.getFullObjectName()))) {
						joinTableInfo = joinTableInfo.copy();
						// During extension replacement a language join hangs off the replacing
						// table's alias; other joins take the main's target alias, and every copy
						// takes the main's link field.
						if(joinTableInfo.getJoinTableType() == JoinTableTypeEnum.multi_lang && replaceExtend){
							joinTableInfo.setJoinTableAlias(repalceTable.getTableAlias());
						}else{
							joinTableInfo.setJoinTableAlias(mainTable.getJoinTableAlias());
						}
						joinTableInfo.setJoinField(mainTable.getJoinField());
						replace = true;
					newJoinTableList.add(joinTableInfo);
					joinTableInfoIterator.remove();
				}
			}
		}
		if(replace){
			if(joinTableList != null && joinTableList.size() >0 ) {
				newJoinTableList.addAll(joinTableList);
			}
			joinTableList.clear();
			joinTableList.addAll(newJoinTableList);
		}
		return replace;

	}

	/**
	 * getPageDataSet uses this to restore a join-filter snapshot after each page query.
	 */
	public void setAllJoinFilterMap(Map<String, QFilter> allJoinFilterMap) {
		this.allJoinFilterMap = allJoinFilterMap;
	}
	/**
	 * Turns true once any build chose DISTINCT and is never reset.
	 */
	public boolean isHasDistinct() { return hasDistinct; }

	private Map<JoinTableInfo, JoinTableInfo> replaceJoinFieldForExtend(List<JoinTableInfo> withOutReplaceJoinTableInfo, Map<JoinTableInfo, List<JoinTableInfo>> extendJoinMap) {
		// For each main table it picks an anchor extension table and links it to the main's own
		// target; the other extension tables of that main are linked to the anchor's alias. It
		// modifies the given join objects and the map, and returns each extension join mapped to
		// its main.
		if(extendJoinMap == null || extendJoinMap.isEmpty()){
			return Collections.EMPTY_MAP;
		}
		Map<JoinTableInfo, JoinTableInfo> returnMap  = new HashMap<JoinTableInfo, JoinTableInfo>(8);
		Iterator<Entry<JoinTableInfo, List<JoinTableInfo>>> iterator = extendJoinMap.entrySet().iterator();
		Map<String, String> replaceEntityAliasMap = ctx.getReplaceEntityAliasMap();
		while (iterator.hasNext()){
			Entry<JoinTableInfo, List<JoinTableInfo>> next = iterator.next();
			JoinTableInfo maintableInfo = next.getKey();
			List<JoinTableInfo> extendTables = next.getValue();
			JoinTableInfo firstJoinTable = null;
			JoinTableInfo firstJoinTableBak = null;
			// An entry main whose only extension is its language table is dropped from the map, so
			// it keeps its normal join.
			if (extendTables.size() == 1 && ORMConfiguration.isEntryEntityType(maintableInfo.getEntityItem().entityType) && extendTables.get(0).getJoinTableType() == JoinTableTypeEnum.multi_lang) {
				//分录表只有多语言表时不做替换
				iterator.remove();
				continue;
			}
			// The first non-language table is the anchor, or the only table if there is one; the
			// copy is used only to read its alias.
			if(extendTables.size() != 1){
				for (int i= 0;i < extendTables.size();i++){
					JoinTableInfo extendTableInfo = extendTables.get(i);
					if(extendTableInfo.getJoinTableType() != JoinTableTypeEnum.multi_lang){
						firstJoinTableBak = extendTables.get(i);
						firstJoinTable = firstJoinTableBak.copy();
						break;
					}
				}
			}else{
				firstJoinTableBak = extendTables.get(0);
				firstJoinTable = firstJoinTableBak.copy();
			}
			for (int i= 0;i < extendTables.size();i++){

				JoinTableInfo extendTableInfo = extendTables.get(i);
			EntityItem entityItem = extendTableInfo.getEntityItem();
			if(extendTableInfo == firstJoinTableBak){
				// The main's target alias goes through the replacement alias map: a main joined to
				// bill with bill mapped to bill_a makes the anchor join bill_a.
				String replaceJoinTableAlias = replaceEntityAliasMap.get(maintableInfo.getJoinTableAlias());
				if(replaceJoinTableAlias == null){
					replaceJoinTableAlias = maintableInfo.getJoinTableAlias();
				}
				// An entry anchor links on its parent entity's primary key alias, set as both its
				// own field and its join field.
				if(ORMConfiguration.isEntryEntityType(entityItem.entityType)) {
					//分录表的连接字段用父实体的主键字段别名
					String alias = entityItem.getParentEntityItem().entityType.getPrimaryKey().getAlias();
					extendTableInfo.setJoinTableAlias(replaceJoinTableAlias);
					extendTableInfo.setField(alias);
					extendTableInfo.setJoinField(alias);
				} else {
					if (entityItem.getParentEntityItem() != null){
						extendTableInfo.setJoinField(maintableInfo.getJoinField());
						extendTableInfo.setJoinTableAlias(replaceJoinTableAlias);
					}else{
						extendTableInfo.setJoinTableAlias(replaceJoinTableAlias);
						if(maintableInfo.getJoinField() != null){
							extendTableInfo.setJoinField(maintableInfo.getJoinField());
						}
					}
				}
			}else{
				extendTableInfo.setJoinTableAlias(firstJoinTable.getTableAlias());
			}
			returnMap.put(extendTableInfo, maintableInfo);
			}
		}
		// Joins that were not replaced but pointed at a replaced alias are redirected to the
		// replacing alias.
		if(replaceEntityAliasMap != null && replaceEntityAliasMap.size() > 0 && !withOutReplaceJoinTableInfo.isEmpty()){
			for (JoinTableInfo joinTableInfo : withOutReplaceJoinTableInfo) {
			String joinTableAlias = joinTableInfo.getJoinTableAlias();
			if(replaceEntityAliasMap.containsKey(joinTableAlias)){
				joinTableInfo.setJoinTableAlias(replaceEntityAliasMap.get(joinTableAlias));
			}
			}

		}
		return returnMap;
	}

	/**
	 * 尝试用扩展表或多语言表替换主表
	 * @param whereFilter
	 * @param havingFilter
	 * @return
	 */
	private ExtendReplaceMain tryReplaceMainByExtend(QFilter whereFilter, QFilter havingFilter) {
		// Groups every extension and language join under its main table, keeps the groups that
		// pass all replacement checks, and decides which extension or language table takes over
		// FROM. It returns the resulting maps together with the joins that must stay unchanged.
		if (hasJoinSQLFilter(whereFilter) || hasJoinSQLFilter(getJoinOnFilter()) || hasJoinSQLFilter(havingFilter)) {
			return empty_ExtendReplaceMain;
		}

		tryReplaceMainByLang_prePerformJoin(whereFilter, havingFilter);

		Map<SingleQueryTableInfo, List<SingleQueryTableInfo>> mainExtendTableInfoMap = new HashMap<SingleQueryTableInfo, List<SingleQueryTableInfo>>();
		Map<String, SingleQueryTableInfo> allTableInfoMap = new HashMap<String, SingleQueryTableInfo>(4);
		allTableInfoMap.put(fullObjName, SingleQueryTableInfo.createSingleQueryTableInfoByFromTable(entityType, fullObjName));
		for (JoinTableInfo join : ctx.getJoinTableList()) {
			allTableInfoMap.put(join.getTableAlias(), SingleQueryTableInfo.createSingleQueryTableInfoByJoinTable(join));
		}

		List<JoinTableInfo> withOutReplaceJoinTableInfo = new ArrayList<JoinTableInfo>(2);//不做替换的join表
		for (JoinTableInfo extendJoinTable : ctx.getJoinTableList()) {
			if (extendJoinTable.getJoinTableType() == JoinTableTypeEnum.extend || extendJoinTable.getJoinTableType() == JoinTableTypeEnum.multi_lang) {
				//处理扩展表join信息。
				boolean findMain = false;
				// A main join is one whose alias equals the extension's entity full name;
				// extension and language joins themselves are never mains.
				for (JoinTableInfo mainJoin : ctx.getJoinTableList()) {
					JoinTableTypeEnum joinTableType = mainJoin.getJoinTableType();
					if (joinTableType == JoinTableTypeEnum.extend || joinTableType == JoinTableTypeEnum.multi_lang) {
						continue;
					}
					if (mainJoin.getTableAlias().equalsIgnoreCase(extendJoinTable.getEntityItem().getFullObjectName())) {
						//将join信息合并到主表中
						SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(mainJoin.getTableAlias());
						SingleQueryTableInfo extendTable = allTableInfoMap.get(extendJoinTable.getTableAlias());
						List<SingleQueryTableInfo> singleQueryTableInfos = mainExtendTableInfoMap.get(mainTableInfo);
						if (singleQueryTableInfos == null) {
							singleQueryTableInfos = new ArrayList<SingleQueryTableInfo>(2);
							mainExtendTableInfoMap.put(mainTableInfo, singleQueryTableInfos);
						}
						singleQueryTableInfos.add(extendTable);
						findMain = true;
						break;
					}
				}
				if (!findMain) {
					//join的表中没有主表信息，此时取tableAlias最后一个_前面的部分作为主表别名
					String extendTableAlias = extendJoinTable.getTableAlias();
					int index = extendTableAlias.lastIndexOf("_");
					String mainTableAlias = extendTableAlias.substring(0, index);
					SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(mainTableAlias);
					//没有对应的join表时按entity创建主表信息
					if(mainTableInfo == null){
						mainTableInfo = SingleQueryTableInfo.createSingleQueryTableInfoByFromTable(allCtx.getEntityItem(mainTableAlias).entityType, mainTableAlias);
					}
					SingleQueryTableInfo extendTable = allTableInfoMap.get(extendJoinTable.getTableAlias());
					List<SingleQueryTableInfo> singleQueryTableInfos = mainExtendTableInfoMap.get(mainTableInfo);
					if (singleQueryTableInfos == null) {
						singleQueryTableInfos = new ArrayList<SingleQueryTableInfo>(2);
						mainExtendTableInfoMap.put(mainTableInfo, singleQueryTableInfos);
					}

					singleQueryTableInfos.add(extendTable);
				}
			}else{
				withOutReplaceJoinTableInfo.add(extendJoinTable);
			}
		}
		Map<SingleQueryTableInfo, List<JoinTableInfo>> joinTableToSingleQueryTableInfo = new HashMap<SingleQueryTableInfo, List<JoinTableInfo>>();
		//待替换扩展表及多语言表信息
		if (!mainExtendTableInfoMap.isEmpty()) {
			Map<String, String> replaceAliasMap = new HashMap<String, String>();
			for (Entry<SingleQueryTableInfo, List<SingleQueryTableInfo>> entry : mainExtendTableInfoMap.entrySet()) {
				SingleQueryTableInfo mainJoin = entry.getKey();
				List<SingleQueryTableInfo> extendJoins = entry.getValue();
				boolean canIgnoreJoin = true;
				for (SingleQueryTableInfo extendJoin : extendJoins) {
					// canIgnoreJoin carries over between the extension tables of one main, so once
					// one table fails, the rest of that main's tables are also kept as plain
					// joins.
					canIgnoreJoin = canIgnore(canIgnoreJoin, mainJoin, extendJoin, whereFilter, havingFilter);
					if (canIgnoreJoin) {
						// main表的其他join若连接字段不是main表主键,则不替换
						for (SingleQueryTableInfo join : allTableInfoMap.values()) {
							if (!join.isFromTable() && join != mainJoin && join != extendJoin) {
								if (join.joinTable.getJoinTableAlias().equalsIgnoreCase(mainJoin.getTableAlias())) {
									String pkField = mainJoin.entityType.getPrimaryKey().getAlias();
									if (!join.joinTable.getJoinField().equalsIgnoreCase(pkField)) {
										canIgnoreJoin = false;
										break;
									}
								}
							}
						}
					}
					if(canIgnoreJoin){
						List<JoinTableInfo> joinTableInfos = joinTableToSingleQueryTableInfo.get(mainJoin);
						if(joinTableInfos == null){
							joinTableInfos = new ArrayList<JoinTableInfo>(2);
							joinTableToSingleQueryTableInfo.put(mainJoin, joinTableInfos);
						}
						joinTableInfos.add(extendJoin.joinTable);
					}else{
						withOutReplaceJoinTableInfo.add(extendJoin.joinTable);
					}
				}
			}
			Map<JoinTableInfo, List<JoinTableInfo>> replaceMainJoinTableInfoMap = new HashMap<JoinTableInfo, List<JoinTableInfo>>();
			JoinTableInfo replaceFromJoinTableInfo = null;

			Iterator<Entry<SingleQueryTableInfo, List<JoinTableInfo>>> iterator = joinTableToSingleQueryTableInfo.entrySet().iterator();
			while (iterator.hasNext()){
				Entry<SingleQueryTableInfo, List<JoinTableInfo>> next = iterator.next();
				SingleQueryTableInfo mainTableInfo = next.getKey();
				List<JoinTableInfo> extendTablesList = next.getValue();
				// A joined entry main whose only extension is its language table is not replaced.
				if (mainTableInfo.joinTable != null && extendTablesList.size() == 1 && ORMConfiguration.isEntryEntityType(mainTableInfo.joinTable.getEntityItem().entityType) && extendTablesList.get(0).getJoinTableType() == JoinTableTypeEnum.multi_lang) {
					//分录表只有多语言表时不做替换
					iterator.remove();
					continue;
				}
				for (JoinTableInfo extendJoinTable : extendTablesList) {
					// The first extension of the FROM main becomes the new FROM table. A language
					// table takes it only when the WHERE has no root multi-language is-null
					// condition or the main has other extension tables: for example, name is null
					// with only the language table keeps the main table.
					if(replaceFromJoinTableInfo == null) {
						if(mainTableInfo.isFromTable()){
							if (extendJoinTable.getJoinTableType() != JoinTableTypeEnum.multi_lang) {
								replaceFromJoinTableInfo = extendJoinTable;
								replaceAliasMap.put(mainTableInfo.getTableAlias(), extendJoinTable.getTableAlias());//替换别名
							} else if (extendJoinTable.getJoinTableType() == JoinTableTypeEnum.multi_lang) {
								boolean contiansIsNull = containsIsNullContidion(getWhereFilter());
								if (!contiansIsNull || extendTablesList.size() > 1) {
									replaceFromJoinTableInfo = extendJoinTable;
									replaceAliasMap.put(mainTableInfo.getTableAlias(), extendJoinTable.getTableAlias());//替换别名
								}
							}
						}else{
							//主表为join表时,按其实体全名取对应的join表作为map的key
							String fullObjectName = mainTableInfo.joinTable.getEntityItem().getFullObjectName();
							SingleQueryTableInfo mainTable = allTableInfoMap.get(fullObjectName);
							if(!replaceAliasMap.containsKey(mainTableInfo.joinTable.getTableAlias()) && ((extendJoinTable.getJoinTableType() == JoinTableTypeEnum.multi_lang && !ORMConfiguration.isEntryEntityType(extendJoinTable.getEntityItem().entityType)) || extendJoinTable.getJoinTableType() == JoinTableTypeEnum.extend)){
							replaceAliasMap.put(mainTableInfo.joinTable.getTableAlias(), extendJoinTable.getTableAlias());
							}
							List<JoinTableInfo> joinTableInfos = replaceMainJoinTableInfoMap.get(mainTable.joinTable);
							if(joinTableInfos == null){
								joinTableInfos = new ArrayList<JoinTableInfo>(2);
								replaceMainJoinTableInfoMap.put(mainTable.joinTable, joinTableInfos);
							}
							joinTableInfos.add(extendJoinTable);
						}

					}else{
						// Once FROM is replaced, extensions of mains without a parent are listed
						// under the FROM replacement if it is a plain join, or else under the join
						// named by cutting its alias at the last underscore.
						if(mainTableInfo.joinTable == null || mainTableInfo.joinTable.getEntityItem() == null|| mainTableInfo.joinTable.getEntityItem().getParentEntityItem() == null){
							List<JoinTableInfo> joinTableInfos = replaceMainJoinTableInfoMap.get(replaceFromJoinTableInfo);
							JoinTableTypeEnum joinTableType = replaceFromJoinTableInfo.getJoinTableType();
							if (joinTableInfos == null) {
								joinTableInfos = new ArrayList<JoinTableInfo>(2);
							}
							joinTableInfos.add(extendJoinTable);
							if (joinTableType != JoinTableTypeEnum.multi_lang && joinTableType != JoinTableTypeEnum.extend){
								replaceMainJoinTableInfoMap.put(replaceFromJoinTableInfo, joinTableInfos);
							}else{
								String tableAlias = replaceFromJoinTableInfo.getTableAlias();
								int index = tableAlias.lastIndexOf("_");
								tableAlias = tableAlias.substring(0,index);
								SingleQueryTableInfo singleQueryTableInfo = allTableInfoMap.get(tableAlias);
								if(singleQueryTableInfo != null && singleQueryTableInfo.joinTable != null){
									replaceMainJoinTableInfoMap.put(singleQueryTableInfo.joinTable, joinTableInfos);
								}
							}
						}else{
							//主表为join表时,按其实体全名取对应的join表作为map的key
							String fullObjectName = mainTableInfo.joinTable.getEntityItem().getFullObjectName();
							SingleQueryTableInfo mainTable = allTableInfoMap.get(fullObjectName);
							if(!replaceAliasMap.containsKey(mainTableInfo.joinTable.getTableAlias()) && ((extendJoinTable.getJoinTableType() == JoinTableTypeEnum.multi_lang && !ORMConfiguration.isEntryEntityType(extendJoinTable.getEntityItem().entityType))
									|| extendJoinTable.getJoinTableType() == JoinTableTypeEnum.extend)){
								replaceAliasMap.put(mainTableInfo.joinTable.getTableAlias(), extendJoinTable.getTableAlias());
							}
							List<JoinTableInfo> joinTableInfos = replaceMainJoinTableInfoMap.get(mainTable.joinTable);
							if(joinTableInfos == null){
								joinTableInfos = new ArrayList<JoinTableInfo>(2);
								replaceMainJoinTableInfoMap.put(mainTable.joinTable, joinTableInfos);
							}
							joinTableInfos.add(extendJoinTable);
						}
					}
				}
			}

			// The alias map stays installed until the handle is closed, and createQueryParameter
			// clears it again in its finally block.
			ctx.setReplaceEntityAliasMap(replaceAliasMap);
			JoinTableInfo aReplaceFromJoinTableInfo = replaceFromJoinTableInfo;
			return new ExtendReplaceMain(){

				@Override
				public void close() {
					ctx.setReplaceEntityAliasMap(null);
				}

				@Override
				public Map<JoinTableInfo, List<JoinTableInfo>> replaceMainJoinTableInfoMap() {
					return replaceMainJoinTableInfoMap;
				}

				@Override
				public JoinTableInfo replaceFromJoinTableInfo() {
					return aReplaceFromJoinTableInfo;
				}

				@Override
				public List<JoinTableInfo> withOutReplaceJoinTableInfo() {
					return withOutReplaceJoinTableInfo;
				}
			};
		} else {
			return empty_ExtendReplaceMain;
		}
	}



	/**
	 * Each selected field, and each component of an expression field without an entity alias, must
	 * pass ignoreForExtend for the main table to be dropped.
	 */
	private boolean canReplaceByExtend_selectFields(SingleQueryTableInfo mainJoin) {
		String joinFullObjectAliasName = mainJoin.getTableAlias();
		String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();
		for (PropertyField pf : selectFields) {
			String fullObjectAliasName = pf.getEntityAlias();
			if (StringUtils.isEmpty(fullObjectAliasName)) {
				Collection<PropertyField> propertyFields = pf.getPropertySegExpress().getPropertyFields();
				if (propertyFields != null && propertyFields.size() > 0) {
					for (PropertyField mulField : propertyFields) {
						String entityAlias = mulField.getEntityAlias();
						if(!ignoreForExtend(mainJoin, pk, joinFullObjectAliasName, entityAlias, mulField,selectFields)){
							return false;
						}
					}
				}
			}
			if(!ignoreForExtend(mainJoin, pk, joinFullObjectAliasName, fullObjectAliasName, pf,selectFields)){
				return false;
			}
		}
		return true;
	}


	/**
	 * Fails when a selected field on the same object is a GL multi-language field. On the main
	 * alias, each non-key component must belong to a table group, which marks it as stored outside
	 * the main table.
	 */
	private boolean ignoreForExtend(SingleQueryTableInfo mainJoin, String pk, String joinFullObjectAliasName, String entityAlias, PropertyField field, PropertyField[] selectFields) {
		if(!hasMultiGlLangProperty(Arrays.asList(selectFields),field)){
			return false;
		}
		if (joinFullObjectAliasName.equals(entityAlias)) {
			List<PropertyField> pfs = new ArrayList<>();
			if (field.isExpress()) {
				pfs.addAll(field.getPropertySegExpress().getPropertyFields());
			} else {
				pfs.add(field);
			}
			for (PropertyField pf : pfs) {
				if (joinFullObjectAliasName.equals(pf.getFullObjectName())) {
					if (!pf.getName().equals(pk)) {
						IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
						String tableGroup = pType.getTableGroup();
						if (!StringUtils.isEmpty(tableGroup)) {
							continue;
						}
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns false when any selected component on the same object as the field is both
	 * multi-language and a GL field; true means no such field exists.
	 */
	private boolean hasMultiGlLangProperty(List<PropertyField> fields, PropertyField field) {
		List<PropertyField> tempFields = new ArrayList<>();
		for(PropertyField tempField : fields){
			if(tempField.isExpress()){
				tempFields.addAll(tempField.getPropertySegExpress().getPropertyFields());
			}else{
				tempFields.add(tempField);
			}
		}
		List<PropertyField> pfs = new ArrayList<>();
		if (field.isExpress()) {
			pfs.addAll(field.getPropertySegExpress().getPropertyFields());
		} else {
			pfs.add(field);
		}
		for(PropertyField pf : pfs){
			for(PropertyField tempField : tempFields){
				if(pf.getFullObjectName().equalsIgnoreCase(tempField.getFullObjectName())){
					if(tempField.isMultiLangProperty() && tempField.isGLField()){
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Only checked when ORDER BY goes into SQL. Expressions fail; on the main object a non-key
	 * property must exist and either have a table group or be multi-language.
	 */
	private boolean canReplaceByExtend_orderBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo extendJoin, String pk) {
		if (orderByOnSQL) {
			for (OrderByInfo ob : getOrderInfoList()) {
				String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
				PropertySegExpress pe = ob.getPropertySegExpress();
				if (pe == null || pe.isExpress()) {
					return false;
				}
				if (!ob.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
					continue;
				}
				PropertyField pf = pe.getPropertyField();
				if (pf.getName().equals(pk)) {
					continue;
				}
				IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
				if (pType == null) {
					return false;
				}
				String tableGroup = pType.getTableGroup();
				if (StringUtils.isEmpty(tableGroup) && !pf.isMultiLangProperty()) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * The same rules as for extension order-by, applied to group-by whether or not ORDER BY goes
	 * into SQL.
	 */
	private boolean canReplaceByExtend_groupBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo extendJoin, String pk) {
		for (GroupByInfo gb : getGroupByInfoList()) {
			String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
			PropertySegExpress pe = gb.getPropertySegExpress();
			if (pe == null || pe.isExpress()) {
				return false;
			}
			if (!gb.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
				continue;
			}
			PropertyField pf = pe.getPropertyField();
			if (pf.getName().equals(pk)) {
				continue;
			}
			IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
			if (pType == null) {
				return false;
			}
			String tableGroup = pType.getTableGroup();
			if (StringUtils.isEmpty(tableGroup) && !pf.isMultiLangProperty()) {
				return false;
			}
		}
		return true;
	}

	private boolean canReplaceByExtend_QFilter(SingleQueryTableInfo mainJoin, SingleQueryTableInfo extendJoin, String pk, QFilter whereFilter) {
		if (whereFilter != null) {
			// First pass collects the properties referenced by the filters and the select list;
			// the second pass rejects full-text matches and IN lists large enough to become temp
			// tables, then checks each referenced property.
			List<QFilter> segs = new ArrayList<>(16);
			segs.add(whereFilter);
			for (QFilterNest nest : whereFilter.getNests(true)) {
				segs.add(nest.getFilter());
			}
			String mainFullObjectName = mainJoin.getTableAlias();
			List<PropertyField> tempFields = new ArrayList<>();
			for (QFilter f : segs) {
				if (QMatches.isFtlike(f)) {
					continue;
				}
				PropertyField pf = f.__getParsedProperty(ctx);
				if (f.isExpressValue()) {
					PropertyField tempPF = f.__getParsedExpressValue(ctx);// right
					if (tempPF != null) {
						if (tempPF.isExpress()) {
							tempFields.addAll(tempPF.getPropertySegExpress().getPropertyFields());
						} else {
							tempFields.add(tempPF);
						}
					} else {
						tempFields.add(pf);
					}
				} else {
					tempFields.add(pf);
				}
			}
			for (PropertyField selectField : selectFields) {
				if (selectField.isExpress()) {
					tempFields.addAll(selectField.getPropertySegExpress().getPropertyFields());
				} else {
					tempFields.add(selectField);
				}
			}
			for (QFilter f : segs) {
				if (QMatches.isFtlike(f)) {
					return false;
				}
				if (canToTempTable(f)) {
					return false;
				}
				PropertyField pf = f.__getParsedProperty(ctx);
				//left
				if (f.isExpressValue()) {
					PropertyField valuePF = f.__getParsedExpressValue(ctx);// right
					if (valuePF == null) {
						valuePF = pf;
					}
					if (valuePF == null || !extendHasProperty(tempFields, valuePF, mainFullObjectName, mainJoin, pk, false)) {
						return false;
					}
				} else {
					if (!extendHasProperty(tempFields, pf, mainFullObjectName, mainJoin, pk, false)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * A non-key main property must have a table group or be multi-language. A primary key
	 * reference passes only if some collected field of the same object has a table group. For
	 * example, bill.id = ? passes beside a selected extension field, but fails on its own.
	 */
	private boolean extendHasProperty(List<PropertyField> tempFields, PropertyField rootPF, String mainFullObjectName, SingleQueryTableInfo mainJoin, String pk, boolean isMatchPF) {
		rootPF = ctx.putPerformJoinField(rootPF);
		if (rootPF != null) {
			List<PropertyField> pfs = new ArrayList<>();
			if (rootPF.isExpress()) {
				pfs.addAll(rootPF.getPropertySegExpress().getPropertyFields());
			} else {
				pfs.add(rootPF);
			}

			for (PropertyField pf : pfs) {
				if (pf != null && mainFullObjectName.equals(pf.getFullObjectName())) {
					if (!pf.getName().equals(pk)) {
						IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
						if (pType == null) {
							return false;
						}
						String tableGroup = pType.getTableGroup();
						if (StringUtils.isEmpty(tableGroup) && !pf.isMultiLangProperty()) {
							return false;
						}
					} else {
						boolean existExtend = false;
						for (PropertyField field : tempFields) {
							if (pf != null && field != null && pf.getFullObjectName().equalsIgnoreCase(field.getFullObjectName())) {
								IDataEntityProperty pType = field.getPeropertyType();
								if (pType == null) {
									continue;
								} else {
									String tableGroup = pType.getTableGroup();
									if (!StringUtils.isEmpty(tableGroup)) {
										existExtend = true;
										break;
									}
								}
							}
						}
						if (!existExtend) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns false only when the field's parent join property is of the ItemClassProp class, its
	 * alias is that property's name plus .id ignoring case, shouldSelectPk is off, and no select
	 * field of either query has the same alias. Any exception is logged and the field is kept.
	 */
	private boolean returnMultiKTypeInnerField(PropertyField field, SingleQuery subQuey) {
		try {
			EntityItem entityItem = allCtx.getEntityItem(field.getFullObjectName());
			EntityItemJoinProperty joinProperty = entityItem.joinProperty;
			if (joinProperty == null){
				return true;
			}
			IDataEntityProperty parentJoinPropertyType = joinProperty.getParentJoinPropertyType();
			if(parentJoinPropertyType == null || !"kd.bos.entity.property.ItemClassProp".equalsIgnoreCase(parentJoinPropertyType.getClass().getName())){
				return true;
			}
			String name = parentJoinPropertyType.getName();
			if(!(name + ".id").equalsIgnoreCase(field.getAlias())){
				return true;
			}
			if (shouldSelectPk || selectFieldContainthisField(field,subQuey)) {
				return true;
			}
			return false;
		}catch (Exception e){
			log.error("judge error:",e);
			return true;
		}
	}

	/**
	 * Compares trimmed aliases ignoring case, first in this query and then in the given query.
	 */
	private boolean selectFieldContainthisField(PropertyField field,SingleQuery subQuey) {
		for (PropertyField selectField : selectFields) {
			if(field.getAlias().trim().equalsIgnoreCase(selectField.getAlias().trim())){
				return true;
			}
		}
		for (PropertyField selectField : subQuey.getSelectFields()) {
			if(field.getAlias().trim().equalsIgnoreCase(selectField.getAlias().trim())){
				return true;
			}
		}
		return false;
	}

	/**
	 * For the final query, inner fields are dropped and only fields the user selected are kept.
	 */
	void removeUselessField(boolean finallySingleQuery,boolean removeInnerField) {
		if(finallySingleQuery && removeInnerField) {
			List<PropertyField> pfs = new ArrayList<>(selectFields.length);
			PropertyField[] userSelectFields = allCtx.getUserSelectFields();
			for (PropertyField pf : selectFields) {
				if (!pf.isInnerField()) {
						if(userFieldsContains(pf, userSelectFields)) {
							pfs.add(pf);
						}
				}
			}
			if (pfs.size() < selectFields.length) {
				selectFields = pfs.toArray(new PropertyField[pfs.size()]);
				shouldRebuildSQL = true;
			}
		}
	}

	/**
	 * A match is the same object, the same full name ignoring case, or the same alias ignoring
	 * case.
	 */
	private boolean userFieldsContains(PropertyField pf, PropertyField[] userSelectFields) {
		for(PropertyField tempField : userSelectFields){
			if(pf == tempField ||
					pf.getFullName().toLowerCase(Locale.ENGLISH).equals(tempField.getFullName().toLowerCase(Locale.ENGLISH)) ||
					pf.getAlias().toLowerCase(Locale.ENGLISH).equals(tempField.getAlias().toLowerCase(Locale.ENGLISH))){
				return true;
			}
		}
		return false;
	}

	private boolean canIgnore(boolean canIgnoreJoin, SingleQueryTableInfo mainJoin, SingleQueryTableInfo extendJoin, QFilter whereFilter, QFilter havingFilter) {
		// An INNER join on either side blocks replacement; then select fields, where, having, the
		// extension's ON filter, order-by and group-by are checked in turn, stopping at the first
		// failure.
		if (!mainJoin.isFromTable()) {
			canIgnoreJoin &= mainJoin.joinTable.getJoin() != JoinHint.INNER;
		}
		if (!extendJoin.isFromTable()) {
			canIgnoreJoin &= extendJoin.joinTable.getJoin() != JoinHint.INNER;
		}

		canIgnoreJoin &= canReplaceByExtend_selectFields(mainJoin);
		if (canIgnoreJoin) {
			String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();
			canIgnoreJoin &= canReplaceByExtend_QFilter(mainJoin, extendJoin, pk, whereFilter);
			if (canIgnoreJoin) {
				canIgnoreJoin &= canReplaceByExtend_QFilter(mainJoin, extendJoin, pk, havingFilter);
			}
			if (canIgnoreJoin && extendJoin.joinTable.getJoinFilters() != null) {
				canIgnoreJoin &= canReplaceByExtend_QFilter(mainJoin, extendJoin, pk, extendJoin.joinTable.getJoinFilters());
			}
			if (canIgnoreJoin) {
				canIgnoreJoin &= canReplaceByExtend_orderBy(mainJoin, extendJoin, pk);
			}
			if (canIgnoreJoin) {
				canIgnoreJoin &= canReplaceByExtend_groupBy(mainJoin, extendJoin, pk);
			}
		}
		return canIgnoreJoin;
	}

	/**
	 * Looks for a multi-language property named without a dot, that is on the root object,
	 * compared with is null or with the empty-value marker, and searches all nests recursively.
	 * For example, name is null matches, entry.name is null does not.
	 */
	private boolean containsIsNullContidion(QFilter whereFilter) {
		if (whereFilter == null)
			return false;
		String filterProperty = whereFilter.getProperty();
		PropertyField field = whereFilter.__getParsedProperty(ctx);
		if (field != null) {
			if (field.isMultiLangProperty() && filterProperty != null && filterProperty.trim().indexOf(".") == -1) {
				if (whereFilter.getCP().trim().toLowerCase(Locale.ENGLISH).equals("is null")
						|| whereFilter.getValue() instanceof QEmptyValue) {
					return true;
				}
			}
		}
		List<QFilterNest> nests = whereFilter.getNests(true);
		for (QFilterNest nest : nests) {
			if (containsIsNullContidion(nest.getFilter())) {
				return true;
			}
		}
		return false;

	}

	private boolean canToTempTable(QFilter filter) {
		if (filter == null) {
			return false;
		}
		// Any non-column comparison whose operator contains in, ignoring case, counts; it matches
		// when the number of distinct values reaches the temp-table threshold from the hint.
		if (!filter.isExpressValue() && filter.getCP() != null && filter.getCP().toLowerCase().indexOf("in") != -1) {
			Object value = filter.getValue();
			if (value != null) {
				Object[] params = QFilterUtil.getWithoutDuplicateInValues(value);
				int size = params.length;
				return size >= ORMUtil.toTempTableSize(ctx == null ? null : ctx.getORMHint());
			}
		}
		return false;
	}

	/**
	 * Only ItemClassProp fields can be non-removable. Such a field is kept when an order-by on its
	 * object sorts by a deeper property, or when the user selects a sub-property. For example,
	 * field bill.mat with selected bill.mat.name gives mat.name after dropping the root prefix,
	 * which starts with mat., so it is kept.
	 */
	private boolean isRemovableFieldOfItemClassProp(PropertyField field) {
		//只有物料字段会出现一对多进而导致数据重复
		if ("kd.bos.entity.property.ItemClassProp".equalsIgnoreCase(field.getPeropertyType().getClass().getName())) {
			//排序字段
			for (OrderByInfo orderByInfo : this.getAllOrderByList()) {
				if (field.getFullName().equalsIgnoreCase(orderByInfo.getFullObjectName())) {
					String orderByInfoFullName = orderByInfo.getPropertySegExpress().getPropertyField().getFullName();
					String[] split = orderByInfoFullName.split(orderByInfo.getFullObjectName());
					if (split.length > 1) {
						return false;
					}
				}
			}
			String rootName = this.getAllCtx().getMainEntityItem().getFullObjectName();
			int rootNamePrefixSize = (rootName + '.').length();
			PropertyField[] userSelectFields = this.getAllCtx().getUserSelectFields();
			String fieldFullName = field.getFullName();
			if (fieldFullName.startsWith(rootName + '.')) {
				fieldFullName = fieldFullName.substring(rootNamePrefixSize);
			}
			if (!StringUtils.isEmpty(fieldFullName)) {
				for (PropertyField userSelectField : userSelectFields) {
					String userSelectFieldFullName = userSelectField.getFullName();
					if(userSelectFieldFullName.startsWith(rootName +'.')){
						userSelectFieldFullName = userSelectFieldFullName.substring(rootNamePrefixSize);
					}
					if (userSelectFieldFullName.startsWith(fieldFullName + '.')) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public List<QFilter> getPageFilter() {
		return pageFilter;
	}

	public void setPageFilter(List<QFilter> pageFilter) {
		this.pageFilter = pageFilter;
	}

	/**
	 * A non-empty page filter list switches to the union path; otherwise the plain query runs with
	 * peeking size -1.
	 */
	private DataSet queryWithByPage(String algoKey, boolean finallySingleQuery, boolean removeInnerField) {
		List<QFilter> pageFilter = getPageFilter();
		if (pageFilter != null && pageFilter.size() > 0) {
			return getPageDataSet(algoKey, finallySingleQuery, removeInnerField);
		}
		return (DataSet) query(algoKey, finallySingleQuery, -1,removeInnerField);
	}



	/**
	 * On the page path, the unioned rows are wrapped in a new PeekingDataSet over their iterator,
	 * and inner fields are kept.
	 */
	private PeekingDataSet queryPeekingByPage(String algoKey, boolean finallySingleQuery, int peekingSize) {
		List<QFilter> pageFilter = getPageFilter();
		if (pageFilter != null && pageFilter.size() > 0) {
			DataSet dataSet = getPageDataSet(algoKey, finallySingleQuery, false);
			final Iterator<Row> iterator = dataSet.iterator();
			return new PeekingDataSet("PeekingDataSet", iterator, dataSet.getRowMeta(), peekingSize);
		}
		return (PeekingDataSet) query(algoKey, finallySingleQuery, peekingSize, false);
	}

	/**
	 * Runs the base query and one query per page filter, with SQL ordering off and no TOP, unions
	 * the results, then sorts and applies top in memory. A join-filter snapshot taken before each
	 * query is put back on the query just run, so the next derived query starts without the ON
	 * filters that query added. Afterwards this instance keeps orderByOnSQL false and an empty
	 * page filter.
	 */
	private DataSet getPageDataSet(String algoKey, boolean finallySingleQuery, boolean removeInnerField) {
		boolean isOrderbyOnSql = isOrderByOnSQL();
		String[] orderBys = getOrderBys();
		int top = this.top;
		setOrderByOnSQL(false);
		Map<String, QFilter> bakJoinFilterMap = bakJoinQFilter(this);
		SingleQuery singleQuery = optRebuild();
		DataSet dataSet = (DataSet) singleQuery.query(algoKey, false, -1,removeInnerField);
		singleQuery.setAllJoinFilterMap(bakJoinFilterMap);
		for (QFilter filter : singleQuery.pageFilter) {
			bakJoinFilterMap = bakJoinQFilter(singleQuery);
			// optResetFilter replaces the root where filter in the shared map, so each page query
			// sees only its page's filter.
			singleQuery = singleQuery.optResetFilter(filter);
			dataSet = dataSet.union((DataSet) singleQuery.query(algoKey, false, -1,removeInnerField));
			singleQuery.setAllJoinFilterMap(bakJoinFilterMap);
		}
		if (isOrderbyOnSql && orderBys != null && orderBys.length > 0) {
			dataSet = dataSet.orderBy(orderBys);
		}
		if (top > 0 && finallySingleQuery) {
			dataSet = dataSet.top(top);
		}
		setPageFilter(null);
		return dataSet;
	}

	/**
	 * Order-bys in their string form are used for the in-memory sort; the list is empty when none
	 * are owned.
	 */
	private String[] getOrderBys() {
		List<OrderByInfo> orderBys = this.getOrderInfoList();
		List<String> orderbyArray = new ArrayList<>(2);
		if (orderBys != null && !orderBys.isEmpty()) {
			for (OrderByInfo orderByInfo : orderBys) {
				orderbyArray.add(orderByInfo.toString());
			}
		}
		return orderbyArray.toArray(new String[orderbyArray.size()]);
	}

	/**
	 * A shallow copy: new map, same QFilter objects.
	 */
	private Map<String, QFilter> bakJoinQFilter(SingleQuery query) {
		Map<String, QFilter> joinFilterMap = new HashMap<>(2);
		if (query.getAllJoinFilterMap() != null && query.getAllJoinFilterMap().size() > 0) {
			Iterator<Map.Entry<String, QFilter>> iterator = query.getAllJoinFilterMap().entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, QFilter> entry = iterator.next();
				joinFilterMap.put(entry.getKey(), entry.getValue());
			}
		}
		return joinFilterMap;
	}

	/**
	 * Distinct is skipped when the hint disables it. Otherwise a multi-select basedata join
	 * requires it when DISTINCT is enabled for such data, or when none of its fields are selected
	 * and no equality filter fixes it to one value. If this check throws, any multi-select
	 * basedata join requires distinct.
	 */
	private boolean needDistinct() {
		ORMHint ormHint = allCtx.getORMHint();
		if (ormHint != null && ormHint.getDistinctDisable() != null && ormHint.getDistinctDisable()) {
			return false;
		}
		try {
			for (JoinTableInfo join : ctx.getJoinTableList()) {
				EntityItem ei = join.getEntityItem();
				if (!ORMConfiguration.isMulBasedata(ei.entityType)) {
					continue;
				}
				if (distinctEnableWhenMultiSelectBaseData()) {
					return true;
				}
				if (!hasMulBasedataFields(ei) && !hasMulBasedataEQQFilter(ei)) {
					return true;
				}
			}
			return false;
		}catch (Exception e) {
			log.info("parse needDistinct error {}", e.getMessage());
			for (JoinTableInfo join : ctx.getJoinTableList()) {
				EntityItem ei = join.getEntityItem();
				if (ORMConfiguration.isMulBasedata(ei.entityType)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Matches by entity name on the field's entity type, or on any ancestor of the field's
	 * property entity item.
	 */
	private boolean hasMulBasedataFields(EntityItem ei) {
		String name = ei.entityType.getName();
		for (PropertyField field : selectFields) {
			IDataEntityType entityType = field.getEntityType();
			if (entityType != null) {
				if (name.equals(entityType.getName())) {
					return true;
				}
			}

			if (field.getPropertyItem() != null) {
				EntityItem entityItem = field.getPropertyItem().getEntityItem();
				while (entityItem != null) {
					IDataEntityType entityType1 = entityItem.entityType;
					if (entityType1 == null) {
						break;
					}
					if (name.equals(entityType1.getName())) {
						return true;
					}
					entityItem = entityItem.getParentEntityItem();
				}
			}
		}
		return false;
	}

	/**
	 * In the where filter, the first matching recombined piece decides: without nests it pins a
	 * single value (true), with nests it does not (false). Join filters count only when a matching
	 * piece has no nests.
	 */
	private boolean hasMulBasedataEQQFilter(EntityItem ei) {
		QFilter whereFilter = this.getWhereFilter();
		if (whereFilter == null) {
			return false;
		}
		QFilter[] recombine = whereFilter.recombine();
		for (QFilter recombineQFilter : recombine) {
			if (isMultBasedatEQQFilter(recombineQFilter, ei)) {
				if (recombineQFilter.getNests(true).size() == 0) {
					return true;
				} else {
					return false;
				}
			}
		}
		Map<String, QFilter> allJoinFilterMap = this.getAllJoinFilterMap();
		if (allJoinFilterMap != null && allJoinFilterMap.size() > 0) {
			Collection<QFilter> values = allJoinFilterMap.values();
			for (QFilter filter : values) {
				if (filter == null) {
					continue;
				}
				recombine = filter.recombine();
				for (QFilter recombineQFilter : recombine) {
					if (isMultBasedatEQQFilter(recombineQFilter, ei) && recombineQFilter.getNests(true).size() == 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isMultBasedatEQQFilter(QFilter filter, EntityItem ei) {
		// Join filters on TMP_ temp tables are ignored. The object is found from the property path
		// under the root name; join filters whose path is not found retry with the raw property
		// path.
		if (filter == null || (filter.isJoinFilter() && filter.getProperty().contains("@TMP_"))) {
			return false;
		}
		String rootName = ctx.getMainEntityItem().getFullObjectName();
		PropertyField field = SelectFields.parseFrom(filter.getProperty()).createPropertyFields(rootName).get(0);
		String filterProperty = ORMUtil.getFullObjectName(rootName, field);
		if (rootName.equals(filterProperty)) {
			filterProperty = filter.getProperty();
		}
		String fullObjName;
		int index = filterProperty.lastIndexOf(".");
		fullObjName = filterProperty;

		if (index != -1) {
			fullObjName = fullObjName.substring(0, index);
			String prefix = rootName + '.';
			if (!fullObjName.startsWith(prefix)) {
				fullObjName = prefix + fullObjName;
			}
		} else {
			fullObjName = rootName;
		}
		EntityItem entityItem = ctx.getEntityItem(fullObjName);
		if (entityItem == null) {
			if (filter.isJoinFilter()) {
				filterProperty = filter.getProperty();
				index = filterProperty.lastIndexOf(".");
				if (index != -1) {
					fullObjName = filterProperty.substring(0, index);
				} else {
					fullObjName = rootName;
				}
				entityItem = ctx.getEntityItem(fullObjName);
				if (entityItem == null) {
					return false;
				}
				return isMultiSelectEq(entityItem.entityType, filter, ei, field);
			}
			return false;
		}
		return isMultiSelectEq(entityItem.entityType, filter, ei, field);
	}

	/**
	 * A multi-select basedata matches with = or a one-value IN, unless an ancestor is an entry or
	 * multi-select basedata. Otherwise a single path ending in .fbasedataid.name or
	 * .fbasedataid.number is resolved: mulbd.fbasedataid.name = ? checks the object root.mulbd.
	 */
	private boolean isMultiSelectEq(IDataEntityType entityType, QFilter filter, EntityItem ei, PropertyField field) {
		if (entityType != null && ORMConfiguration.isMulBasedata(entityType)) {
			if (ei.entityType.getName().equalsIgnoreCase(entityType.getName()) && (filter.getCP().equals("=") || (filter.getCP().equals("in") && QFilterUtil.getValueSize(filter.getOriginValue()) == 1))) {
				if (parentIsEntry(ei)) {
					return false;
				}
				return true;
			}
		} else {
			List<String> fullPropertyNames = field.getPropertySegExpress().getFullPropertyNames();
			if (fullPropertyNames.size() == 1) {
				String propertyName = fullPropertyNames.get(0);
				if (propertyName.endsWith(".name") || propertyName.endsWith(".number")) {
					String propertyNamePrefix = propertyName.substring(0,propertyName.lastIndexOf("."));
					if (propertyNamePrefix.endsWith(".fbasedataid")) {
						propertyNamePrefix = propertyNamePrefix.substring(0,propertyNamePrefix.lastIndexOf("."));
						String rootname = allCtx.getMainEntityItem().getFullObjectName();
						if (!propertyNamePrefix.startsWith(rootname + '.')) {
							propertyNamePrefix = rootname + '.' + propertyNamePrefix;
						}
						EntityItem entityItem = ctx.getEntityItem(propertyNamePrefix);
						if (entityItem != null && entityItem.entityType != null && ORMConfiguration.isMulBasedata(entityItem.entityType) && ei.entityType.getName().equalsIgnoreCase(entityItem.entityType.getName()) && (filter.getCP().equals("=") || (filter.getCP().equals("in") && QFilterUtil.getValueSize(filter.getOriginValue()) == 1))) {
							if (parentIsEntry(entityItem)) {
								return false;
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks only ancestors, not the item itself, walking up until an entry or multi-select
	 * basedata entity is found.
	 */
	private boolean parentIsEntry(EntityItem ei) {
		if (ei == null) {
			return false;
		}
		boolean isEntry = false;
		while (true) {
			ei = ei.getParentEntityItem();
			if (ei == null) {
				break;
			}
			if (ei.entityType != null && (ORMConfiguration.isEntryEntityType(ei.entityType) || ORMConfiguration.isMulBasedata(ei.entityType))) {
				isEntry = true;
				break;
			}
		}
		return isEntry;
	}

	/**
	 * Read per tenant from the current request context on each call.
	 */
	private boolean distinctEnableWhenMultiSelectBaseData() {
		return ORMConfig.DISTINCT_ENABLE.getBoolean(RequestContext.get().getTenantId());
	}

	/**
	 * close is redeclared without exceptions so try-with-resources needs no catch.
	 */
	private interface LangReplaceMain extends AutoCloseable {
		void close();

		Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap();

		JoinTableInfo replaceFromJoinTableInfo();
	}

	/**
	 * Like LangReplaceMain, but each main maps to a list of extension joins, and the joins left
	 * unreplaced are exposed for redirection.
	 */
	private interface ExtendReplaceMain extends AutoCloseable {
		void close();

		Map<JoinTableInfo, List<JoinTableInfo>> replaceMainJoinTableInfoMap();

		JoinTableInfo replaceFromJoinTableInfo();
		List<JoinTableInfo> withOutReplaceJoinTableInfo();

	}

	/**
	 * Holds the SQL text, the parameters in placeholder order, and the where filter used to build
	 * them.
	 */
	public static class QueryParameter {
		String sql;
		Object[] params;
		QFilter genQueryParameterWhereQFilter;

		/**
		 * Null or empty arrays are ignored; the first non-empty array is kept by reference and
		 * later ones are concatenated, so [a] plus [b, c] becomes [a, b, c].
		 */
		private void addParams(Object[] params) {
			if (params != null && params.length > 0) {
				if (this.params == null || this.params.length == 0) {
					this.params = params;
				} else {
					Object[] both = new Object[this.params.length + params.length];
					System.arraycopy(this.params, 0, both, 0, this.params.length);
					System.arraycopy(params, 0, both, this.params.length, params.length);
					this.params = both;
				}
			}
		}

		public String toString() {
			return sql;
		}

		public String getSql() {
			return sql;
		}

		public Object[] getParams() {
			return params;
		}
	}

	/**
	 * Returns a null unreplaced-join list; replaceJoinFieldForExtend returns early because the map
	 * is empty, so that list is never read.
	 */
	private static final ExtendReplaceMain empty_ExtendReplaceMain = new ExtendReplaceMain(){

		@Override
		public void close() {

		}

		@Override
		public Map<JoinTableInfo, List<JoinTableInfo>> replaceMainJoinTableInfoMap() {
			return Collections.EMPTY_MAP;
		}

		@Override
		public JoinTableInfo replaceFromJoinTableInfo() {
			return null;
		}

		@Override
		public List<JoinTableInfo> withOutReplaceJoinTableInfo() {
			return null;
		}
	};
}
