/*
 * Runs an ORM query made of several SingleQuery parts and derives row data, row counts and
 * SUM/COUNT aggregates from it. create assembles an instance through MultiQueryBuilder, and
 * getDataSet passes the parts to QueryOptimizater. It then reshapes the result with re-selection,
 * distinct and ordering, and wraps it so that the nullability flags match the entity properties.
 * Counting takes one of three routes, chosen by a scene code, the SQL length and the parameter
 * count: wrap the SQL in "select count(1)", rebuild a count query, or iterate the rows.
 * Aggregation either runs inside SQL or walks rows in memory, where it keeps parent rows repeated
 * by joined child rows from being summed twice. The distinctable, returnFields and shouldSelectPK
 * values set at build time steer distinct and column choices on every one of these paths.
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.algo.util.trie.TrieTree;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.optimize.QueryOptimizater;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.optimize.QueryTreeNodeVisitor;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;

import org.apache.log4j.Logger;

/**
 * Holds the query parts in an array whose element 0 serves as the root part: the count, aggregate
 * and keyword checks read its SQL, route and select fields.
 */
public class MultiQuery {
	/**
	 * The array reference is final, but resetQuery may replace element 0 with a query rebuilt for
	 * counting.
	 */
	private final SingleQuery[] queries;
	/**
	 * Columns requested by the caller; genRowMeta builds its RowMeta from these, while
	 * returnFields may list a different column set for the returned data.
	 */
	private final PropertyField[] selectFields;

	/**
	 * No constructor takes distinctable, so it is set after build; when it is null,
	 * buildReturnDataSet and the SQL count paths skip every distinct decision.
	 */
	public static MultiQuery create(DBRoute dbRoute, IDataEntityType entityType, String selectFields, boolean shouldSelectPK, QFilter[] filters, String groupBys,
			QFilter[] havings, String orderBys, int top, int start, int limit, 
			Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization,Distinctable distinctable) {
		MultiQueryParameter mp = new MultiQueryParameter(dbRoute, entityType, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top, start, limit,
				entityTypeCache, ormHint, optimization, distinctable);
		MultiQuery multiQuery = new MultiQueryBuilder(mp).build();
		multiQuery.distinctable = distinctable;
		return multiQuery;
	}

	/**
	 * When set and shouldSelectPK is false, getDataSet uses these as the output columns; the count
	 * paths rebuild a query to these fields whenever the field counts differ.
	 */
	private PropertyField[] returnFields = null;

	/**
	 * Leaves returnFields null and shouldSelectPK false, so getDataSet shapes its result by
	 * selectFields.
	 */
	MultiQuery(SingleQuery[] queries, PropertyField[] selectFields, ORMOptimization optimization, QContext allCtx) {
		this.queries = queries;
		this.selectFields = selectFields;
		this.optimization = optimization;
		this.allCtx = allCtx;
	}
	
	MultiQuery(SingleQuery[] queries, PropertyField[] selectFields,PropertyField[] returnFeilds, ORMOptimization optimization, QContext allCtx) {
		this.queries = queries;
		this.selectFields = selectFields;
		this.returnFields = returnFeilds;
		this.optimization = optimization;
		this.allCtx = allCtx;
	}
	
	/**
	 * The only constructor that sets shouldSelectPK; when it is true, getDataSet returns
	 * selectFields even if returnFields is present.
	 */
	MultiQuery(SingleQuery[] queries, PropertyField[] selectFields,PropertyField[] returnFeilds, ORMOptimization optimization, QContext allCtx, boolean shouldSelectPk) {
		this.queries = queries;
		this.selectFields = selectFields;
		this.returnFields = returnFeilds;
		this.optimization = optimization;
		this.allCtx = allCtx;
		this.shouldSelectPK = shouldSelectPk;
	}

	public SingleQuery[] getQueries() {
		return queries;
	}

	/**
	 * Returns the flag copied from the optimizer by the last getDataSet call; it stays false
	 * before any query has run and after a cross-aggregate query, which returns before the copy.
	 */
	public boolean isQueryWithTop() {
		return queryWithTop;
	}

	/**
	 * Builds one column per selected field. A reference property takes the type of the referenced
	 * entity's primary key, and a field whose type stays unknown takes its type from its
	 * expression.
	 */
	public RowMeta genRowMeta() {
		Field[] fs = new Field[selectFields.length];
		int i = 0;
		for (PropertyField f : selectFields) {
			IDataEntityProperty dp = f.getPeropertyType();
			String name = f.getAlias();
			if (dp instanceof IComplexProperty) {
				dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
			}
			DataType dt = dp == null ? DateType.UnknownType : DataSetDataType.getDataType(dp.getPropertyType());
			if (dt == DateType.UnknownType) {
				dt = EmptyDataSet.getExprDataType(f.getPropertySegExpress(), f);
			}
			fs[i++] = new Field(name, dt);
		}
		return new RowMeta(fs);
	}

	public int queryForCount(String algoKey, boolean customSelectFields, int top, int scene,SingleQuery query) {
		return getCount(algoKey, customSelectFields, top, null, scene,query);
	}

	public int queryForCount(String algoKey, boolean customSelectFields, int top, QFilter[] filters, int scene,SingleQuery query) {
		return getCount(algoKey, customSelectFields, top, filters, scene,query);
	}

