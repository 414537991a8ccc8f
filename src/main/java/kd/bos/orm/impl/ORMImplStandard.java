/*
 * Runs entity queries, counts and aggregates by turning an entity name, a select list and QFilters
 * into a MultiQuery over one or more SQL sub-queries. Every path goes through doCreateMultiQuery
 * or MultiQuery.create after the entity type and DB route are resolved. doCreateMultiQuery also
 * audits the request, can coerce filter values to column types, rewrites '*' select entries and
 * appends filters taken from filter-type properties. queryDataSet adds interceptor pre/post steps
 * and DataSet paging, while count and aggregate try to merge sub-queries into one SQL and fall
 * back to MultiQuery's own methods. All calls share the instance's ormHint, entityTypeCache and
 * optimization, and a static dump-on-error flag kept current by a configuration observer.
 */
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.audit.Audit;
import kd.bos.audit.orm.NoFilterQuery;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IFilterProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMContext;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.interceptor.InnerParam;
import kd.bos.orm.interceptor.ORMInterceptor;
import kd.bos.orm.interceptor.itemclass.ItemClassSelectFieldInterceptor;
import kd.bos.orm.interceptor.relevance.OrderByRelevanceInterceptor;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * Use standard implementation to do orm operation.
 */
public abstract class ORMImplStandard extends ORMImplBase {

	private static final Log log = LogFactory.getLog("ORM");

	/**
	 * Audit channel keys checked in doCreateMultiQuery; when enabled, a query with an empty select
	 * list or one containing '*' is recorded with a stack trace.
	 */
	private static final String AUDIT_ORM_EMPTY_SELECTFIELDS = "orm,orm_empty_selectfields";
	private static final String AUDIT_ORM_WITHALL_SELECTFIELDS = "orm,orm_withall_selectfields";
	
	/**
	 * The cache, hint and optimization handed to the base class are the shared state that every
	 * query built below reads.
	 */
	public ORMImplStandard(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization) {
		super(entityTypeCache, ormHint, optimization);
	}

