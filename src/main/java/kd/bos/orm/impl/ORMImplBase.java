/*
 * Holds what every ORM implementation shares: the entity type cache, the hint, the optimizer
 * switches and a key generator. It builds the derived operations on top of the abstract query,
 * delete and count methods a subclass supplies. exists and deleteFetched read only primary keys
 * through queryDataSet. query and query00 pass the work to StructuredQuery, which calls back into
 * queryDataSet. The OQL entry points parse the statement into QInfo and split its parameters
 * between HAVING and WHERE before delegating. Entity types are always resolved through
 * ORMConfiguration against this object's cache.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;

/**
 * The operations ORMImpl runs, over one entity type cache, hint and optimization.
 */
public abstract class ORMImplBase {

    /**
     * The algorithm key of every DataSet this class opens itself.
     */
    private static final String ALGO_KEY = "ORM";

    /**
     * Given to ORMConfiguration on every lookup so that resolved types are reused; StructuredQuery
     * reads the same map.
     */
    protected final Map<String, IDataEntityType> entityTypeCache;

    protected final ORMHint ormHint;

    protected final ORMOptimization optimization;

    /**
     * One generator per ORM object; it keeps no state between calls.
     */
    protected final SequenceReader sequenceReader = new SequenceReader();

    public ORMImplBase(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization) {
        this.entityTypeCache = entityTypeCache;
        this.ormHint = ormHint;
        this.optimization = optimization;
    }

    public abstract List<Object> insert(List<DynamicObject> objs);

    public abstract List<Object> save(List<DynamicObject> objs);

    public abstract int update(List<DynamicObject> objs);

    public abstract int delete(String entityName, List<Object> ids);