	/**
	 * Scene 1 counts the root query, scene 2 counts the query passed in, and any other value runs
	 * the full query and counts its rows one by one.
	 */
	private int getCount(String algoKey, boolean customSelectFields, int top, QFilter[] filters, int scene,SingleQuery query) {
		if (scene == 1) {
			// With custom select fields the root SQL is wrapped unchanged, so no DISTINCT or TOP
			// is added on this branch.
			if (customSelectFields) {
				SingleQuery.QueryParameter qp = queries[0].getQueryParameter();
				String sql = "select count(1) c from(" + qp.getSql() + ") C";
				try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams())) {
					// The wrapper SQL returns a single row whose first column holds the count.
					return ds.iterator().next().getInteger(0);
				}
			} else {
				// The root query is brought to the same field count as selectFields before its SQL
				// is built for counting.
				resetQuery();
				return getCountForSingleQuery(algoKey, queries[0], top, filters);
			}
		}else if (scene == 2) {
			return getCountFromSingleQuery(algoKey, query, top, filters);
		} else {
			return getCount0(algoKey, top, filters);
		}
	}

	/**
	 * If the root query selects a different number of fields than this.selectFields, the root is
	 * rebuilt for counting from their names joined by commas (for example "id,name"). Any
	 * exception is logged and the existing root is kept.
	 */
	private void resetQuery() {
		try {

			PropertyField[] fields = this.selectFields;
			PropertyField[] selectFields = queries[0].getSelectFields();
			// Returns without change when either array is null or when the lengths already agree.
			if (fields == null || selectFields == null || fields.length == selectFields.length) {
				return;
			}
			StringBuilder countSelectName = new StringBuilder();
			for (int i = 0; i < fields.length; i++) {
				countSelectName.append(fields[i].getName());
				if (i != fields.length - 1) {
					countSelectName.append(",");
				}
			}
			SingleQuery query = queries[0].optRebuildForCount(countSelectName.toString());
			this.queries[0] = query;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds the query to returnFields and resolves its sub-query nodes. It then adds DISTINCT
	 * and/or TOP to the SQL text as required and asks the database for the count of the wrapped
	 * SQL.
	 */
	private int getCountForSingleQuery(String algoKey, SingleQuery query, int top, QFilter[] filters) {
		if (query.getSelectFields().length != returnFields.length) {
			query = query.optRebuildFields(returnFields);
		}
		if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
			query = QueryUtils.rebuildQuery(algoKey, query);
		}
		SingleQuery.QueryParameter qp = query.getQueryParameter();
		String qpSql = qp.getSql().trim();
		// DISTINCT is detected only between the first SELECT and the first FROM, so a DISTINCT
		// inside a sub-select further on does not count.
		boolean containsDistinct = containsSomeKeyword(qpSql.toUpperCase(), DISTINCT);
		boolean needDistinct = false;
		if(distinctable != null) {
			// needDistinct is computed only when distinctable was supplied; otherwise the SQL is
			// counted as it stands, apart from TOP.
			needDistinct = ORMUtil.needDistinct(query.getSelectFields(), allCtx, filters);
		}
		qpSql = addDistinctTop(qpSql, containsDistinct, needDistinct, top);

		String sql = "select count(1) from ( " + qpSql + " ) C";

		// When the wrapped SQL is longer than max_sql_len, or it carries more parameters than the
		// temp-table threshold taken from the ORM hint, the count falls back to
		// getCountTraditional, which receives whether either distinct flag was set.
		if (sql.length() > max_sql_len || (qp.getParams() != null && qp.getParams().length > ORMUtil.toTempTableSize(allCtx.getORMHint()))) {
			return getCountTraditional(algoKey, containsDistinct || needDistinct, query, top);
		}
		// The database route always comes from the root query, even when a rebuilt query is
		// counted.
		try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams())) {
			return ds.iterator().next().getInteger(0);
		}
	}
	
	/**
	 * First strips unneeded fields from the passed query by calling removeUselessField(true,
	 * true), which changes that query object. The rest follows getCountForSingleQuery, without the
	 * rebuild to returnFields.
	 */
	private int getCountFromSingleQuery(String algoKey, SingleQuery query, int top, QFilter[] filters) {
		query.removeUselessField(true,true);
		SingleQuery.QueryParameter qp = query.getQueryParameter();
		String qpSql = qp.getSql().trim();
		boolean containsDistinct = containsSomeKeyword(qpSql.toUpperCase(), DISTINCT);
		boolean needDistinct = false;
		if(distinctable != null) {
			needDistinct = ORMUtil.needDistinct(query.getSelectFields(), allCtx, filters);
		}
		qpSql = addDistinctTop(qpSql, containsDistinct, needDistinct, top);

		String sql = "select count(1) from ( " + qpSql + " ) C";

		if (sql.length() > max_sql_len || (qp.getParams() != null && qp.getParams().length > ORMUtil.toTempTableSize(allCtx.getORMHint()))) {
			return getCountTraditional(algoKey, containsDistinct || needDistinct, query, top);
		}
		try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams())) {
			return ds.iterator().next().getInteger(0);
		}
	}

	/**
	 * The single-field-per-level check is made on the root query, not on the query argument. When
	 * it passes, a dedicated count query is built; otherwise the query is run and its rows are
	 * counted, with distinct applied if asked for.
	 */
	private int getCountTraditional(String algoKey, boolean distinct, SingleQuery query, int top) {
		if (allLevelSingle(queries[0])) {
			return getCountForAllLevelSingle(algoKey,distinct,query,top);
		} else {
			if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
				query = QueryUtils.rebuildQuery(algoKey, query);
			}
			return getCountSingle(query,algoKey,distinct);
		}
	}

	/**
	 * Runs the full query. When aggregation was pushed into SQL, the first row holds one value per
	 * function, in function order; otherwise the rows are aggregated in memory with duplicate
	 * suppression.
	 */
	public Object[] queryForAggregate(String algoKey, AggregateFuncs aggregateFuncs, QFilter[] filters) {

		String[] funcs = aggregateFuncs.getFuncs();
		String[] aliasFields = aggregateFuncs.getAliasFields();

		try (DataSet ds = query(algoKey)) {
			if (queries[0].getAllCtx().isCrossAggregateIntoSql()) {
				Object[] result = new Object[funcs.length];
				Row row = ds.iterator().next();
				for (int i = 0; i < funcs.length; i++) {
					result[i] = row.get(i);
				}
				return result;
			}
			return aggregateByDataSet(funcs, aggregateFuncs.getFields(), aliasFields, ds, filters);
		}

	}

	/**
	 * When aggregation runs in SQL, the open query result is handed to the caller. Otherwise the
	 * grouped result is built completely before the source data set is closed.
	 */
	public DataSet queryForAggregate(String algoKey, AggregateFuncs aggregateFuncs, String[] groupbyFields) {
		DataSet ds = query(algoKey);
		if (queries[0].getAllCtx().isCrossAggregateIntoSql()) {
			return ds;
		}
		DataSet dataSet = aggregateByDataSet(aggregateFuncs, ds, groupbyFields);
		ds.close();
		return dataSet;
	}

	public DataSet query(String algoKey) {
		return getDataSet(algoKey, null, null);
	}

	public DataSet query(String algoKey, QFilter[] filters, String orderBys) {
		return getDataSet(algoKey, filters, orderBys);
	}

	/**
	 * Lets the optimizer run the parts, then chooses the output columns. returnFields is used when
	 * the primary key is not required and returnFields exists; selectFields is used otherwise. A
	 * column-count mismatch alone already forces a re-select.
	 */
	private DataSet getDataSet(String algoKey, QFilter[] filters, String orderBys) {
		QueryOptimizater opt = new QueryOptimizater(optimization, selectFields, allCtx);
		DataSet root = opt.query(algoKey, queries);
		if(allCtx.isCrossAggregateIntoSql()) {
			return root;
		}
		queryWithTop = opt.isQueryRootWithTop();
		RowMeta rm = root.getRowMeta();
		if(!shouldSelectPK && returnFields != null) {
			boolean reSelect = rm.getFieldCount() != returnFields.length;
			return buildReturnDataSet(reSelect, filters, orderBys, root, returnFields);
		}else {
			boolean reSelect = rm.getFieldCount() != selectFields.length;
			return buildReturnDataSet(reSelect, filters, orderBys, root, selectFields);
		}
		
	}

	/**
	 * Even when the counts match, any position whose alias differs from the wanted one (compared
	 * ignoring case) forces a re-select. Without distinctable only the projection is applied.
	 * Otherwise distinct is applied as needed, and the order is reapplied if every order-by column
	 * is still present. Example: orderBys "name desc,id" over columns [id,name] gives
	 * orderBy(["name desc","id"]).
	 */
	private DataSet buildReturnDataSet(boolean reSelect, QFilter[] filters, String orderBys, DataSet root, PropertyField[] fields) {
		RowMeta rm = root.getRowMeta();
		if (!reSelect) {
			for (int i = 0; i < fields.length; i++) {
				// reSelect is false here only when the counts are equal, so index i stays within
				// both arrays.
				if (!rm.getField(i).getAlias().equalsIgnoreCase(fields[i].getAlias())) {
					reSelect = true;
					break;
				}
			}
		}
		if(distinctable == null) {
			if(reSelect) {
				String[] alias = new String[fields.length];
				for(int i=0;i < alias.length;i++) {
					alias[i] = fields[i].getAlias();
				}
				root = root.select(alias);
			}
			return rebuilDataSet(root,fields);
		}
		boolean needDistinct = false;
		// When the root SQL already has DISTINCT, needDistinct is recomputed only for a re-select,
		// because narrowing the columns can bring back duplicate rows.
		boolean containsSomeKeyword = containsSomeKeyword(queries[0].getSql(), DISTINCT);
		if(!containsSomeKeyword) {
			needDistinct = ORMUtil.needDistinct(fields, allCtx, filters);
		}
		if (reSelect) {
			String[] alias = new String[fields.length];
			for (int i = 0; i < alias.length; i++) {
				alias[i] = fields[i].getAlias();
			}
			if(containsSomeKeyword) {
				needDistinct = ORMUtil.needDistinct(fields, allCtx, filters);
			}
			if (needDistinct&&needOrderBy(orderBys, alias)) {
				// Order-by items are split on commas only, so each item must name a column of the
				// projected result, optionally followed by a direction.
				root = root.select(needDistinct,alias).orderBy(orderBys.split(","));
			} else {
				root = root.select(needDistinct,alias);
			}
		}else {
			if (needDistinct) {
				String[] fieldNames = root.getRowMeta() .getFieldNames();
				if (needOrderBy(orderBys, fieldNames)) {
					root = root.distinct().orderBy(orderBys.split(","));
				} else {
					root = root.distinct();
				}
			}
		}
		return rebuilDataSet(root,fields);
	}

	public SqlTreeNode getQuerySql() {
		return SqlTreeNode.create(queries);
	}

	/**
	 * Walks the query tree depth-first and records the largest join-table list found at any node.
	 */
	private static class MaxCountVisitor implements QueryTreeNodeVisitor {
		/**
		 * Starts at 0, so a tree whose nodes have no join lists reports 0.
		 */
		int maxCount;

		@Override
		public void visit(QueryTreeNode node) {
			List<JoinTableInfo> joinTableInfoList = node.getQuery().getCtx().getJoinTableList();
			if (joinTableInfoList != null && joinTableInfoList.size() > maxCount) {
				maxCount = joinTableInfoList.size();
			}
			for (QueryTreeNode child : node.getChildren()) {
				child.accept(this);
			}
		}
	}

	/**
	 * Counts joins on the optimizer's chosen tree, not on the raw parts, so the result matches
	 * what query would run.
	 */
	public int getMaxQueryJoinTableCount() {
		QueryOptimizater opt = new QueryOptimizater(optimization, selectFields, allCtx);
		QueryTreeNode treeNode = opt.getOptimalQueryTreeNode(queries);
		MaxCountVisitor v = new MaxCountVisitor();
		treeNode.accept(v);
		return v.maxCount;
	}

	@Override
	public String toString() {
		return Arrays.toString(queries);
	}

	/**
	 * Both passes share one row iterator, one result array and one set of bitsets and trie trees.
	 * Rows consumed by the first pass are therefore never read again, and ids recorded there are
	 * still checked in the ordered pass.
	 */
	private Object[] aggregateByDataSet(String[] funcs, String[] fields, String[] aliasFields, DataSet ds, QFilter[] filters) {
		int len = funcs.length;
		Map<String, LongBitSet> longBitSetMap = new HashMap<>(len);
		Map<String, TrieTree> trieTreeMap = new HashMap<>(len);
		String[] ids = ORMUtil.getIds(fields);
		Map<String, List<Integer>> groupIdFieldIndex = groupIdField(fields);

		// Per id key, this records whether repeated ids must be skipped. Keys missing from the map
		// are treated by calculate as needing de-duplication.
		Map<String, Boolean> groupIdFieldNeedDistinct = groupIdFieldNeedDistinct(selectFields, allCtx, filters,
				groupIdFieldIndex.keySet());
		Iterator<Row> iterator = ds.iterator();
		// first pass de-duplicates ids in memory up to a configured row count, the remaining rows are ordered by id
		Object[] result = aggregateByDistinctFirst(longBitSetMap, trieTreeMap, ds.getRowMeta(), iterator, ids, groupIdFieldIndex, funcs, fields, aliasFields,
				groupIdFieldNeedDistinct);

		return aggregateByOrder(result, longBitSetMap, trieTreeMap, ds.getRowMeta(), iterator, ids, groupIdFieldIndex, funcs, fields, aliasFields,
				groupIdFieldNeedDistinct);
	}

	/**
	 * Sorts by the group-by fields so that each group's rows are adjacent. A per-tenant
	 * configuration flag then picks the DataSet-based or the memory-based aggregation.
	 */
	private DataSet aggregateByDataSet(AggregateFuncs aggregateFuncs, DataSet ds, String[] groupbyFields) {
		DataSet orderDataset = ds.orderBy(groupbyFields);
		Map<String, List<Integer>> groupIdFieldIndex = groupIdField(aggregateFuncs.getFields());

		if (ORMConfig.AGGREGATEGROUP_BY_DATASET.getBoolean(RequestContext.get().getTenantId())) {
			RowMeta perDataSetRowMeta = ds.getRowMeta();
			return aggregateByDataSet(aggregateFuncs, groupbyFields, orderDataset, perDataSetRowMeta, groupIdFieldIndex);
		}

		return aggegateByMemory(aggregateFuncs, groupbyFields, orderDataset, ds.getRowMeta(), groupIdFieldIndex);
	}

	/**
	 * Streams the sorted rows. The group key is made of the group-by values, each followed by "_";
	 * for example values 10 and "A" give "10_A_". When the key changes, the previous group's
	 * result is appended and keyMap is cleared, so only the current group's seen ids are kept.
	 * Only sum and count fill a slot; other functions leave it null.
	 */
	private DataSet aggegateByMemory(AggregateFuncs aggregateFuncs, String[] groupbyFields, DataSet orderDataset, RowMeta rowMeta,
			Map<String, List<Integer>> groupIdFieldIndex) {
		String[] ids = ORMUtil.getIds(aggregateFuncs.getFields());
		Map<String, Map<String, Set<String>>> keyMap = new HashMap<String, Map<String, Set<String>>>(1);
		StringBuilder keyBuilder = new StringBuilder();
		DataSetBuilder dataSetBuilder = Algo.create("aggregate_group")
				.createDataSetBuilder(createAggregateRowMeta(aggregateFuncs, groupbyFields, rowMeta, new HashMap<>()));
		Object[] result = null;
		String[] funcs = aggregateFuncs.getFuncs();
		String[] aliasFields = aggregateFuncs.getAliasFields();
		while (orderDataset.hasNext()) {
			Row row = orderDataset.next();
			for (String field : groupbyFields) {
				keyBuilder.append(row.get(field)).append("_");
			}
			String groupKey = keyBuilder.toString();
			Map<String, Set<String>> groupKeyMap = keyMap.get(keyBuilder.toString());
			if (groupKeyMap == null) {
				if (result != null) {
					dataSetBuilder.append(result);
				}
				keyMap.clear();
				result = new Object[funcs.length + groupbyFields.length];
				groupKeyMap = new HashMap<>();
				keyMap.put(groupKey, groupKeyMap);
			}
			// ids holds one entry per function, so the same id key can occur several times; idSet
			// makes each key be handled once per row.
			Set<String> idSet = new HashSet<>(ids.length);
			for (int i = 0; i < ids.length; i++) {
				if (idSet.contains(ids[i])) {
					continue;
				}
				Set<String> idKeys = groupKeyMap.get(ids[i]);
				if (idKeys == null) {
					idKeys = new HashSet<>(2);
					groupKeyMap.put(ids[i], idKeys);
				}
				// When the row has no column named by the id, the value of the function's own
				// alias column serves as the identity.
				Field field = rowMeta.getField(ids[i], false);
				Object value;
				if (field == null) {
					value = row.get(aliasFields[i]);
				}else {
					value = row.get(ids[i]);
				}
				
				String groupKeyId = groupKey + value;
				idSet.add(ids[i]);
				// The identity is the group key plus the id value. For example, group "10_A_" and
				// id 5 give "10_A_5"; a second row with that identity within the group adds
				// nothing.
				if (!idKeys.add(groupKeyId)) {
					continue;
				}

				// Every function that shares this id key is applied together, under the single
				// duplicate decision made above.
				List<Integer> fieldIndex = groupIdFieldIndex.get(ids[i]);
				for (Integer index : fieldIndex) {
					String func = funcs[index];
					Object fieldValue = row.get(aliasFields[index]);
					if ("sum".equalsIgnoreCase(func)) {
						sumFunc(result, index, fieldValue);
					} else if ("count".equalsIgnoreCase(func)) {
						countFunc(result, index, fieldValue);
					}

				}
			}
			// Output layout: the function results come first, then the group-by values, in the
			// order createAggregateRowMeta declares them.
			for (int i = 0; i < groupbyFields.length; i++) {
				result[funcs.length + i] = row.get(groupbyFields[i]);
			}
			keyBuilder.setLength(0);
		}
		// The last group is appended here; empty input yields a data set with the aggregate meta
		// and no rows.
		if (result != null) {
			dataSetBuilder.append(result);
		}
		return dataSetBuilder.build();
	}

	/**
	 * Splits the sorted rows into one data set per group. The row that opens the next group is
	 * carried over in preRow. For each group and id key, the columns (id, function aliases) are
	 * projected, distinct is applied, and an SQL aggregate runs over the result. Rows repeated by
	 * joins therefore collapse before they are summed. The results are placed into output slots
	 * through fieldsIndex.
	 */
	private DataSet aggregateByDataSet(AggregateFuncs aggregateFuncs, String[] groupbyFields, DataSet orderDataset, RowMeta perDataSetRowMeta,
			Map<String, List<Integer>> groupIdFieldIndex) {
		StringBuilder keyBuilder = new StringBuilder();
		Map<String, Integer> fieldsIndex = new HashMap<>(8);
		RowMeta tagetMeta = createAggregateRowMeta(aggregateFuncs, groupbyFields, perDataSetRowMeta, fieldsIndex);
		DataSetBuilder returnDatSetBuilder = Algo.create("aggregate_group").createDataSetBuilder(tagetMeta);
		Iterator<Row> iterator = orderDataset.iterator();
		Map<String, RowMeta> rowMetas = buildRowMeta(groupIdFieldIndex, aggregateFuncs, groupbyFields, orderDataset.getRowMeta());
		Row preRow = null;
		String preGroupFieldValue = null;
		// Each pass of this loop gathers and aggregates exactly one group, then returns once the
		// input is drained and nothing is carried over.
		while (true) {
			DataSetBuilder perGroupDataSetBuilder = Algo.create("perGroupDataSet").createDataSetBuilder(perDataSetRowMeta);
			// The carried row belongs to the group now being gathered, because it was the row that
			// ended the previous group.
			if (preRow != null) {
				perGroupDataSetBuilder.append(preRow);
				preRow = null;
			}
			boolean quitCircleByBreak = false;
			while (iterator.hasNext()) {
				Row row = orderDataset.next();
				for (String field : groupbyFields) {
					keyBuilder.append(row.get(field)).append("_");
				}
				String groupFieldValue = keyBuilder.toString();
				// preRow always holds the last row read; when the loop breaks on a key change, it
				// is the first row of the next group.
				preRow = row;
				keyBuilder.setLength(0);
				// The very first row sets the current key and joins the group without being
				// compared.
				if (preGroupFieldValue == null) {
					preGroupFieldValue = groupFieldValue;
					perGroupDataSetBuilder.append(row);
					continue;
				}
				if (preGroupFieldValue != null) {
					if (preGroupFieldValue.equals(groupFieldValue)) {
						perGroupDataSetBuilder.append(row);
					} else {
						preGroupFieldValue = groupFieldValue;
						quitCircleByBreak = true;
						break;
					}
				}
			}
			// Clearing preRow when no key change occurred lets the end-of-input check at the
			// bottom stop the outer loop.
			if (preRow != null && !quitCircleByBreak) {
				if (preRow != null) {
					perGroupDataSetBuilder.append(preRow);
					preRow = null;
				}
			}
			try (DataSet perGroupDataSet = perGroupDataSetBuilder.build()) {
				Iterator<Entry<String, RowMeta>> metaIterator = rowMetas.entrySet().iterator();
				Map<String, DataSetBuilder> builders = new HashMap<>(2);
				RowMeta perGroupRowMeta = perGroupDataSet.getRowMeta();
				// One builder is made per id key, shaped by the metas from buildRowMeta: the id,
				// that key's function aliases and the group-by fields.
				while (metaIterator.hasNext()) {
					Entry<String, RowMeta> next = metaIterator.next();
					RowMeta rowMeta = next.getValue();
					String key = next.getKey();
					DataSetBuilder idDataSetBuilder = Algo.create("perGroupDataSet").createDataSetBuilder(rowMeta);
					builders.put(key, idDataSetBuilder);
				}
				Row bakRow = null;
				while (perGroupDataSet.hasNext()) {
					Row row = perGroupDataSet.next();
					Iterator<Entry<String, DataSetBuilder>> builderIterator = builders.entrySet().iterator();
					while (builderIterator.hasNext()) {
						Entry<String, DataSetBuilder> buildEntry = builderIterator.next();
						String idName = buildEntry.getKey();
						DataSetBuilder builder = buildEntry.getValue();
						RowMeta rowMeta = rowMetas.get(idName);
						Field[] fields = rowMeta.getFields();
						Object[] values = new Object[fields.length];
						for (int i = 0; i < fields.length; i++) {
							// The id column name in the per-key meta may not exist in the group
							// rows; getFieldAlias maps it to a real column, falling back to the
							// function's alias.
							String fieldAlias = getFieldAlias(perGroupRowMeta, fields[i].getAlias(), aggregateFuncs);
							values[i] = row.get(fieldAlias);
						}
						builder.append(values);
					}
					// The group's first row supplies the group-by values for the output.
					if (bakRow == null) {
						bakRow = row;
					}
				}

				Object[] values = new Object[aggregateFuncs.getFuncs().length + groupbyFields.length];
				boolean noValue = true;
				Iterator<Entry<String, DataSetBuilder>> builderIterator = builders.entrySet().iterator();
				while (builderIterator.hasNext()) {
					Entry<String, DataSetBuilder> builderEntry = builderIterator.next();
					DataSetBuilder value = builderEntry.getValue();
					String key = builderEntry.getKey();
					List<Integer> indexList = groupIdFieldIndex.get(key);
					// Example: key "entry.id" with sum on "amt" selects "entry.id,amt", removes
					// duplicate pairs, then runs "select sum(amt) as amt".
					try (DataSet aggDataSet = value.build().select(buildSelectFields(indexList, aggregateFuncs, key)).distinct()
							.executeSql(buildAggFuns(indexList, aggregateFuncs));) {
						Field[] fields = aggDataSet.getRowMeta().getFields();
						while (aggDataSet.hasNext()) {
							Row next = aggDataSet.next();
							for (Field field : fields) {
								String fieldAlias = field.getAlias();
								// Aggregate columns are named by alias, and fieldsIndex maps each
								// alias to its output slot.
								values[fieldsIndex.get(fieldAlias)] = next.get(fieldAlias);
								noValue = false;
							}
						}
					}
				}
				if (bakRow != null) {
					for (String groupField : groupbyFields) {
						values[fieldsIndex.get(groupField)] = bakRow.get(groupField);
						noValue = false;
					}
				}
				// A row is emitted only if at least one aggregate or group-by value was written.
				if (!noValue) {
					returnDatSetBuilder.append(values);
				}
			}

			if (!iterator.hasNext() && preRow == null) {
				return returnDatSetBuilder.build();
			}
		}
	}

	/**
	 * For each id key, builds a meta made of the id column, the aliases of that key's functions
	 * and the group-by fields, with types taken from the source meta. Example: key "entry.id" with
	 * function indexes [0,2] and group-by "org" gives 4 columns.
	 */
	private Map<String, RowMeta> buildRowMeta(Map<String, List<Integer>> groupIdFieldIndex, AggregateFuncs aggregateFuncs, String[] groupbyFields,
			RowMeta allFieldsRowMeta) {
		Map<String, RowMeta> rowMetaMap = new HashMap<>(groupIdFieldIndex.size());
		Iterator<Entry<String, List<Integer>>> iterator = groupIdFieldIndex.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, List<Integer>> next = iterator.next();
			String key = next.getKey();
			List<Integer> value = next.getValue();
			Field[] fields = new Field[value.size() + groupbyFields.length + 1];
			// The column is named by the key but typed from the resolved column, which may be a
			// function alias when no id column exists.
			fields[0] = new Field(key, allFieldsRowMeta.getField(getFieldAlias(allFieldsRowMeta, key, aggregateFuncs)).getDataType());
			String[] aliasFields = aggregateFuncs.getAliasFields();
			for (int i = 0; i < value.size(); i++) {
				Integer index = value.get(i);
				String alias = aliasFields[index];
				fields[i + 1] = new Field(alias, allFieldsRowMeta.getField(aliasFields[index]).getDataType());
			}
			for (int i = 0; i < groupbyFields.length; i++) {
				String alias = groupbyFields[i];
				fields[i + 1 + value.size()] = new Field(alias, allFieldsRowMeta.getField(alias).getDataType());
			}
			RowMeta meta = new RowMeta(fields);
			rowMetaMap.put(key, meta);

		}
		return rowMetaMap;

	}

	/**
	 * Returns the alias of the column named by key when one exists. Otherwise it returns the alias
	 * of the first function whose field equals key, or null when there is none.
	 */
	private String getFieldAlias(RowMeta allFieldsRowMeta, String key, AggregateFuncs aggregateFuncs) {
		Field field = allFieldsRowMeta.getField(key, false);
		if (field != null) {
			return field.getAlias();
		}
		String[] fields = aggregateFuncs.getFields();
		String[] alias = aggregateFuncs.getAliasFields();
		for (int i = 0; i < fields.length; i++) {
			if (key.equals(fields[i])) {
				return allFieldsRowMeta.getField(alias[i]).getAlias();
			}
		}
		return null;
	}

	/**
	 * Produces the id followed by the function aliases, for example "entry.id,amt,qty".
	 */
	private String buildSelectFields(List<Integer> indexList, AggregateFuncs aggregateFuncs, String idName) {
		StringBuilder selectFieldBuilder = new StringBuilder(idName);
		String[] aliasFields = aggregateFuncs.getAliasFields();
		for (Integer index : indexList) {
			selectFieldBuilder.append(",").append(aliasFields[index]);
		}
		return selectFieldBuilder.toString();
	}

	/**
	 * Example: functions ["sum","count"] with aliases ["amt","qty"] give "select sum(amt) as
	 * amt,count(qty) as qty".
	 */
	private String buildAggFuns(List<Integer> indexList, AggregateFuncs aggregateFuncs) {
		StringBuilder selectFieldBuilder = new StringBuilder("select ");
		String[] aliasFields = aggregateFuncs.getAliasFields();
		String[] funcs = aggregateFuncs.getFuncs();
		int count = 0;
		for (Integer index : indexList) {
			selectFieldBuilder.append(funcs[index]).append("(").append(aliasFields[index]).append(") ").append("as ").append(aliasFields[index]);
			if (count < indexList.size() - 1) {
				selectFieldBuilder.append(",");
			}
			count++;
		}
		return selectFieldBuilder.toString();
	}

	/**
	 * Adds values through their string form as BigDecimal; for example 1.5 then 2 gives 3.5. Null
	 * values are ignored, so a slot stays null if every value was null.
	 */
	private void sumFunc(Object[] result, int index, Object fieldValue) {
		if (fieldValue != null) {
			if (result[index] == null) {
				result[index] = new BigDecimal(fieldValue.toString());
			} else {
				result[index] = new BigDecimal(fieldValue.toString()).add((BigDecimal) result[index]);
			}
		}
	}

	/**
	 * Counts only non-null values; the slot stays null until the first non-null value arrives.
	 */
	private void countFunc(Object[] result, int index, Object fieldValue) {
		if (fieldValue != null) {
			if (result[index] == null) {
				result[index] = 0;
			}
			result[index] = ((int) result[index]) + 1;
		}
	}

	/**
	 * Derives the key from the field's prefix: "entry.amount" gives "entry.id" and "amount" gives
	 * "id". String ids go into a trie tree and other values go into a long bitset, with null or
	 * empty treated as 0. With compareAndSet the value is recorded and the result says whether it
	 * was already present. Without it, the sets are only read, and an id that is not found is
	 * compared with the previous row.
	 */
	private boolean idExists(Map<String, Object> lastRowIds, boolean compareAndSet, Map<String, LongBitSet> longBitSetMap, Map<String, TrieTree> trieTreeMap,
			String field, Object value) {
		String key;
		int dotIndex = field.lastIndexOf(".");
		if (dotIndex == -1) {
			key = "id";
		} else {
			key = field.substring(0, dotIndex) + ".id";
		}
		LongBitSet bitSet;
		if (value instanceof String) {
			TrieTree trieTree = trieTreeMap.get(key);
			if (trieTree == null) {
				trieTree = new TrieTree();
				trieTreeMap.put(key, trieTree);
				// When a trie is first created during the ordered pass, nothing is inserted and
				// the value is reported as unseen.
				if (compareAndSet) {
					trieTree.insert((String) value);
				}
				return false;
			} else {
				if (trieTree.search((String) value)) {
					return true;
				} else {
					if (compareAndSet) {
						trieTree.insert((String) value);
						return false;
					}
				}
			}
		} else {
			bitSet = longBitSetMap.get(key);
			String idValue = value == null ? "" : String.valueOf(value);
			long id = StringUtils.isEmpty(idValue) ? 0l : Long.parseLong(idValue);
			if (bitSet == null && compareAndSet) {
				bitSet = BitSetFactory.createLong();
				longBitSetMap.put(key, bitSet);
				bitSet.set(id);
				return false;
			} else {
				if (bitSet != null && bitSet.get(id)) {
					return true;
				} else {
					if (compareAndSet) {
						bitSet.set(id);
						return false;
					}
				}
			}
		}
		// ordered pass: compare with the id of the previous row
		Object id = lastRowIds.get(key);
		// This works only because the ordered pass sorts rows by id, which makes repeats adjacent.
		// Example: ids 5, 5, 7 give false, true, false.
		if (id == null) {
			lastRowIds.put(key, value);
			return false;
		} else if (id.equals(value)) {
			return true;
		} else {
			lastRowIds.put(key, value);
			return false;
		}

	}

	/**
	 * Runs the full query with the filters and counts rows. A top other than -1 stops the count
	 * once it reaches top; for example, top 10 stops at 10.
	 */
	private int getCount0(String algoKey, int top, QFilter[] filters) {
		boolean hasTop = top != -1;
		int count = 0;
		try (DataSet ds = query(algoKey, filters, null);) {
			Iterator iterator = ds.iterator();
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				count++;
				if (hasTop && count >= top) {
					break;
				}
			}
		}
		return count;
	}

	/**
	 * An empty or null order-by string yields false, so no reordering is added.
	 */
	private boolean needOrderBy(String orderBys, String[] fieldsNames) {
		if (!StringUtils.isEmpty(orderBys)) {
			String[] orderbyArray = orderBys.split(",");
			return containsOrderBy(orderbyArray, fieldsNames);
		}
		return false;
	}

	/**
	 * Compares only the first word of each order-by item; for example "name desc" checks "name".
	 * The match is exact and case-sensitive, and it returns true only if every item is found.
	 */
	private boolean containsOrderBy(String[] orderbyArray, String[] fieldsNames) {
		Set<String> names = new HashSet<>(16);
		for (String name : fieldsNames) {
			names.add(name);
		}

		for (String orderBy : orderbyArray) {
			if (!names.contains(orderBy.split(" ")[0])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True when each level contributes at most one field: the prefix before the last dot
	 * identifies the level, and undotted aliases count as the root. Example: ["id","entry.qty"]
	 * gives true and ["id","name"] gives false. No fields at all also gives true.
	 */
	private boolean allLevelSingle(SingleQuery query) {

		Map<String, Integer> map = new HashMap<>();
		PropertyField[] selectFields = query.getSelectFields();

		if (selectFields == null || selectFields.length <= 0)
			return true;

		for (PropertyField field : selectFields) {
			String alias = field.getAlias();
			int index = alias.lastIndexOf(".");

			if (index > 0) {
				String prefix = alias.substring(0, index);
				Integer entryCount = map.get(prefix);
				if (entryCount != null)
					return false;

				map.put(prefix, 1);
			} else {
				Integer root = map.get("root");
				if (root != null)
					return false;

				map.put("root", 1);
			}
		}

		return true;
	}

	/**
	 * With several fields, the query is rebuilt to select their aliases and its rows are counted.
	 * With one field, a positive top goes through handleTopCount; otherwise the rebuilt count
	 * query is run and its first column is read.
	 */
	private int getCountForAllLevelSingle(String algoKey, boolean distinct, SingleQuery query, int top) {

		PropertyField[] selectFields = query.getSelectFields();
		List<QueryTreeNode> subQueryNodes = query.getSubQueryNodes();

		if (selectFields != null && selectFields.length > 1) {
			String countSelectField = getCountSelectField(query, distinct);
			SingleQuery newQuery = query.optRebuildForCount(countSelectField);
			// The original sub-query nodes are attached to the rebuilt query and then resolved
			// through QueryUtils.rebuildQuery.
			if (!CollectionUtils.isEmpty(subQueryNodes)) {
				newQuery.addSubQueryNodes(subQueryNodes);
				newQuery = QueryUtils.rebuildQuery(algoKey, newQuery);
			}
			return getCountSingle(newQuery,algoKey,distinct);
		}else {
			if (top > 0) {
				// Only the query's own where filter is passed on for the distinct decision.
				return handleTopCount(algoKey, query, top,new QFilter[]{query.getWhereFilter()});
			}
			String countSelectField = getCountSelectField(query, distinct);
			SingleQuery newQuery = query.optRebuildForCount(countSelectField);
			if (!CollectionUtils.isEmpty(subQueryNodes)) {
				newQuery.addSubQueryNodes(subQueryNodes);
				newQuery = QueryUtils.rebuildQuery(algoKey, newQuery);
			}
			try (DataSet ds = newQuery.query(algoKey, true);) {
				return ds.iterator().next().getInteger(0);
			}
		}

	}

	/**
	 * Chooses the select text for a count query. The root entity's primary key, alone in a
	 * single-object query, gives "count(p) c". A field named "0" with alias "c" gives "count(1)
	 * c". One other field gives "count(alias) c", or "count( distinct alias) c" when distinct is
	 * required. Several fields give their aliases joined by commas, which getCountSingle then
	 * counts row by row.
	 */
	private String getCountSelectField(SingleQuery query, boolean distinct) {


		PropertyField[] selectFields = query.getSelectFields();
		if (selectFields != null && selectFields.length > 0) {

			if (selectFields.length == 1 && query.getQueryObjectCount() == 1) {
				PropertySegExpress pei = selectFields[0].getPropertySegExpress();
				if (pei != null && pei.isProperty()) {
					IDataEntityType entityType = selectFields[0].getEntityType();
					String p = selectFields[0].getPropertyItem().getPropertyName();
					if (entityType.getParent() == null && entityType.getPrimaryKey().getName().equalsIgnoreCase(p)) {
						return "count(" + p + ") c";
					}
				}
			}

			if (selectFields.length == 1) {

				PropertyField selectField = selectFields[0];
				String name = selectField.getName();
				String alias = selectField.getAlias();
				if ("0".equals(name) && "c".equalsIgnoreCase(alias)) {
					return "count(1) c";
				}

				if (distinct) {
					return "count( distinct " + selectField.getAlias() + ") c";
				}

				return "count(" + selectField.getAlias() + ") c";
			} else {
				StringBuilder countField = new StringBuilder();
				for (int i = 0; i < selectFields.length; i++) {
					countField.append(selectFields[i].getAlias());
					if (i < selectFields.length - 1) {
						countField.append(",");
					}
				}

				return countField.toString();
			}
		}
		return "count(1) c";
	}

	/**
	 * Counts in memory by iterating the result, after an optional distinct; the data set opened
	 * here is closed by the try block.
	 */
	private int getCountSingle(SingleQuery query, String algoKey, boolean distinct) {
		try (DataSet ds = query.query(algoKey, true);) {
			DataSet distinctDataSet = null;
			if (distinct) {
				distinctDataSet = ds.distinct();
			} else {
				distinctDataSet = ds;
			}
			Iterator<Row> iterator = distinctDataSet.iterator();
			int count = 0;
			while (iterator.hasNext()) {
				iterator.next();
				count++;
			}
			return count;
		}
	}


	/**
	 * Rewrites the leading keyword by cutting a fixed number of characters, so the SQL must start
	 * with SELECT, or with SELECT DISTINCT when containsDistinct is set. Example: "SELECT a FROM
	 * t" with needDistinct and top 5 gives "SELECT DISTINCT TOP 5 a FROM t". With top at or below
	 * 0 and no distinct needed, the text is returned unchanged.
	 */
	private String addDistinctTop(String qpSql, boolean containsDistinct, boolean needDistinct, int top) {
		if (!containsDistinct) {
			if (needDistinct) {
				if (top > 0) {
					qpSql = "SELECT DISTINCT TOP " + top + qpSql.substring("SELECT".length());
				} else {
					qpSql = "SELECT DISTINCT " + qpSql.substring("SELECT".length());
				}
			} else {
				if (top > 0) {
					qpSql = "SELECT TOP " + top + qpSql.substring("SELECT".length());
				}
			}
		} else {
			if (top > 0) {
				qpSql = "SELECT DISTINCT TOP " + top + qpSql.substring("SELECT DISTINCT".length());
			}
		}
		return qpSql;
	}

	/**
	 * Searches only the text between the first "SELECT" and the first "FROM" after uppercasing.
	 * The keyword constant has spaces around it, so "SELECT DISTINCT a FROM t" matches and "SELECT
	 * DISTINCTA FROM t" does not.
	 */
	private boolean containsSomeKeyword(String sql, String keyword) {
		sql = sql.toUpperCase();
		int selectIndex = sql.indexOf("SELECT");
		int fromIndex = sql.indexOf("FROM");
		String queryString = sql.substring(selectIndex, fromIndex);
		if (queryString.contains(keyword)) {
			return true;
		}
		return false;
	}

	/**
	 * Picks the sort columns for the ordered aggregation pass. Primary keys of the selected fields
	 * that are present in the rows come first, ordered root, then entry, then sub-entry. If none
	 * are found, or parsing fails, the passed id keys present in the rows are used instead: "id"
	 * first, then keys with one dot such as "entry.id", then deeper ones such as "entry.sub.id".
	 */
	private String[] orderIds(String[] idField, RowMeta rowMeta) {
		Set<String> primaryKeys = new HashSet<>(2);
		Set<String> rowMetaFields = new HashSet<>(2);
		List<PropertyField> idFieldList = new ArrayList<>();
		List<PropertyField> entryFieldList = new ArrayList<>();
		List<PropertyField> subentryFieldList = new ArrayList<>();
		Map<String, PropertyField> fieldMap = new HashMap<>(selectFields.length);
		Set<String> idSet = new LinkedHashSet<>(2);
		try {
			for (PropertyField field : selectFields) {
				fieldMap.put(field.getAlias(), field);
			}
			for (Field field : rowMeta.getFields()) {
				String alias = field.getAlias();
				rowMetaFields.add(alias);
				PropertyField propertyField = fieldMap.get(alias);
				if (propertyField != null && propertyField.getPeropertyType() != null
						&& propertyField.getPeropertyType() instanceof ISimpleProperty) {

					ISimpleProperty simpleProperty = (ISimpleProperty) propertyField.getPeropertyType();
					if (simpleProperty.isPrimaryKey()) {
						primaryKeys.add(field.getAlias());
						String fullObjectName = propertyField.getFullObjectName();
						// A full object name without a dot marks the root entity.
						if (fullObjectName.lastIndexOf(".") == -1) {
							idFieldList.add(propertyField);
						} else if (ORMConfiguration.isSubEntityType(propertyField.getEntityType())) {
							subentryFieldList.add(propertyField);
						} else if (ORMConfiguration.isEntryEntityType(propertyField.getEntityType())) {
							entryFieldList.add(propertyField);
						}
					}
				}
			}
			if (primaryKeys.size() > 0) {
				for (PropertyField id : idFieldList) {
					idSet.add(id.getAlias());
				}

				for (PropertyField id : entryFieldList) {
					idSet.add(id.getAlias());
				}

				for (PropertyField id : subentryFieldList) {
					idSet.add(id.getAlias());
				}
				return idSet.toArray(new String[idSet.size()]);
			}
		} catch (Exception e) {
			logger.error("parse orderby field error", e);
		}
		// The fallback starts from an empty set, ignoring anything collected before the exception.
		idSet.clear();
		Set<String> entryIdSet = new HashSet<>(2);
		Set<String> subentryIdSet = new HashSet<>(2);
		for (String id : idField) {
			if (rowMetaFields.contains(id)) {
				if ("id".equalsIgnoreCase(id)) {
					idSet.add(id);
				} else {
					if (id.indexOf(".") != id.lastIndexOf(".")) {
						subentryIdSet.add(id);
					} else {
						entryIdSet.add(id);
					}
				}
			}
		}
		if (!entryIdSet.isEmpty()) {
			idSet.addAll(entryIdSet);
		}

		if (!subentryIdSet.isEmpty()) {
			idSet.addAll(subentryIdSet);
		}
		return idSet.toArray(new String[idSet.size()]);
	}

	/**
	 * Feeds rows to calculate in recording mode until a configured row limit is passed. The
	 * string-key limit applies whenever a trie exists, and the long-key limit applies when only
	 * bitsets exist. Example: with a limit of 100, the 101st row is processed and the loop then
	 * breaks, leaving the rest in the iterator. When neither structure is in use, the loop
	 * consumes every row.
	 */
	private Object[] aggregateByDistinctFirst(Map<String, LongBitSet> longBitSetMap, Map<String, TrieTree> trieTreeMap, RowMeta rowMeta,
			Iterator<Row> rowIterator, String[] ids, Map<String, List<Integer>> groupIdFieldIndex, String[] funcs, String[] fields, String[] aliasFields,
			Map<String, Boolean> groupIdFieldNeedDistinct) {
		Object[] result = new Object[funcs.length];
		int rowCount = 0;
		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			calculate(null, true, result, row, longBitSetMap, trieTreeMap, rowMeta, ids, groupIdFieldIndex, funcs, fields, aliasFields,
					groupIdFieldNeedDistinct);
			rowCount++;
			if (!longBitSetMap.isEmpty() && !trieTreeMap.isEmpty()) {
				if (rowCount > ORMConfig.AGGREGATE_STRINGPRIMARY_MAXSIZE.getInt()) {
					break;
				}
			} else if (!longBitSetMap.isEmpty()) {
				if (rowCount > ORMConfig.AGGREGATE_LONGPRIMARY_MAXSIZE.getInt()) {
					break;
				}
			} else if (!trieTreeMap.isEmpty()) {
				if (rowCount > ORMConfig.AGGREGATE_STRINGPRIMARY_MAXSIZE.getInt()) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Wraps the rows left by the first pass in a data set, sorts them by orderIds, and runs
	 * calculate without recording, so duplicates are found through the sets from the first pass or
	 * by comparing with the previous row. leftDataSet is closed in finally after the sorted set.
	 */
	private Object[] aggregateByOrder(Object[] result, Map<String, LongBitSet> longBitSetMap, Map<String, TrieTree> trieTreeMap, RowMeta rowMeta,
			Iterator<Row> rowIterator, String[] ids, Map<String, List<Integer>> groupIdFieldIndex, String[] funcs, String[] fields, String[] aliasFields,
			Map<String, Boolean> groupIdFieldNeedDistinct) {
		if (rowIterator.hasNext()) {
			DataSet leftDataSet = Algo.create("test").createDataSet(new LeftDataSetIterator(rowIterator), rowMeta);
			Set<String> idKeys = groupIdFieldIndex.keySet();
			String[] orderBy = orderIds(idKeys.toArray(new String[idKeys.size()]), rowMeta);
			try (DataSet newDataSet = leftDataSet.orderBy(orderBy)) {
				Map<String, Object> lastRowIds = new HashMap<>();
				while (newDataSet.hasNext()) {
					Row row = newDataSet.next();
					calculate(lastRowIds, false, result, row, longBitSetMap, trieTreeMap, rowMeta, ids, groupIdFieldIndex, funcs, fields, aliasFields,
							groupIdFieldNeedDistinct);
				}
			} finally {
				leftDataSet.close();
			}
		}
		return result;
	}

	/**
	 * For each id key, the duplicate decision is made once, on the key's first function, and all
	 * of that key's functions follow it. Keys marked as not needing distinct always apply their
	 * functions. The id value is the function value itself when the row has a single column;
	 * otherwise it is the id column, or the function's alias column when no id column exists.
	 */
	public void calculate(Map<String, Object> lastRowIds, boolean compareAndSet, Object[] result, Row row, Map<String, LongBitSet> longBitSetMap,
			Map<String, TrieTree> trieTreeMap, RowMeta rowMeta, String[] ids, Map<String, List<Integer>> groupIdFieldIndex, String[] funcs, String[] fields,
			String[] aliasFields, Map<String, Boolean> groupIdFieldNeedDistinct) {
		Iterator<Entry<String, List<Integer>>> iterator = groupIdFieldIndex.entrySet().iterator();
		int fieldCount = rowMeta.getFieldCount();
		while (iterator.hasNext()) {
			Entry<String, List<Integer>> next = iterator.next();
			List<Integer> fieldIndex = next.getValue();
			String id = next.getKey();
			int count = 0;
			boolean firstFieldIdExists = false;
			for (Integer index : fieldIndex) {
				String func = funcs[index];
				Object fieldValue = row.get(aliasFields[index]);
				String existField = fields[index];
				Object idValue;
				if (fieldCount == 1) {
					idValue = fieldValue;
				} else {
					Field field = rowMeta.getField(ids[index], false);
					if (field == null) {
						idValue = row.get(aliasFields[index]);
						// Switching existField to the alias makes idExists derive its key from the
						// alias, matching the column actually read.
						existField = aliasFields[index];
					} else {
						idValue = row.get(ids[index]);
					}
				}
				Boolean needDistinct = groupIdFieldNeedDistinct.get(id);
				if (needDistinct != null && !needDistinct) {
					firstFieldIdExists = false;
				} else if (count == 0) {
					if (compareAndSet) {
						firstFieldIdExists = idExists(null, true, longBitSetMap, trieTreeMap, existField, idValue);
					} else {
						firstFieldIdExists = idExists(lastRowIds, false, longBitSetMap, trieTreeMap, existField, idValue);
					}
				}
				if ("sum".equalsIgnoreCase(func)) {
					if (!firstFieldIdExists) {
						sumFunc(result, index, fieldValue);
					}
				} else if ("count".equalsIgnoreCase(func)) {
					if (!firstFieldIdExists) {
						countFunc(result, index, fieldValue);
					}
				}
				count++;
			}
		}

	}

	/**
	 * Groups function indexes by the id key of their owning level. Example:
	 * ["amount","entry.qty","entry.price"] gives {"id":[0], "entry.id":[1,2]}.
	 */
	private Map<String, List<Integer>> groupIdField(String[] fields) {
		Map<String, List<Integer>> groupFieldIndex = new HashMap<>();
		for (int i = 0; i < fields.length; i++) {
			String key;
			int dotIndex = fields[i].lastIndexOf(".");
			if (dotIndex != -1) {
				key = fields[i].substring(0, dotIndex) + ".id";
			} else {
				key = "id";
			}
			List<Integer> fieldList = groupFieldIndex.get(key);
			if (fieldList == null) {
				fieldList = new ArrayList<>();
				groupFieldIndex.put(key, fieldList);
			}
			fieldList.add(i);

		}
		return groupFieldIndex;
	}

	/**
	 * When shouldMerge is set, the parts are merged into one query through
	 * QueryUtils.tryMergeQuery, using the reduce-unnecessary-join option; otherwise the root part
	 * is used as is. The SQL aggregation itself runs in ORMUtil.aggregateBySql.
	 */
	public Object[] aggregateBySql(boolean shouldMerge, String algoKey, AggregateFuncs aggregateFuncs, QFilter[] filters) {
		SingleQuery singleQuery;
		if (shouldMerge) {
			QueryTreeNode root = QueryTreeNode.create(queries);
			QueryUtils.tryMergeQuery(root, allCtx, optimization.isReduceUnnessesaryJoin());
			singleQuery = root.getQuery();
		} else {
			singleQuery = queries[0];
		}
		return ORMUtil.aggregateBySql(algoKey, singleQuery, aggregateFuncs, filters);
	}

	/**
	 * Functions starting with "sum" get BigDecimal columns and all others get Integer columns,
	 * matching what sumFunc and countFunc store. A column is named by its custom alias when one is
	 * set. fieldsIndex is always keyed by the plain alias, because the aggregate results carry
	 * that name. The group-by columns are copied from the source meta after the function columns.
	 */
	private RowMeta createAggregateRowMeta(AggregateFuncs aggregateFuncs, String[] groupbyFields, RowMeta meta, Map<String, Integer> fieldsIndex) {
		String[] funcs = aggregateFuncs.getFuncs();
		String[] aliasFields = aggregateFuncs.getAliasFields();
		String[] customerAlias = aggregateFuncs.getCustomerAlias();
		Field[] fields = new Field[funcs.length + groupbyFields.length];
		for (int i = 0; i < funcs.length; i++) {
			DataType dataType;
			if (funcs[i].trim().toLowerCase(Locale.ENGLISH).startsWith("sum")) {
				dataType = DataType.BigDecimalType;
			} else {
				dataType = DataType.IntegerType;
			}
			Field field = new Field(customerAlias[i] == null ? aliasFields[i] : customerAlias[i], dataType);
			fields[i] = field;
			fieldsIndex.put(aliasFields[i], i);
		}
		for (int i = 0; i < groupbyFields.length; i++) {
			fields[funcs.length + i] = meta.getField(groupbyFields[i]);
			fieldsIndex.put(groupbyFields[i], funcs.length + i);
		}
		return new RowMeta(fields);
	}

	/**
	 * Builds the same count wrapper as getCountForSingleQuery, but inside a temp-table context
	 * with the query's IN filters prepared, and with no length or parameter fallback. The temp
	 * tables listed in the context are released in finally.
	 */
	private int handleTopCount(String algoKey,SingleQuery query, int top,QFilter[] filters) {
		try (TemptableFacadeContext temptableContext = TemptableFacadeContexts.create("MultiQuery.handleTopCount")) {
			try (AutoRelease autoRelease = query.optInFilter()) {
				if(query.getSelectFields().length != returnFields.length) {
					query = query.optRebuildFields(returnFields);
				}
				if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
					query = QueryUtils.rebuildQuery(algoKey, query);
				}
				SingleQuery.QueryParameter qp = query.getQueryParameter();
				String qpSql = qp.getSql().trim();
				boolean containsDistinct = containsSomeKeyword(qpSql.toUpperCase(), DISTINCT);
				boolean needDistinct = false;
				if(distinctable!=null) {
					needDistinct = ORMUtil.needDistinct(query.getSelectFields(), allCtx, filters);
				}
				qpSql = addDistinctTop(qpSql, containsDistinct, needDistinct, top);

				String sql = "select count(1) from ( " + qpSql + " ) C";
				try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams())) {
					return ds.iterator().next().getInteger(0);
				}
			}finally {
				ORMUtil.__releaseTemptable(temptableContext.getTableList());
			}
		}
		
	}
	
	/**
	 * Returns the original data set when the nullability flags already match or when building the
	 * meta fails; otherwise it wraps the set with the corrected meta.
	 */
	private DataSet rebuilDataSet(DataSet origionDataSet,PropertyField[] origionFields) {

		RowMeta newRowMeta;
		try {
			newRowMeta = rebuildRowMetaForNullable(origionDataSet.getRowMeta(), origionFields);
		} catch (Exception e) {
			logger.warn("rebuild rowmeta error:" + e.getMessage(), e);
			return origionDataSet;
		}
		if (newRowMeta == null) {
			return origionDataSet;
		}
		return new RebuildNullableDataSet(origionDataSet, newRowMeta);
	}
	
	/**
	 * A column is nullable when its property allows null; a column with no matching property, or
	 * no property type, is not nullable. Returns null when no flag changes, so the caller keeps
	 * the original set.
	 */
	private RowMeta rebuildRowMetaForNullable(RowMeta dataSetRowMeta, PropertyField[] origionFields) {
		Map<String, PropertyField> fieldAliasMap = new HashMap<>(origionFields.length);
		for (PropertyField origionField : origionFields) {
			fieldAliasMap.put(origionField.getAlias(), origionField);
		}
		Field[] dataSetFields = dataSetRowMeta.getFields();
		Field[] newFields = new Field[dataSetFields.length];
		int count = 0;
		boolean needRebuild = false;
		for (Field dataSetField : dataSetFields) {
			PropertyField field = fieldAliasMap.get(dataSetField.getAlias());
			boolean isNullable;
			if (field != null && field.getPeropertyType() != null) {
				isNullable = field.getPeropertyType().isEnableNull();
			} else {
				isNullable = false;
			}
			newFields[count++] = new Field(dataSetField.getName(), dataSetField.getAlias(), dataSetField.getDataType(), isNullable);
			if (dataSetField.isNullable() != isNullable) {
				needRebuild = true;
			}
		}
		if (needRebuild) {
			return new RowMeta(newFields);
		}
		return null;
	}

	/**
	 * Serves the original rows unchanged under a replacement RowMeta. The constructor casts to
	 * AbstractDataSet, so only such data sets can be wrapped, and closing the wrapper closes the
	 * original.
	 */
	private static class RebuildNullableDataSet extends AbstractDataSet {

		private DataSet origionDataSet;
		private RowMeta newRowMeta;

		public RebuildNullableDataSet(DataSet dataSet, RowMeta newRowMeta) {
			super("RebuildNullableDataSet", (AbstractDataSet) dataSet);
			this.origionDataSet = dataSet;
			this.newRowMeta = newRowMeta;
		}

		@Override
		protected RowMeta createTargetRowMeta() {
			return newRowMeta;
		}

		@Override
		protected InnerRowIterator createIterator() {
			// Reuses the original's inner iterator, so rows are neither copied nor converted.
			return ((AbstractDataSet) origionDataSet).innerIterator();
		}

		@Override
		public void realClose() {
			if (origionDataSet != null) {
				origionDataSet.close();
			}
		}

	}
	
	
	/**
	 * Matches each id key to a select field by alias, or by full name qualified with the root
	 * object name, both compared ignoring case. That single field is tested with
	 * ORMUtil.needDistinct, and needDistinctWithJoinEntry is consulted when that test says no.
	 * Keys with no matching field are left out of the map.
	 */
	private Map<String, Boolean> groupIdFieldNeedDistinct(PropertyField[] selectFields, QContext allCtx, QFilter[] filters,
			Set<String> ids) {
		Map<String, Boolean> distinctMap = new HashMap<>(ids.size());
		String rootObjName = allCtx.getMainEntityItem().getFullObjectName().toLowerCase(Locale.ENGLISH);
		for (String field : ids) {
			String fieldLowerCase = field.toLowerCase(Locale.ENGLISH);
			for (PropertyField selectField : selectFields) {
				if (fieldLowerCase.equals(selectField.getAlias().toLowerCase(Locale.ENGLISH))
						|| (rootObjName + "." + fieldLowerCase).equals(selectField.getFullName().toLowerCase(Locale.ENGLISH))) {
					boolean b = ORMUtil.needDistinct(new PropertyField[] { selectField }, allCtx, filters);
					if (!b) {
						b = needDistinctWithJoinEntry(field, ids);
					}
					distinctMap.put(field, b);
					break;
				}

			}

		}
		return distinctMap;
	}

	/**
	 * The root key "id" needs distinct whenever another level's key is present, because child rows
	 * repeat the root. For "entry.id", distinct is needed if a longer key starts with "entry.",
	 * for example "entry.sub.id". Any exception is logged and gives false.
	 */
	private boolean needDistinctWithJoinEntry(String field, Set<String> ids) {
		try {
			if ("id".equals(field)) {
				return ids.size() > 1;
			}
			int fieldLastDot = field.lastIndexOf('.');
			String fieldSubString = field.substring(0, fieldLastDot);
			for (String id : ids) {
				if (id.length() > field.length() && id.startsWith(fieldSubString + ".")) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			logger.warn("needDistinctWithJoinEntry occured an error: " + e.getMessage());
			return false;
		}

	}

	private final ORMOptimization optimization;
	private final QContext allCtx;
	/**
	 * Copied from the optimizer by getDataSet and read through isQueryWithTop.
	 */
	private boolean queryWithTop;
	/**
	 * Read once at class load from the ksql.max_length system property; count SQL longer than this
	 * falls back to the traditional count.
	 */
	private static int max_sql_len = Integer.parseInt(System.getProperty("ksql.max_length", "2097152"));
	/**
	 * The surrounding spaces keep the search from matching DISTINCT inside an identifier.
	 */
	private static final String DISTINCT = " DISTINCT ";
	/**
	 * Set only by create; when null, every distinct decision in this class is skipped.
	 */
	private Distinctable distinctable;
	private boolean shouldSelectPK;
	private static Logger logger = Logger.getLogger(MultiQuery.class);

}