	@Override
	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top) {
		// The select list comes from the entity's metadata, so the caller names no fields.
		String selectFields = new SelectFieldBuilder(entityName, entityTypeCache).buildSelectFields(true);
		return query(entityName, selectFields, filters, orderBys, top);
	}

	@Override
	protected DataSet queryDataSet(String algoKey, final String entityName, final String selectFields, final boolean shouldSelectPK, final QFilter[] filters,
			final String groupBys, final QFilter[] havings, final String orderBys, final int from, final int length, final Distinctable distinctable) {
		// Paging is normalised before building: a negative from becomes 0, and a negative length
		// means unlimited (_top -1, _length Integer.MAX_VALUE). Otherwise _top is the end row,
		// e.g. from 10, length 20 gives _top 30.
		int _from = from, _length = length, _top;
		if (_from < 0)
			_from = 0;
		if (_length < 0) {
			_top = -1;
			_length = Integer.MAX_VALUE;
		} else {
			_top = _from + _length;
		}
		// With no order-by, cost-based optimisation is switched on in the shared ormHint; nothing
		// in this method turns it back off.
		if(orderBys == null || orderBys.length() == 0) {
			ormHint.setOrmOptOnCost(true);
		}
		
		// The ORMContext is closed when the block ends; its distinct-disable flag is copied into
		// the hint before any query is built.
		try (ORMContext ormContext = ORMContext.get()) {
			ormHint.setDistinctDisable(ormContext.isDistinctDisable());
			InnerParam param = buildParam(entityName, selectFields, filters, groupBys, havings, orderBys, shouldSelectPK, ormHint, _length, _top, _from);
			List<ORMInterceptor> interceptors = getInterceptors();
			// Interceptors run in list order and each one receives the previous one's output.
			// Entity, fields, filters, grouping, ordering, top and length for the query come from
			// the rewritten parameters, while the PK flag, _from and distinctable come from the
			// originals.
			param = preHandle(interceptors, param);
			MultiQuery mq = doCreateMultiQuery(param.getEntityName(), param.getSelectFields(), shouldSelectPK, param.getFilters(), param.getGroupBys(), param.getHavings(), param.getOrderBys(), param.getTop(), _from, param.getLength(), distinctable);
			DataSet ds = mq.query(algoKey, param.getFilters(), param.getOrderBys());
			// postHandle walks the same interceptor list in the same order over the result
			// DataSet.
			ds = postHandle(interceptors, ds);
			
			// Rows are cut here only when the MultiQuery did not apply top itself and paging was
			// requested. E.g. from 10, length 20 gives range(10, 20); from 0 with unlimited length
			// returns the DataSet as is.
			if (!mq.isQueryWithTop() && (_from > 0 || _top != -1)) {
				ds = ds.range(_from, _length);
			}
			
			return ds;
		} catch (Exception e) {
			// On failure the entity type cache can be logged first (controlled by the static flag
			// at the end of the class); the exception is always rethrown as a runtime exception.
			if(dumpMetaCacheOnError) {
				StringBuilder metaString = new StringBuilder("Dump meta cache on error: ");
				if(entityTypeCache instanceof ORMEntityTypeCacheMap) {
					metaString.append(((ORMEntityTypeCacheMap)entityTypeCache).toDumpString());
				} else {
					metaString.append(entityTypeCache);
				}
				if(log.isErrorEnabled())
					log.error(metaString.toString(), e);
			}
			throw ExceptionUtil.asRuntimeException(e);
		}
	}
	/**
	 * Rewrites the select list when it has entries with no property expression whose alias
	 * contains '*'. The star entries are expanded with ORMUtil.parseQueryFieldInfo, and an
	 * explicit field that the star already yields gets alias name+"2" so columns do not collide.
	 * E.g. "*, name" on entity E, where the star yields alias "E.name", becomes "*,name name2".
	 * The input is returned trimmed but otherwise unchanged when there is no star, when parsing
	 * gives no fields, when an entry without expression has no star, or on any exception.
	 */
	private String handleIdAsterisk(String selectFields, String entityName, IDataEntityType dt) {
		if (! StringUtil.isEmpty (selectFields)) {
			selectFields = selectFields.trim ();
			List<PropertyField> fields = SelectFields.parseFrom (selectFields).createPropertyFields (entityName);
			if (CollectionUtils.isEmpty (fields)) {
				return selectFields;
			}

			boolean containsStar = false;

			try {

				StringBuilder starColumns = new StringBuilder ();

				// First pass only collects the star entries, comma-joined, so they can be expanded
				// in one call.
				for (int i = 0; i < fields.size (); i++) {
					PropertyField propertyField = fields.get (i);
					PropertySegExpress propertySegExpress = propertyField.getPropertySegExpress ();

					if (propertySegExpress == null) {

						if ("*".equals (propertyField.getAlias ()) || propertyField.getAlias ().contains ("*")) {
							containsStar = true;
							starColumns.append (propertyField.getAlias ()).append (",");
						}
					}

				}

				if (containsStar) {
					String column = starColumns.toString ();
					// Drops the trailing comma left by the loop above.
					column = column.substring (0, column.length () - 1);

					List<PropertyField> propertyFields = ORMUtil.parseQueryFieldInfo (column, entityName, dt);

					StringBuilder builder = new StringBuilder ();

					for (int i = 0; i < fields.size (); i++) {
						PropertyField propertyField = fields.get (i);
						PropertySegExpress propertySegExpress = propertyField.getPropertySegExpress ();

						if (propertySegExpress == null) {
							if ("*".equals (propertyField.getAlias ()) || propertyField.getAlias ().contains ("*")) {
								builder.append (propertyField.getAlias ());
							} else {
								// An entry with neither an expression nor a star cannot be
								// rebuilt, so the whole rewrite is abandoned.
								log.warn (propertyField.getName () + "'s PropertySegExpress is empty." + selectFields);
								return selectFields;
							}
						} else {

							String fieldName = propertySegExpress.toString ().trim ();
							if (needSetAlias (entityName, fieldName, propertyField.getAlias (), propertyFields)) {
								builder.append (fieldName).append (" ").append (fieldName).append ("2");

							} else {
								// Entries whose alias equals their name are written bare; others
								// keep their alias after a space.
								if (propertyField.getName ().equals (propertyField.getAlias ())) {
									builder.append (fieldName);
								} else {
									builder.append (fieldName).append (" ").append (propertyField.getAlias ());
								}
							}

						}

						// Commas go between entries only, never after the last.
						if (i != fields.size () - 1) {
							builder.append (",");
						}

					}

					selectFields = builder.toString ();

				}
				return selectFields;
			} catch (Exception e) {
				log.error ("Parse select fields error", e);
			}
		}
		return selectFields;
	}

	/**
	 * True only when the field carries no alias of its own (alias equals the expression) and the
	 * star expansion already yields it. The name is prefixed with the entity name unless it
	 * already starts with it, because the expanded aliases are qualified that way.
	 */
	private boolean needSetAlias(String entityName, String fieldName, String alias, List<PropertyField> propertyFields) {
		if (!fieldName.equals (alias)) {
			return false;
		}

		if (!fieldName.startsWith (entityName)) {
			fieldName = entityName + "." + fieldName;
		}

		for (PropertyField field : propertyFields) {
			if (fieldName.equals (field.getAlias ())) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected SqlTreeNode getQuerySql(final String entityName, final String selectFields, final boolean shouldSelectPK, final QFilter[] filters,
			final String groupBys, final QFilter[] havings, final String orderBys, final int from, final int length,
			final Distinctable distinctable) {
		// Same paging normalisation as queryDataSet, but only the resulting top (from+length, or
		// -1) reaches the query; no start offset is applied to the SQL tree.
		int _from = from, _length = length, _top;
		if (_from < 0)
			_from = 0;
		if (_length < 0) {
			_top = -1;
			_length = Integer.MAX_VALUE;
		} else {
			_top = _from + _length;
		}
		
		MultiQuery mq = createMultiQuery(entityName, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, _top, distinctable);
		return mq.getQuerySql();
	}

	@Override
	protected boolean isQueryInSameDB(final String entityName, final String selectFields, final QFilter[] filters) {
		// Builds the query without paging or ordering, then for each sub-query gets the DB
		// configurations serving its tables for the current tenant, account and route key. The
		// sets are intersected, and the result is true when at least one configuration serves
		// every sub-query; with no sub-queries the set stays null and the result is false.
		MultiQuery mq = createMultiQuery(entityName, selectFields, false, filters, null, null, null, -1, null);
		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		Set<DBConfig> mergedDBConfigSet = null;
		for (SingleQuery query : mq.getQueries()) {
			Set<String> tables = query.getTables(true, true, true, true);
			Set<DBConfig> queryDBConfigSet = DataSourceFactory.getDBConfigs(tenantId, query.getDBRoute().getRouteKey(), accountId,  tables.toArray(new String[tables.size()]));
			if (mergedDBConfigSet == null) {
				mergedDBConfigSet = queryDBConfigSet;
			} else {
				mergedDBConfigSet.retainAll(queryDBConfigSet);
			}
		}
		return mergedDBConfigSet !=null && !mergedDBConfigSet.isEmpty();
	}
	
	@Override
	public int count(String algoKey, final String entityName, String selectFields, final QFilter[] filters, final Distinctable distinct) {
		return count(algoKey, entityName, selectFields, filters, distinct, -1);
	}

	@Override
	public int count(String algoKey, final String entityName, String selectFields, final QFilter[] filters, final Distinctable distinct, int top) {
		// Zero or negative top means no limit.
		if (top <= 0) {
			top = -1;
		}
		
		ormHint.setOrmOptOnCost(true);
		
		MultiQuery mq = createMultiQuery(entityName, selectFields, false, filters, null, null, null, top, distinct);
		QContext allCtx = mq.getQueries()[0].getAllCtx();
		// A single sub-query is counted directly; 1, 2 and 3 are distinct mode arguments to
		// queryForCount for the single, merged and general cases.
		if (mq.getQueries().length == 1) { // single query
			return mq.queryForCount(algoKey, false, top, filters, 1, null);
		} else {
			// Tenant-scoped switch, defaulting to true. When merging collapses the query tree to
			// one leaf, the merged query is counted; otherwise a fresh MultiQuery is built before
			// the general count.
			if (SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "orm.opt.count.inmemory", true)) {
				QueryTreeNode root = QueryTreeNode.create(mq.getQueries());
				QueryUtils.tryMergeQuery(root, allCtx, optimization.isReduceUnnessesaryJoin());
				if (root.isLeaf()) { // can merge into one query
					return mq.queryForCount(algoKey, false, top, filters, 2, root.getQuery());
				} else {
					mq = createMultiQuery(entityName, selectFields, false, filters, null, null, null, top, distinct);
				}
			}
			return mq.queryForCount(algoKey, false, top, filters, 3, null);
		}
	}

	@Override
	public Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters) {
		ormHint.setOrmOptOnCost(true);
		
		AggregateFuncs aggregateFuncs = new AggregateFuncs(funcs);
		String queryFields = ORMUtil.generateSelectFields(aggregateFuncs);
		MultiQuery mq = createMultiQuery(entityName, queryFields, false, filters, null, null, null, -1, null);
		QContext allCtx = mq.getQueries()[0].getAllCtx();
		allCtx.setAggregate(true);
		allCtx.setFuncs(funcs);
		Object[] result;
		// With SQL aggregation configured, a single sub-query or one whose tree merges into one
		// leaf is aggregated in the database. Any error there is logged and the MultiQuery
		// aggregate is used instead; a non-mergeable tree goes straight to the MultiQuery
		// aggregate.
		if (ORMConfig.AGGREGATE_BY_SQL.getBoolean()) {
			if (mq.getQueries().length == 1) { // single query
				try {
					// can execute by one sql
					result = aggregateInSameDB(mq, false, funcs, aggregateFuncs, entityName, filters, algoKey);
				} catch (Exception e) {
					log.error("aggregate error", e);
					result = mq.queryForAggregate(algoKey, aggregateFuncs, filters);
				}

			} else {
				QueryTreeNode root = QueryTreeNode.create(mq.getQueries());
				QueryUtils.tryMergeQuery(root, allCtx, optimization.isReduceUnnessesaryJoin());
				if (root.isLeaf()) {
					// can merge into one query
					try {
						result = aggregateInSameDB(mq, true, funcs, aggregateFuncs, entityName, filters,
								algoKey);
					} catch (Exception e) {
						log.error("aggregate error", e);
						result = mq.queryForAggregate(algoKey, aggregateFuncs, filters);
					}
				} else {
					result = mq.queryForAggregate(algoKey, aggregateFuncs, filters);
				}
			}
		} else {
			result = mq.queryForAggregate(algoKey, aggregateFuncs, filters);
		}
		return result;
	}

	@Override
	public DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters, String[] groupbyFields) {
		ormHint.setOrmOptOnCost(true);
		
		AggregateFuncs aggregateFuncs = new AggregateFuncs(funcs);
		if (ORMConfig.AGGREGATE_INMEMORY.getBoolean()) {
			//try aggregate by sql
			DataSet aggregateDataSet = null;
			DataSet dataSet = null;
			try {
				boolean crossDB = existsCrossDBProperty(entityName, aggregateFuncs, filters, groupbyFields);
				if (!crossDB) {
					Map<String, List<Integer>> groupByAggFuns = ORMUtil.groupBy(aggregateFuncs);
					SingleQuery query;
					boolean needDistinct;
					Iterator<Map.Entry<String, List<Integer>>> iterator = groupByAggFuns.entrySet().iterator();
					String[] customerAlias = aggregateFuncs.getCustomerAlias();
					String[] aliasFields = aggregateFuncs.getAliasFields();
					while(iterator.hasNext()) {
						Map.Entry<String, List<Integer>> next = iterator.next();
						List<Integer> indexList = next.getValue();
						String id = next.getKey();
						AggregateFuncs newAggregateFuncs = ORMUtil.rebuildAggFun(indexList, funcs, customerAlias, aliasFields);
						String queryOrGroupByFields = ORMUtil.generateSelectFields(newAggregateFuncs,groupbyFields);
						query = rebuildQuery(entityName, queryOrGroupByFields, filters, null);
						// When no DISTINCT is needed, the query is rebuilt with aggregate
						// expressions and a GROUP BY on the group fields; otherwise the plain
						// select query is aggregated with distinct handling.
						needDistinct = ORMUtil.needDistinct(query, queryOrGroupByFields, filters, entityName, id, groupbyFields);
						if (!needDistinct) {
							String groupFieldsJoin = String.join(",", groupbyFields);
							query = rebuildQuery(entityName, ORMUtil.generateAggFields(newAggregateFuncs, groupbyFields), filters, groupFieldsJoin);
						}
						dataSet = ORMUtil.aggregateGroupbyBySql(algoKey, query, newAggregateFuncs, groupbyFields,needDistinct);
						aggregateDataSet = ORMUtil.rebuildDataSet(aggregateDataSet, dataSet, groupbyFields);
					}
					return aggregateDataSet.select(ORMUtil.rebuildAggregateFieldOrder(aggregateFuncs, groupbyFields));
				}
			} catch (Exception e) {
				// On any failure the datasets opened so far are closed and the error is logged.
				// Control then falls through to the MultiQuery path below, so the caller still
				// gets a result.
				if (dataSet != null) {
					dataSet.close();	
				}
				if (aggregateDataSet != null) {
					aggregateDataSet.close();
				}
				
				log.error("aggregate by sql error", e);
			} 
			
		}
		String queryFields = ORMUtil.generateSelectFields(aggregateFuncs);
		String groupFieldsJoin = String.join(",", groupbyFields);
		// The fallback selects the aggregate fields plus the group fields and lets MultiQuery
		// aggregate them.
		MultiQuery mq = createMultiQuery(entityName, queryFields + "," + groupFieldsJoin, false, filters, null, null, null, -1, null);
		QContext allCtx = mq.getQueries()[0].getAllCtx();
		try {
			allCtx.setFuncs(funcs);
			allCtx.setAggregateByGroup(true);
			allCtx.setGroupBys(groupbyFields);
			return mq.queryForAggregate(algoKey, aggregateFuncs, groupbyFields);
		} finally {
			allCtx.setFuncs(null);
			allCtx.setGroupBys(null);
			allCtx.setAggregateByGroup(false);
		}
	}

	//////////////// internal functions //////////////////////
	private MultiQuery createMultiQuery(final String entityName, final String selectFields, final boolean shouldSelectPK, final QFilter[] filters,
			final String groupBys, final QFilter[] havings, final String orderBys, final int top, final Distinctable distinctable) {
		// Unpaged variant: start and limit are 0 and only top bounds the rows.
		return doCreateMultiQuery(entityName, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top, 0, 0, distinctable);
	}

	private MultiQuery doCreateMultiQuery(final String entityName, String selectFields, final boolean shouldSelectPK, QFilter[] filters,
			final String groupBys, final QFilter[] havings, final String orderBys, final int top, final int start, final int limit,
			final Distinctable distinctable) {
	    
		// Every query built here is wrapped in an ORM trace span named doCreateMultiQuery.
		try (TraceSpan ts = Tracer.create("ORM", "doCreateMultiQuery")) {	
		
            if (Audit.isEnable()) {
                // An unbounded query (top < 0) counts as unfiltered when both filters and havings
                // are null, empty or contain only null entries.
                boolean notTopNoFilter = top < 0;
                if (notTopNoFilter) {
                    notTopNoFilter = judgeNotTopNoFilter(filters, notTopNoFilter);
                    notTopNoFilter = judgeNotTopNoFilter(havings, notTopNoFilter);
                }
                if (notTopNoFilter) {
                    NoFilterQuery.audit("No top no filter query, oql=select " + selectFields + " from " + entityName + ".");
                }
                if(Audit.isEnable(AUDIT_ORM_EMPTY_SELECTFIELDS) && (selectFields==null || selectFields.trim().length()==0)) {
                    Audit.auditDirect(AUDIT_ORM_EMPTY_SELECTFIELDS, 1, 0L, 0L, new Object[]{ExceptionUtil.getStackTrace("selectFields is empty")});
                }
                if(Audit.isEnable(AUDIT_ORM_WITHALL_SELECTFIELDS) && selectFields!=null && selectFields.indexOf('*')!=-1) {
                    Audit.auditDirect(AUDIT_ORM_WITHALL_SELECTFIELDS, 1, 0L, 0L, new Object[]{ExceptionUtil.getStackTrace("selectFields with * : "+ selectFields)});
                }
            }
			
			// The entity type comes from the shared cache, and the route is chosen from the hint
			// and that type.
			IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
			DBRoute dbRoute = ORMUtil.getRoute(ormHint, dt);
			
			final DataEntityPropertyCollection fields = dt.getProperties();
			// Reads the JVM system property orm.datatype.strict; when it is set, filter values are
			// converted in place to the column types before anything else uses them.
			if(Boolean.getBoolean("orm.datatype.strict")) {
				resetFiterType(fields, filters);
			}

			// '*' handling runs after type coercion and before extra filters are added, and the
			// rewritten list is the one passed to MultiQuery.
			selectFields = handleIdAsterisk (selectFields, entityName, dt);
			
			List<QFilter> extFilterAttrs = getDtExtFilterAttribute(dt);
			if(!extFilterAttrs.isEmpty()) {
				if(filters == null) {
					// 无过滤条件
					filters = extFilterAttrs.toArray(new QFilter[0]);
				} else {
					// Extra filters go into a new array after the caller's, so the caller's array
					// is not modified; e.g. two filters plus one extra give three, with the extra
					// at index 2.
					QFilter[] mergedFilters = new QFilter[filters.length + extFilterAttrs.size()];
					System.arraycopy(filters, 0, mergedFilters, 0, filters.length);
					for(int i = 0; i < extFilterAttrs.size(); i++) {
						mergedFilters[filters.length + i] = extFilterAttrs.get(i);
					}
					filters = mergedFilters;
				}
			}
			
			return MultiQuery.create(dbRoute, dt, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top, start, limit, entityTypeCache, ormHint, optimization, distinctable);
		} 
	}

	/**
	 * Makes one QFilter from each top-level property that implements IFilterProperty, using its
	 * OQL expression and value. An exception is logged and whatever was collected so far is
	 * returned.
	 */
	private List<QFilter> getDtExtFilterAttribute(IDataEntityType dt) {
		List<QFilter> filters = new ArrayList<>(2);
		try {
			dt.getProperties().forEach(t -> {
				if(t instanceof IFilterProperty) {
					filters.add(QFilter.of(((IFilterProperty)t).getOQLFilterExp(), ((IFilterProperty)t).getOQLFilterValue()));
				}
			});
		} catch (Exception e) {
			log.error(e);
		}
		return filters;
	}

	@Override
	public RowMeta genRowMeta(final String entityName, final String selectFields) {
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		DBRoute dbRoute = ORMUtil.getRoute(ormHint, dt);
		// Builds with top 1, no filters and no ordering only to read the row metadata the select
		// list produces.
		MultiQuery mq = MultiQuery.create(dbRoute, dt, selectFields, false, null, null, null, null, 1, 0, 0, entityTypeCache, ormHint, optimization, null);
		return mq.genRowMeta();
	}

	/**
	 * Coerces filter values in place to the column types of the properties they name. The first
	 * pass records the dotted paths used by the filters as a tree of maps. The second maps
	 * property names to java.sql.Types codes through a reflective getDbType call, descending into
	 * referenced sub-entities with "parent.child" keys. The third rewrites every top-level filter
	 * and each of its nests whose property has a known type.
	 */
	private void resetFiterType(final DataEntityPropertyCollection fields, QFilter[] filters) {
		if(filters == null)
			return;

		Map refEntityNames = new HashMap(4);
		for (QFilter filter : filters) {
			if(filter!=null)
				parseEntityNameFromFilter(filter, refEntityNames,1);
		}
		
		final Map<String, Integer> fieldTypeMapping = new HashMap<>();
		fields.forEach(property -> {
			try {
				if (property instanceof DynamicProperty) {
					DynamicProperty dp = (DynamicProperty) property;
					String subEntityName = dp.getName();
					Map nameMap = (Map) refEntityNames.get(subEntityName);
					Method m = getDbTypeMethod(property.getClass());
					// Complex properties are descended only when getDbType was found and the
					// filters reference them; collection properties only when their class lacks
					// getDbType.
					if (m != null) {
						int dbtype = (Integer) m.invoke(property);
						fieldTypeMapping.put(dp.getName(), dbtype);
						if (nameMap != null) {
							if (dp instanceof DynamicComplexProperty) {
								DynamicComplexProperty dcp = (DynamicComplexProperty) dp;
								IDataEntityType subentityType = dcp.getDynamicComplexPropertyType();
								getSubEntityFieldtype(nameMap, fieldTypeMapping, subEntityName, subentityType);
							}
						}
					} else if (dp instanceof ICollectionProperty) {
						if (nameMap != null) {
						ICollectionProperty dcp = (ICollectionProperty) dp;
						IDataEntityType subentityType = dcp.getItemType();
						getSubEntityFieldtype(nameMap, fieldTypeMapping, subEntityName, subentityType);
					}
					}
				}
			} catch (Exception e) {
				log.error(e);
				}
		});
	
		for (QFilter filter : filters) {
			if(filter!=null) {
			String propF = filter.getProperty();
			Integer type = fieldTypeMapping.get(propF);
			if (type != null) {
				Object v = filter.getValue();
				resetFilterValue(filter, type, v);
			}
			// Only nests returned by getNests(true) are coerced, not deeper levels.
			List<QFilter.QFilterNest> nestFilters = filter.getNests(true);
			if (nestFilters != null) {
				nestFilters.forEach(nfilter -> {
					QFilter nestedQf = nfilter.getFilter();
					Integer nestedType = fieldTypeMapping.get(nestedQf.getProperty());
					if (nestedType != null) {
						Object nestedValue = nestedQf.getValue();
						resetFilterValue(nestedQf, nestedType, nestedValue);
					}
				});
			}
		}
	}
	}

	/**
	 * Looks up the public no-argument getDbType on the property's runtime class; it returns null
	 * and logs when the method is missing or access is refused.
	 */
	private Method getDbTypeMethod(Class<? extends IDataEntityProperty> clazz) {
		try {
			Method m = clazz.getMethod("getDbType");
			m.setAccessible(true);
			return m;
		} catch (NoSuchMethodException e) {
			log.error(clazz.getName() + "not exists method : getDbType");
		} catch (SecurityException e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Adds one map level per path segment except the last, e.g. "org.parent.number" yields
	 * {org:{parent:{}}}. Names with no dot, or whose only dot is at index 0, add nothing.
	 * Recursion through nests stops after level 5.
	 */
	private void parseEntityNameFromFilter(QFilter filter, Map refEntityNames,int level) {
		if (filter==null||level>5) {
			return;
		}
		String propF = filter.getProperty();
		if(propF.indexOf('.')>0) {
		String[] subEntitys = propF.split("\\.");
		Map entitys = refEntityNames;
		for (int i = 0; i < subEntitys.length - 1; i++) {
			if (!entitys.containsKey(subEntitys[i])) {
				entitys.put(subEntitys[i], new HashMap(4));
			}
			entitys = (Map) entitys.get(subEntitys[i]);
		}
		}
		List<QFilter.QFilterNest> nestFilters = filter.getNests(true);
		if (nestFilters != null) {
			nestFilters.forEach(nfilter -> {
				QFilter nestedQf = nfilter.getFilter();
				parseEntityNameFromFilter(nestedQf, refEntityNames,level+1);
			});
		}
	}

	/**
	 * Records sub-entity property types under the key pre + "." + name, e.g. pre "org" and
	 * property "number" give "org.number". It goes one level deeper only for complex properties
	 * present in this level's path map, keeping the same dotted naming.
	 */
	private void getSubEntityFieldtype(Map entityNames, Map<String,Integer> resultFiledType,String pre,IDataEntityType subentityType) {
		DataEntityPropertyCollection fields = subentityType.getProperties();
		fields.forEach(property -> {
			Method m = getDbTypeMethod(property.getClass());
			if (m != null) {
				try {
					int dbtype = (Integer) m.invoke(property);
					if (property instanceof DynamicProperty) {
						DynamicProperty dp = (DynamicProperty) property;
						String subEntityName = dp.getName();
						resultFiledType.put(pre + "." + dp.getName(), dbtype);

						if (dp instanceof DynamicComplexProperty) {
							Map nameMap = (Map) entityNames.get(subEntityName);
							if (nameMap != null) {
								DynamicComplexProperty dcp = (DynamicComplexProperty) dp;
								IDataEntityType subsubentityType = dcp.getDynamicComplexPropertyType();
								getSubEntityFieldtype(nameMap, resultFiledType, pre + "." + subEntityName, subsubentityType);
					}
				}
			}
				} catch (Exception e) {
					log.error(e);
	}
		}
		});
	}
	

	/**
	 * Expression values are left alone. BIGINT: null becomes 0L, strings are parsed to Long, and
	 * iterables and arrays are converted element by element, e.g. ["1", 2] becomes [1L, 2].
	 * VARCHAR/CHAR: null, strings and booleans stay, and other values and elements become
	 * String.valueOf. TIMESTAMP: null becomes the current time, and strings go through
	 * Timestamp.valueOf, which throws IllegalArgumentException unless they match the JDBC
	 * timestamp escape format.
	 */
	private void resetFilterValue(QFilter filter, int type, Object v) {
		if (filter.isExpressValue()) {
			// 表达式不处理
			return;
		}
		if (type == Types.BIGINT) {
			if (v == null) {
				filter.__setValue(0L);
			} else if (v instanceof String) {
				filter.__setValue(stringToLong((String) v));
			} else if (v instanceof Iterable) {
				List<Object> list = new LinkedList();
				Iterator<?> iter = ((Iterable) v).iterator();
				while (iter.hasNext()) {
					Object vvi = iter.next();
					if (vvi instanceof String) {
						list.add(stringToLong((String) vvi));
					} else {
						list.add(vvi);
				}
				}
				filter.__setValue(list);
			} else if (v.getClass().isArray()) {
				int c = Array.getLength(v);
				Object[] vv = new Object[c];
				for (int i = 0; i < vv.length; i++) {
					Object vvi = Array.get(v, i);
					if (vvi instanceof String) {
						vv[i] = stringToLong((String) vvi);
					} else {
						vv[i] = vvi;
				}
			} 
				filter.__setValue(vv);
			}
		}
		if (type == Types.VARCHAR || type == Types.CHAR) {
			if (v instanceof String || v instanceof Boolean) {
				// 字符串、布尔不处理
				return;
			}
				if (v == null) {
				return;
				}
				if (v instanceof Iterable) {
					List<Object> list = new LinkedList();
					Iterator<?> iter = ((Iterable) v).iterator();
					while (iter.hasNext()) {
						Object vvi = iter.next();
						if ((vvi instanceof String) || (vvi instanceof Boolean)) {
							list.add(vvi);
						} else {
							list.add(String.valueOf(vvi));
					}
					}
					filter.__setValue(list);
				} else if (v.getClass().isArray()) {
					int c = Array.getLength(v);
					Object[] vv = new Object[c];
					for (int i = 0; i < vv.length; i++) {
						Object vvi = Array.get(v, i);
						if ((vvi instanceof String) || (vvi instanceof Boolean)) {
							vv[i] = vvi;
						} else {
							vv[i] = String.valueOf(vvi);
				}
			}
			filter.__setValue(vv);
				} else {
					filter.__setValue(String.valueOf(v));
				}
	
			}

			if (type == Types.TIMESTAMP) {
				if (v == null) {
					filter.__setValue(new Timestamp(System.currentTimeMillis()));
				} else if (v instanceof String) {
					filter.__setValue(Timestamp.valueOf((String) v));
				}
		}
	
	
	}

	/**
	 * Returns a boxed Long; any parse failure, e.g. "12a", is rethrown as a RuntimeException with
	 * the message "not long value ".
	 */
	public Object stringToLong(String text) {
		try {
			return Long.valueOf(text);
		} catch (Exception e) {
			throw new RuntimeException("not long value ", e);
		}

	}

	@Override
	protected int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		DBRoute dbRoute = ORMUtil.getRoute(ormHint, dt);
		final DataEntityPropertyCollection fields = dt.getProperties();
		if(Boolean.getBoolean("orm.datatype.strict")) {
			resetFiterType(fields, filters);
		}
		MultiQuery mq = MultiQuery.create(dbRoute, dt, selectFields, false, filters, null, null, orderBys, -1, 0, Integer.MAX_VALUE, entityTypeCache, ormHint, optimization, null);
		return mq.getMaxQueryJoinTableCount();
	}
	
	@Override
	protected MultiQuery $createMultiQuery(final String entityName, final String selectFields, final QFilter[] filters) {
		return createMultiQuery(entityName, selectFields, false, filters, null, null, null, -1, null);
		}

	/**
	 * Returns false as soon as one non-null filter is found; a null, empty or all-null array
	 * returns the incoming value unchanged.
	 */
	private boolean judgeNotTopNoFilter(QFilter[] filters, boolean notTopNoFilter) {
		if (filters != null && filters.length > 0) {
			for (QFilter f : filters) {
				if (f != null) {
					notTopNoFilter = false;
					return notTopNoFilter;
				}
			}
			return notTopNoFilter;
		}
		return notTopNoFilter;
	}

	/**
	 * When ORMUtil.groupBy yields one group, a single SQL statement computes every function.
	 * Otherwise each group runs as its own query and its results are written back at the
	 * functions' original indexes: e.g. a group with indexes [0, 2] returning [r0, r1] sets
	 * result[0]=r0 and result[2]=r1. Slots a group returns nothing for stay null.
	 */
	private Object[] aggregateInSameDB(MultiQuery originMq, boolean shouldMerge, String[] funcs, AggregateFuncs aggregateFuncs, String entityName, QFilter[] filters, String algoKey) {
		Map<String, List<Integer>> listListMap = ORMUtil.groupBy(aggregateFuncs);
		if (listListMap.size() == 1) {
			return originMq.aggregateBySql(shouldMerge, algoKey, aggregateFuncs, filters);
		} else {
			Object[] result = new Object[funcs.length];
			Iterator<Map.Entry<String, List<Integer>>> iterator = listListMap.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, List<Integer>> next = iterator.next();
				List<Integer> fieldIndex = next.getValue();
				AggregateFuncs newAggFunc = ORMUtil.rebuildFuncs(fieldIndex, funcs);
				String queryFields = ORMUtil.generateSelectFields(newAggFunc);
				MultiQuery newMq = createMultiQuery(entityName, queryFields, false, filters, null, null, null, -1, null);
				Object[] newResult = newMq.aggregateBySql(shouldMerge, algoKey, newAggFunc, filters);
				if (newResult!=null && newResult.length>0) {
					for(int i = 0; i < newResult.length; i++) {
						result[fieldIndex.get(i)] = newResult[i];
					}
				}
			}
			return result;
		}
	}

	/**
	 * A new list is built on each call; the item-class select-field interceptor always runs before
	 * the relevance order-by one.
	 */
	private List<ORMInterceptor> getInterceptors(){
		List<ORMInterceptor> interceptors = new ArrayList<>(2);
		interceptors.add(new ItemClassSelectFieldInterceptor(entityTypeCache));
		interceptors.add(new OrderByRelevanceInterceptor());
		return interceptors;
	}
	
	private DataSet postHandle(List<ORMInterceptor> interceptors, DataSet ds){
		for (ORMInterceptor interceptor : interceptors) {
			ds = interceptor.postHandle(ds);
		}
		return ds;
	}

	private InnerParam preHandle(List<ORMInterceptor> interceptors, InnerParam param) {
		for (ORMInterceptor interceptor : interceptors) {
			param = interceptor.preHandle(param);
		}
		return param;
	}

	private InnerParam buildParam(String entityName, String selectFields, QFilter[] filters, String groupBys, QFilter[] havings,
			String orderBys, boolean shouldSelectPK, ORMHint hint, int length, int top, int from) {
		return new InnerParam(entityName, selectFields, filters, groupBys, havings, orderBys, shouldSelectPK, hint, length, top, from);
	}
	
	/**
	 * Returns false without checking when the hint carries a non-empty query route key. Otherwise
	 * it gathers property names from the aggregate fields, group-by fields and filters with their
	 * nests, expands them to full property paths and lets ORMUtil decide. A parse failure is
	 * logged and returns true, which sends the caller to the MultiQuery fallback.
	 */
	private boolean existsCrossDBProperty(String entityName, AggregateFuncs aggregateFuncs, QFilter[] filters, String[] groupByFields) {
		if(ormHint!=null && ormHint.getQueryRouteKey()!=null && ormHint.getQueryRouteKey().length()>0){
			return false;
		}
		Set<String> propertyNames = new HashSet<>(8);
		String[] fields = aggregateFuncs.getFields();
		for (String field : fields) {
			propertyNames.add(field);
		}
		if (groupByFields != null) {
			for (String field : groupByFields) {
				propertyNames.add(field);
			}
		}
		
		if (filters != null && filters.length > 0) {
			for(QFilter filter : filters) {
				if (filter != null) {
					handleQFilterProperty(filter, propertyNames);
					List<QFilter.QFilterNest> nests = filter.getNests(true);
					for (QFilter.QFilterNest nest : nests) {
						QFilter nestQFilter = nest.getFilter();
						handleQFilterProperty(nestQFilter, propertyNames);
					}
				}
			}
		}
		
		try {
			List<PropertyField> propertyFields = SelectFields.parseFrom(String.join(",", propertyNames)).createPropertyFields(entityName);
			propertyNames = new HashSet<>(8);
			for (PropertyField field : propertyFields) {
				propertyNames.addAll(field.getPropertySegExpress().getFullPropertyNames());
			}
			
			return ORMUtil.existsCrossDB(entityName, propertyNames, ormHint);
		} catch(Exception e) {
			log.error("parase property error:", e);
		}
		
		return true;
	}

	/**
	 * Join-SQL filters contribute nothing. A join filter's original value is also recorded as a
	 * property name, since it names the joined property.
	 */
	private void handleQFilterProperty(QFilter filter, Set<String> propertyNames) {
		if (filter == null) {
			return;
		}
		if (!filter.isJoinSQLFilter()) {
			String[] properties = filter.getProperties();
			for(String property: properties) {
				propertyNames.add(property);
			}
			if (filter.isJoinFilter()) {
				propertyNames.add((String)(filter.getOriginValue()));
			}
			
		}
	}

	/**
	 * Returns the only sub-query, or else the root query after trying to merge the tree into one;
	 * the callers pass the result to single-SQL aggregation.
	 */
	private SingleQuery rebuildQuery(String entityName, String aggOrSelectFields, QFilter[] filters, String groupFields) {
		MultiQuery mq = createMultiQuery(entityName, aggOrSelectFields, false, filters, groupFields, null, null, -1, null);
		SingleQuery query;
		if (mq.getQueries().length == 1) {
			query = mq.getQueries()[0];
		} else {
			QueryTreeNode root = QueryTreeNode.create(mq.getQueries());
			QueryUtils.tryMergeQuery(root, mq.getQueries()[0].getAllCtx(), optimization.isReduceUnnessesaryJoin());
			query = root.getQuery();
		}
		return query;
	}
	
	/**
	 * Configuration key whose boolean value, kept current by the observer below, decides whether
	 * queryDataSet logs the entity type cache on errors. The flag is static, so it applies to
	 * every instance, and it starts false.
	 */
	private final static String ORM_DUMP_METACACHE_ON_ERROR = "orm.dump_metacache_on_error";
	private static boolean dumpMetaCacheOnError = false;
	static {
		ConfigurationUtil.observeBoolean(ORM_DUMP_METACACHE_ON_ERROR, dumpMetaCacheOnError, v -> {
			dumpMetaCacheOnError = v;
		});
	}
}