    public abstract DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top);

    protected abstract DataSet queryDataSet(String algoKey, String entityName, String selectFields,
            boolean shouldSelectPK, QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int from,
            int length, Distinctable distinctable);

    protected abstract SqlTreeNode getQuerySql(String entityName, String selectFields, boolean shouldSelectPK,
            QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int from, int length,
            Distinctable distinctable);

    protected abstract boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters);

    public abstract int count(String algoKey, String entityName, String selectFields, QFilter[] filters,
            Distinctable distinct);

    public abstract int count(String algoKey, String entityName, String selectFields, QFilter[] filters,
            Distinctable distinct, int top);

    public abstract Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters);

    public abstract DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters,
            String[] groupbyFields);

    public abstract RowMeta genRowMeta(String entityName, String selectFields);

    protected abstract int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters,
            String orderBys);

    protected abstract MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters);

    /**
     * Whether a row with this primary key exists.
     */
    public boolean exists(String entityName, Object id) {
        // Builds an equality filter on the primary key, so a caller need not know the key
        // property's name.
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        return exists(entityName, new QFilter(dt.getPrimaryKey().getName(), "=", id).toArray());
    }

    /**
     * Whether any row matches the filters.
     */
    public boolean exists(String entityName, QFilter[] filters) {
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        // Selects only the primary key and asks for a single row from offset 0; try-with-resources
        // closes the DataSet even when hasNext throws.
        try (DataSet ds = queryDataSet(ALGO_KEY, entityName, dt.getPrimaryKey().getName(), false, filters, null, null,
                null, 0, 1, null)) {
            return ds.hasNext();
        }
    }

    /**
     * Deletes the entities matching the filters.
     *
     * @return the number of entities deleted
     */
    public int deleteFetched(String entityName, QFilter[] filters) {
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        // The LinkedHashSet drops keys the query returns more than once and keeps their first-seen
        // order.
        Set<Object> ids = new LinkedHashSet<>();
        // Length -1 reads every matching key. The keys are all read and the DataSet closed before
        // delete runs, so no cursor is open during the delete.
        try (DataSet ds = queryDataSet(ALGO_KEY, entityName, dt.getPrimaryKey().getName(), false, filters, null, null,
                null, 0, -1, null)) {
            for (Row row : ds) {
                ids.add(row.get(0));
            }
        }
        // With no match the method returns 0 without calling delete, so delete never gets an empty
        // list from here.
        if (ids.isEmpty()) {
            return 0;
        }
        return delete(entityName, new ArrayList<>(ids));
    }

    /**
     * The whole entities with these primary keys, in the order of the keys, references loaded.
     */
    public DynamicObjectCollection getByIds(String entityName, List<Object> ids) {
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        // The entities are read first, and their references are then filled in a second step over
        // the whole array.
        Object[] objs = new DataManager(dt).read(ids);
        new CachedLoadReferenceObjectManager(dt, false).Load(objs);
        // The collection is typed by the entity type itself, so the cached type must be a
        // DynamicObjectType or the cast fails.
        DynamicObjectCollection cc = new DynamicObjectCollection((DynamicObjectType) dt, null);
        for (Object obj : objs) {
            cc.add((DynamicObject) obj);
        }
        return cc;
    }

    /**
     * The selected fields of the matching entities as structured objects: one object per root
     * entity, entry rows gathered into collections (see {@link StructuredQuery}). One query reads
     * all fields; {@code top} counts root objects.
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        return new StructuredQuery(this, entityName, selectFields, filters, orderBys, top, false).run();
    }

    /**
     * As {@link #query(String, String, QFilter[], String, int)}, with one query per entry collection
     * instead of their cross product when several are selected.
     *
     * @throws ORMException {@link ORMException#exceedToDynamicMaxSize} when more rows are read than
     *                      the row limit allows (orm.query.default.top, with orm.opt.oom.enable on)
     */
    public DynamicObjectCollection query00(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        return new StructuredQuery(this, entityName, selectFields, filters, orderBys, top, true).run();
    }

    /**
     * Gives the object a new primary key when it has none.
     *
     * @return the object's primary key
     */
    public Object setPrimaryKey(DynamicObject obj) {
        // The object is wrapped in a one-element array because the generator works on batches;
        // rows of its collections that have no key get keys too.
        sequenceReader.autoSetPrimaryKey(new Object[] { obj }, obj.getDataEntityType());
        return obj.getPkValue();
    }

    /**
     * Without HAVING, only the entity, select, WHERE, order and top of the statement reach the
     * structured query.
     */
    public DynamicObjectCollection query(String oql, Object[] params) {
        QInfo qInfo = QInfo.parse(oql, false);
        OqlFilters f = new OqlFilters(qInfo, params);
        // With a HAVING the rows are groups, read as plain objects (as ORMImpl.queryOne does).
        if (f.having != null) {
            return ORMUtil.toDynamicObjectCollection(queryDataSet(ALGO_KEY, qInfo.getEntityName(),
                    qInfo.getSelectFields(), false, f.where, qInfo.getGroupBys(), f.having, qInfo.getOrderBys(), 0,
                    qInfo.getTop(), null), ORMImpl.plain_object_name);
        }
        return query(qInfo.getEntityName(), qInfo.getSelectFields(), f.where, qInfo.getOrderBys(), qInfo.getTop());
    }

    public DataSet queryDataSet(String algoKey, QInfo qInfo, Object[] params) {
        OqlFilters f = new OqlFilters(qInfo, params);
        // The primary key is not added to the select (false) and rows start at 0; the statement's
        // DISTINCT becomes WithDistinctable.
        return queryDataSet(algoKey, qInfo.getEntityName(), qInfo.getSelectFields(), false, f.where,
                qInfo.getGroupBys(), f.having, qInfo.getOrderBys(), 0, qInfo.getTop(),
                qInfo.isDistinct() ? WithDistinctable.get() : null);
    }

    /**
     * Builds the same request as queryDataSet(String, QInfo, Object[]) but returns the SQL tree
     * instead of running it.
     */
    public SqlTreeNode getQuerySql(QInfo qInfo, Object[] params) {
        OqlFilters f = new OqlFilters(qInfo, params);
        return getQuerySql(qInfo.getEntityName(), qInfo.getSelectFields(), false, f.where, qInfo.getGroupBys(),
                f.having, qInfo.getOrderBys(), 0, qInfo.getTop(), qInfo.isDistinct() ? WithDistinctable.get() : null);
    }

    /**
     * The WHERE and HAVING filters of an OQL statement. HAVING takes the leading parameters and WHERE
     * the rest, as in ORMImpl.queryOne.
     */
    private static final class OqlFilters {
        QFilter[] where;
        QFilter[] having;

        OqlFilters(QInfo qInfo, Object[] params) {
            // Stays 0 without HAVING, so WHERE then receives every parameter.
            int havingUsedParamCount = 0;
            String havingText = qInfo.getHaving();
            if (havingText != null && havingText.trim().length() > 0) {
                WhereQFilters wq = WhereQFilters.parseFrom(havingText);
                // The HAVING text takes its parameters from index 0 on, and usedParamCount tells
                // how many it consumed.
                having = new QFilter[] { wq.createQFilter(params) };
                havingUsedParamCount = wq.usedParamCount();
            }
            String filters = qInfo.getFilters();
            // Without WHERE text the field stays null, which the callers pass on as no filters.
            if (filters != null && filters.trim().length() > 0) {
                Object[] whereParams = params;
                // E.g. five params with HAVING using two: WHERE gets params[2..4] as a new
                // three-element array. When HAVING used none, the caller's array is passed as it
                // is.
                if (whereParams != null && whereParams.length > 0 && havingUsedParamCount > 0) {
                    whereParams = new Object[params.length - havingUsedParamCount];
                    System.arraycopy(params, havingUsedParamCount, whereParams, 0, whereParams.length);
                }
                where = QFilter.of(filters, whereParams).toArray();
            }
        }
    }
}
