/*
 * Optimizes a tree of single-object queries before they run and then joins their results. The
 * query-mate helper flags nodes where a filter can drive the other nodes, either because it
 * targets a primary key or because cost-based pushing is on. It folds leaf queries that only fetch
 * a primary key into their parent. It pushes key values already peeked from one node into a
 * neighbour's filter as an "in" condition, split into pages when there are too many values.
 * Finally it hash-joins each node's dataset bottom-up. All methods share the optimizer `qo` and
 * change nodes by replacing their `SingleQuery` through `setQuery`. `queryWithRoleDown` and
 * `queryWithRoleUp` rely on peeking datasets already set on neighbouring nodes.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.PeekingDataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.util.StringUtils;
import kd.bos.orm.util.Tuple;

class QueryOptimizeMate {

    /**
     * Shared optimizer that supplies the option flags (`opt`), the whole-query context `allCtx`
     * and `roleOnCostThreshold`.
     */
    private QueryOptimizater qo;
    private static final Log logger = LogFactory.getLog(QueryOptimizeMate.class);

    QueryOptimizeMate(QueryOptimizater qo) {
        this.qo = qo;
    }

    /**
     * Walks the tree depth-first and flags each node whose where filter mentions its own primary
     * key property; a flagged node's subtree is not visited. Returns true if any node was flagged,
     * and false at once when the role-on-PK option is off.
     */
    boolean withRoleOnPK(QueryTreeNode root) {

        if (!qo.opt.isRoleOnPK()) return false;

        // An `AtomicBoolean` is used because the anonymous visitor can only capture an effectively
        // final local, yet must report a result.
        final AtomicBoolean effectRole = new AtomicBoolean(false);

        QueryTreeNodeVisitor visitor = new QueryTreeNodeVisitor() {
            @Override
            public void visit(QueryTreeNode node) {
                SingleQuery query = node.getQuery();
                boolean effectOnMe = query.withWhereFilter();
                if (effectOnMe) {
                    Set<String> filterPropertySet = getFilterPropertySet(query.getFullObjName(), query.getWhereFilter());
                    // Builds the same lowercase "object.property" form that `getFilterPropertySet`
                    // produces, e.g. object "bd_a.entry" with key "id" gives "bd_a.entry.id".
                    String pkPropertyFieldName = query.getFullObjName().toLowerCase() + '.' + query.getDataEntityType().getPrimaryKey().getName().toLowerCase();
                    // Any filter that includes the key counts, even when other properties are
                    // filtered too.
                    effectOnMe = filterPropertySet.contains(pkPropertyFieldName);
                }
                if (effectOnMe) {
                    node.setPkRoleOn(true);
                    if (!effectRole.get()) effectRole.set(true);
                } else {
                    for (QueryTreeNode child : node.getChildren()) child.accept(this);
                }
            }
        };

        root.accept(visitor);

        return effectRole.get();
    }

    /**
     * When the root may drive and has a where filter, the root and every filtered descendant are
     * flagged. Otherwise each child subtree is tried recursively, and the root alone is tried only
     * if no child was flagged. Returns false at once when the role-on-cost option is off.
     */
    boolean withRoleOnCost(QueryTreeNode root) {

        if (!qo.opt.isRoleOnCost()) return false;

        AtomicBoolean withRoleOnCost = new AtomicBoolean();

        if (root.canRoleOnCostIfRoot() && root.getQuery().withWhereFilter()) {
            tryRoleOnCost(root, true, withRoleOnCost);
        } else {
            for (QueryTreeNode child : root.getChildren()) {
                tryRoleOnCost(child, true, withRoleOnCost);
            }
            if (!withRoleOnCost.get()) tryRoleOnCost(root, false, withRoleOnCost);
        }

        return withRoleOnCost.get();
    }

    /**
     * Flags the node when it has a where filter and records that in the shared flag; `recursive`
     * decides whether the whole subtree is tried too.
     */
    private void tryRoleOnCost(QueryTreeNode node, boolean recursive, AtomicBoolean withRoleOnCost) {
        if (node.getQuery().withWhereFilter()) {
            node.setCostRoleOn(true);
            withRoleOnCost.set(true);
        }
        if (recursive) {
            for (QueryTreeNode child : node.getChildren()) {
                tryRoleOnCost(child, recursive, withRoleOnCost);
            }
        }
    }

    //向上合并字段
    List<PropertyField> moveUpField(QueryTreeNode node, AtomicBoolean optimized) {

        // Post-order merge. `ret` gathers the foreign-key fields that children hand up. A non-root
        // leaf is folded into its parent only if all of these hold: it is not an inner-join
        // entity, it selects just its primary key, it has no group-by, it filters on one object,
        // it filters and orders by nothing but that key, and any join-on filter names that key's
        // alias. Folding removes the node and moves its filter and ordering onto the parent's
        // foreign key.
        List<PropertyField> ret = new ArrayList<>();

        // `removeFromParentIncludeField` in the recursive call edits this child list, so iterating
        // the live list would throw a concurrent-modification exception.
        for (QueryTreeNode subNode : new ArrayList<>(node.getChildren())) { //做个拷贝防止并发修改异常
            List<PropertyField> subRet = moveUpField(subNode, optimized);
            ret.addAll(subRet);
        }

        boolean moveUp = ret.size() == 0 && node.isLeaf() && (node.getParent() != null);

        if (moveUp) {
            SingleQuery query = node.getQuery();
            EntityItem ei = qo.allCtx.getEntityItem(query.getFullObjName());
            PropertyField[] fields = query.getSelectFields();
            // A child that selects more than one field, or whose entity item is an inner join, is
            // never folded.
            moveUp = !query.getCtx().isInnerJoinEntityItem(ei) && fields.length == 1;   //转换成了inner join,一定有值
            if (moveUp) {
                moveUp = query.getGroupByInfoList().size() == 0 && query.getCurFilterObjSet().size() == 1;//只查一个表才能合并
            }
            if (moveUp) {
                PropertyField pkPropertyField = fields[0];
                String pkField = query.getDataEntityType().getPrimaryKey().getAlias();
                // The single selected field must be the primary-key column; the match is on the
                // database alias, ignoring case.
                if (pkField.equalsIgnoreCase(pkPropertyField.getField())) {//取了主键
                    String pkPropertyFieldName = pkPropertyField.getParentFullName().toLowerCase();

                    Set<String> filterPropertySet = getFilterPropertySet(query.getFullObjName(), query.getWhereFilter());
                    // Filtering only on the key is allowed; e.g. the set {"a.b.id"} passes for key
                    // "a.b.id", but {"a.b.id", "a.b.name"} keeps the node.
                    moveUp = filterPropertySet.size() == 0 || (filterPropertySet.size() == 1 && filterPropertySet.contains(pkPropertyFieldName));
                    if (moveUp) {
                        Set<String> orderByPropertySet = getOrderByPropertySet(query.getOrderInfoList());
                        moveUp = orderByPropertySet.size() == 0 ||
                                (orderByPropertySet.size() == 1 && orderByPropertySet.contains(pkPropertyFieldName));
                    }
                    if (moveUp) {
                        boolean usingPKjoin = true;
                        // The join-on filter's value names the child property used for the join;
                        // if it is not the selected key alias, folding is refused.
                        if (query.getJoinOnFilter() != null) {
                            String joinProperty = String.valueOf(query.getJoinOnFilter().getValue());
                            if (!pkPropertyField.getAlias().equalsIgnoreCase(joinProperty)) {
                                usingPKjoin = false;
                            }
                        }
                        if (!usingPKjoin) {
                            moveUp = false;
                        }
                    }
                    if (moveUp) {

                        if (!optimized.get()) optimized.set(true);

                        QueryTreeNode parentNode = node.getParent();

                        // Detaches the node and removes its field from the parent before the
                        // parent query is rebuilt below.
                        node.removeFromParentIncludeField();

                        //切换查询字段为join的字段（外键字段），此字段需要再向上级对象移动
                        String fkName = ei.joinProperty.getParentOriginProperty().getName();
                        // The foreign-key field is built on the parent entity item but keeps the
                        // child key's alias, so the result column keeps the same alias.
                        PropertyField fkField = new PropertyField(ei.joinProperty.getParentEntityItem().getFullObjectName(), fkName, pkPropertyField.getAlias());
                        // Inner fields are not handed up to the ancestor.
                        if (!fkField.isInnerField()) {
                            ret.add(fkField);
                        }

                        //修改query

                        QFilter filter = query.getWhereFilter();
                        if (filter != null) {
                            String filterProperty = fkField.getParentFullName();

                            // Retargets the top filter and every nested filter to the foreign-key
                            // property, so the condition applies to the parent object.
                            filter.__setProperty(filterProperty);
                            for (QFilter.QFilterNest next : filter.getNests(true)) {
                                next.getFilter().__setProperty(filterProperty);
                            }
                            // The filter moves from the child's key to the parent's key in the
                            // shared where-filter map and is ANDed with any filter already stored
                            // there.
                            query.getAllWhereFilterMap().remove(query.getFullObjName());

                            String parentFullObjectName = fkField.getFullObjectName();
                            QFilter parentFilter = query.getAllWhereFilterMap().get(parentFullObjectName);
                            parentFilter = (parentFilter == null) ? filter : parentFilter.and(filter);
                            query.getAllWhereFilterMap().put(parentFullObjectName, parentFilter);
                        }

                        List<OrderByInfo> orderByList = query.getOrderInfoList();
                        if (orderByList != null && orderByList.size() > 0) {
                            for (OrderByInfo orderBy : orderByList) {
                                orderBy.replaceWhenOneProperty(fkField);
                            }
                        }
                        // The parent is rebuilt so that it picks up the removed child, the moved
                        // filter and the rewritten ordering.
                        parentNode.setQuery(parentNode.getQuery().optRebuild());
                    }
                }
            }
        }


        // A node that stays but received fields from its children adds them to its select list. It
        // drops inner fields that are neither its primary key nor the foreign key of a remaining
        // child, then clears `ret` so the fields go no higher.
        if (!moveUp && ret.size() > 0) {
            PropertyField[] fields = node.getQuery().getSelectFields();
            String pkName = node.getQuery().getDataEntityType().getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);

            Set<String> subNodeFKNameSet = new HashSet<>(node.getChildren().size());
            for (QueryTreeNode subNode : node.getChildren()) {
                EntityItem ei = qo.allCtx.getEntityItem(subNode.getQuery().getFullObjName());
                String fkName = getFKName(ei, subNode.getQuery(), node.getQuery());
                subNodeFKNameSet.add(fkName.toLowerCase());
            }

            List<PropertyField> removedInner = new ArrayList<>();
            for (PropertyField field : fields) {
                if (field.isInnerField() && !pkName.equals(field.getName().toLowerCase(Locale.ENGLISH)) &&
                        !subNodeFKNameSet.contains(field.getName().toLowerCase())) {
                    removedInner.add(field);
                }
            }
            SingleQuery newQuery = node.getQuery().optMergeFields(ret, removedInner);
            node.setQuery(newQuery);
            ret.clear();
        }

        // Non-empty only when this node was folded into its parent and its foreign-key field is
        // not an inner field.
        return ret;
    }

    /**
     * Collects the property of the top filter and of every nested filter, lowercased. A name
     * without a dot is prefixed with the object name, e.g. "name" on "bd_material" gives
     * "bd_material.name". Returns an empty set for a null filter.
     */
    private Set<String> getFilterPropertySet(String fullObjName, QFilter filter) {
        Set<String> propertySet = new HashSet<>();
        if (filter != null) {
            String pname = filter.getProperty();
            if (pname.indexOf('.') == -1) pname = fullObjName + '.' + pname;
            propertySet.add(pname.toLowerCase());
            for (QFilter.QFilterNest next : filter.getNests(true)) {
                pname = next.getFilter().getProperty();
                if (pname.indexOf('.') == -1) pname = fullObjName + '.' + pname;
                propertySet.add(pname.toLowerCase());
            }
        }
        return propertySet;
    }

    /**
     * Gathers every full property name used by the order-by expressions, lowercased; returns an
     * empty set for a null list.
     */
    private Set<String> getOrderByPropertySet(List<OrderByInfo> orderList) {
        Set<String> propertySet = new HashSet<>();
        if (orderList != null) {
            for (OrderByInfo oi : orderList) {
                for (String fullPropertyName : oi.getPropertySegExpress().getFullPropertyNames()) {
                    propertySet.add(fullPropertyName.toLowerCase());
                }
            }
        }
        return propertySet;
    }

    /**
     * 将父节点已查询出的外键值下推为子节点的过滤条件，并递归处理子节点
     */
    void queryWithRoleDown(String algoKey, QueryTreeNode node, final int roleDownThreshold) {
        // Pre-order walk. A node without a dataset is queried when it is cost-flagged or when a
        // filter was pushed into it. When the parent peeked fewer rows than the threshold, the
        // parent's distinct non-null foreign-key values become an "in" filter on the child; e.g.
        // with threshold 1000 and 200 peeked rows the child gets "id in (…200 or fewer values)".
        // Otherwise paging is tried. Children are always visited, but a child of a node that
        // stayed unqueried sees no parent dataset.
        PeekingDataSet pds = node.getPeekingDataSet();

        if (pds == null) {
            boolean pendding = true;
            if (node.isCostRoleOn()) {
                pendding = false;
            }
            PeekingDataSet parent_pds = node.getParent() == null ? null : node.getParent().getPeekingDataSet();
            if (parent_pds != null) {
                // Throws when the parent does not select the foreign key, so the parent query must
                // include it.
                String fkAlias = getDownPkAlias(node);
                String downFullName = getDownFullName(node.getQuery());
                if (parent_pds.getPeekingRowCount() < roleDownThreshold) {
                    pendding = false;
                    Set<Object> fkValueSet = getIds(parent_pds.peekingRowFieldIterator(fkAlias));
                    resetDownQuery(node, fkValueSet, node.getQuery().getWhereFilter(), downFullName);
                } else {
                    if (ORMUtil.optimizeOnCostEnable(node.getQuery().getAllCtx())) {
                        boolean pageSuccess = setDownPageQFilter(parent_pds, fkAlias, node, downFullName);
                        if (pageSuccess) {
                            pendding = false;
                        }
                    }

                }
            }

            if (!pendding) {
                pds = node.queryPeeking(algoKey, roleDownThreshold);
                node.setPeekingDataSet(pds);
            }
        }

        for (QueryTreeNode subNode : node.getChildren()) {
            queryWithRoleDown(algoKey, subNode, roleDownThreshold);
        }
    }

    /**
     * Walks from `parentNode` up to the root, or stops below the root when `routeUpRoot` is false.
     * Returns only the count of filters pushed into `parentNode` itself; the counts from the
     * recursive ancestor calls are discarded.
     */
    int queryWithRoleUp(String algoKey, QueryTreeNode parentNode, boolean routeUpRoot, boolean peek) {
        if (parentNode == null || (!routeUpRoot && parentNode.getParent() == null)) return 0;

        List<QueryTreeNode> childrenNodes = parentNode.getChildren();
        if (childrenNodes.size() == 0) {
            // A leaf is queried here only if it is cost-flagged and not yet queried, and then the
            // walk continues upward.
            if (parentNode.isCostRoleOn() && parentNode.getPeekingDataSet() == null) {
                PeekingDataSet pds = parentNode.queryPeeking(algoKey, qo.roleOnCostThreshold);
                parentNode.setPeekingDataSet(pds);
            }

            queryWithRoleUp(algoKey, parentNode.getParent(), routeUpRoot, peek);
            return 0;
        }

        int roleUpCount = 0;

        if (parentNode.getPeekingDataSet() == null) {
            boolean pending = true;
            SingleQuery parentQuery = parentNode.getQuery();
            for (QueryTreeNode childrenNode : childrenNodes) {
                PeekingDataSet pds = childrenNode.getPeekingDataSet();
                // Only a child that already has a dataset and either its own filter or an inner
                // join restricts the parent.
                if (pds != null && (childrenNode.isWithOriginFilter() || childrenNode.isWithInnerJoin())) {
                    Tuple<String, Integer> upPkAliasAndIndex = getUpPkAliasAndIndex(childrenNode);
                    String upFullName = getUpFullName(childrenNode.getQuery(), parentQuery);
                    // Below the threshold its key values become one filter on the parent;
                    // otherwise paging is tried when cost optimization is enabled.
                    if (pds.getPeekingRowCount() < qo.roleOnCostThreshold) {
                        Set<Object> pkValueSet = getIds(pds.peekingRowFieldIterator(upPkAliasAndIndex.item1, upPkAliasAndIndex.item2));
                        resetUpQuery(pkValueSet, parentQuery.getWhereFilter(), parentNode, childrenNode, upFullName, true);
                        pending = false;

                        roleUpCount++;
                    } else {
                        if (ORMUtil.optimizeOnCostEnable(parentNode.getQuery().getAllCtx())) {
                            boolean pageSuccess = setUpPageQFilter(pds, upPkAliasAndIndex, parentNode, childrenNode, upFullName);
                            if (pageSuccess) {
                                pending = false;
                                roleUpCount++;
                            }
                        }
                    }
                } else {
                    // With `routeUpRoot` and no peeking, unrestricted children are counted as
                    // well.
                    if (routeUpRoot && !peek && !childrenNode.isWithOriginFilter() && !childrenNode.isWithInnerJoin()) {
                        roleUpCount++;
                    }
                }
            }

            // The parent is peeked only when peeking is requested and at least one child filter
            // was applied.
            if (!pending && peek) {
                PeekingDataSet pds = parentNode.queryPeeking(algoKey, qo.roleOnCostThreshold);
                parentNode.setPeekingDataSet(pds);
            }
        }

        queryWithRoleUp(algoKey, parentNode.getParent(), routeUpRoot, peek);
        return roleUpCount;
    }

    /**
     * 取外键字段，即假定父query字段必然是子查询所查询的对象的主键字段
     */
    private String getFKName(EntityItem ei, SingleQuery childrenQuery, SingleQuery parentQuery) {
        // The query arguments are not used; the name comes from the join property of the child's
        // entity item.
        return ei.joinProperty.getParentOriginProperty().getName();
    }

    /**
     * 两两合并
     */
    DataSet joinAll(QueryTreeNode node, Map<QueryTreeNode, DataSet> dsMap) {
        // Inner-join flags are propagated upward first, so each parent is marked before the
        // datasets are joined.
        shouldForceInnerJoin(node);
        return doJoinAll(node, dsMap);
    }

    /**
     * Recursively joins every child's subtree, then hash-joins the children's results to this
     * node's dataset from `dsMap` on the node's select aliases. A leaf returns its dataset as is.
     */
    private DataSet doJoinAll(QueryTreeNode node, Map<QueryTreeNode, DataSet> dsMap) {
        DataSet ds = dsMap.get(node);
        if (node.isLeaf()) {
            return ds;
        }

        List<QueryTreeNode> children = node.getChildren();

        List<SingleQuery> childrenQuery = new ArrayList<>(children.size());
        List<DataSet> childrenDS = new ArrayList<>(children.size());

        boolean hashJoinMultiEntriesEnable = ORMConfig.HASHJOIN_MULTI_ENTRIES_ENABLE
                .getBoolean(RequestContext.get().getTenantId());
        boolean isChildDSHasMultiRows = false;
        for (QueryTreeNode child : children) {
            // The multi-row flag is set when the config is on and a child query spans more than
            // one table with an entry, sub-entry or multi-basedata join table, since such a child
            // can yield several rows per key.
            if (hashJoinMultiEntriesEnable && child.getQuery().getTableToEntity() != null
                    && child.getQuery().getTableToEntity().size() > 1) {
                for (JoinTableInfo joinTableInfo : child.getQuery().getCtx().getJoinTableList()) {
                    IDataEntityType entityType = joinTableInfo.getEntityItem().entityType;
                    if (ORMConfiguration.isEntryEntityType(entityType) || ORMConfiguration.isSubEntityType(entityType)
                            || ORMConfiguration.isMulBasedata(entityType)) {
                        isChildDSHasMultiRows = true;
                        break;
                    }
                }
            }
            childrenQuery.add(child.getQuery());
            childrenDS.add(doJoinAll(child, dsMap));
        }

        return ORMUtil.hashJoins(ds, node.getQuery(), node.getQuery().getSelectFieldAlias(), childrenDS, childrenQuery,
                isChildDSHasMultiRows);
    }

    /**
     * Post-order: every child is visited, and if any child subtree ends up inner-joined, this node
     * is forced to an inner join. Returns this node's resulting flag.
     */
    private boolean shouldForceInnerJoin(QueryTreeNode root) {
        if (root.isLeaf()) return root.getQuery().isInnerJoin();

        for (QueryTreeNode child : root.getChildren()) {
            if (shouldForceInnerJoin(child)) {
                root.getQuery().forceInnerJoin();
            }
        }

        return root.getQuery().isInnerJoin();
    }

    // 数据库分表的单据、业务对象，不要加内关联条件 join on in(id)
    private void setInnerJoinCondition(SingleQuery parentQuery, String downFullName, QFilter addFilter) {
        // Also copies the pushed filter into the matching join-on filter in `allJoinFilterMap` and
        // masks it in the where clause. This requires an ORM hint that allows inner joins, a main
        // table that is not sharded, and a query whose filters are all ANDed.
        if (!ORMUtil.useInnerJoin(parentQuery.getAllCtx().getORMHint())) {
            return;
        }
        try {
            IDataEntityType mainEntityType = parentQuery.getAllCtx().getMainEntityItem().entityType;
            String mainTableName = mainEntityType.getAlias();
            if (DB.isDatabaseSharded(mainTableName)) {
                logger.debug(mainTableName + " isDatabaseSharded");
                return;
            }
        } catch (Exception e) {
            logger.error("isDatabaseSharded error", e);
        }
        if (parentQuery.getAllCtx().isAllAndQFilter()) {
            String cp = addFilter.getCP();
            if ("in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)) {
                int valueSize = ORMUtil.getValueSize(addFilter.getValue());
                // Large in-lists are left in the where clause; e.g. 800 values against a limit of
                // 500 skips the join condition.
                if (valueSize > ORMConfig.INNER_JOIN_IN_SIZE.getInt()) {
                    return;
                }
            }
            // A dotted path such as "entry.fk" names a property of a sub-object, while a plain
            // name is a property of the main object.
            int index = downFullName.lastIndexOf(".");
            Map<String, QFilter> allJoinFilters = parentQuery.getAllJoinFilterMap();
            QContext allContext = parentQuery.getAllCtx();
            String rootName = allContext.getMainEntityItem().getFullObjectName();
            if (index > 0) {
                // a.b.c，a是主表，b是分录，c是分分录
                String subQueryFullName = rootName + "." + downFullName.substring(0, index);
                // 这里应该不会为null
                IDataEntityType entityType = allContext.getEntityItem(subQueryFullName).entityType;
                String propertyName = downFullName.substring(index + 1);
                IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(propertyName);
                String tableGroup = null;
                if (iDataEntityProperty != null) {
                    tableGroup = iDataEntityProperty.getTableGroup();
                }
                // For entries the key is the entry's lowercase full name, with "_" plus the table
                // group for dynamic-table entries. Otherwise the key is the full property path,
                // and multi-basedata objects are skipped.
                if ("kd.bos.entity.EntryType".equals(entityType.getClass().getName())) {
                    QFilter filter;
                    if (tableGroup != null && tableGroup.length() > 0) {
                        // 动态表分录，拼一下
                        filter = allJoinFilters.get(subQueryFullName.toLowerCase() + "_" + tableGroup);
                    } else {
                        filter = allJoinFilters.get(subQueryFullName.toLowerCase());
                    }
                    if (filter != null) {
                        filter.and(addFilter.__copy(false));
                        addFilter.maskCurrent();
                    }
                } else {
                    if (ORMConfiguration.isMulBasedata(entityType)) {
                        return;
                    }
                    // 可能是父表字段
                    QFilter filter;
                    if (tableGroup != null && tableGroup.length() > 0) {
                        // 动态表主表，拼一下
                        filter = allJoinFilters.get((rootName + "." + downFullName + "_" + tableGroup).toLowerCase());

                    } else {
                        filter = allJoinFilters.get((rootName + "." + downFullName).toLowerCase());
                    }
                    if (filter != null) {
                        filter.and(addFilter.__copy(false));
                        addFilter.maskCurrent();
                    }
                }
            } else {
                // a,a是主表（可能是动态表的主表）
                IDataEntityProperty propertyType = allContext.getEntityItem(rootName)
                        .getPropertyItem(downFullName).getPropertyType();
                String tableGroup = propertyType.getTableGroup();
                if (tableGroup != null && tableGroup.length() > 0) {
                    String key = rootName + "_" + tableGroup;
                    QFilter filter = allJoinFilters.get(key.toLowerCase());
                    if (filter != null) {
                        filter.and(addFilter.__copy(false));
                        addFilter.maskCurrent();
                    }
                }
            }
        }
    }

    /**
     * The empty-query check uses the original filter, before the "in" condition is added, and the
     * node is marked as pushed.
     */
    private void resetDownQuery(QueryTreeNode node, Set<Object> fkValueSet, QFilter origionQFilter,
            String downFullName) {
        SingleQuery query = node.getQuery();
        boolean optimizedFakeFilter = isFakeFilter(origionQFilter, fkValueSet, query);
        QFilter filter = resetDownQFilter(fkValueSet, origionQFilter, downFullName);
        resetNode(node, optimizedFakeFilter, filter, true);
    }

    /**
     * Replaces the node's query with one carrying `filter`, then sets the empty-query flag and the
     * pushed flag.
     */
    private void resetNode(QueryTreeNode node, boolean emptyQuery, QFilter filter, boolean hasBennPushed) {
        SingleQuery query = node.getQuery().optResetFilter(filter);
        query.setEmptyQuery(emptyQuery);
        node.setQuery(query);
        node.setBeenPushed(hasBennPushed);
    }

    /**
     * `pushUp` is true for a direct push. Paging passes false and sets the pushed flags itself
     * only after all pages succeed.
     */
    private void resetUpQuery(Set<Object> pkValueSet, QFilter origionQFilter, QueryTreeNode parentNode,
                              QueryTreeNode childrenNode, String upFullName, boolean pushUp) {
        QFilter filter = resetUpQFilter(pkValueSet, parentNode.getQuery(), childrenNode.getQuery(),
                upFullName, origionQFilter, pushUp);
        parentNode.setQuery(parentNode.getQuery().optResetFilter(filter));

        if (pushUp) {
            parentNode.setBeenPushed();
            childrenNode.setPushUp();
        }
    }

    /**
     * Consumes the whole iterator and keeps the distinct non-null values.
     */
    private Set<Object> getIds(Iterator<Object> iter) {
        Set<Object> fkValueSet = new HashSet<>();
        while (iter.hasNext()) {
            Object fkValue = iter.next();
            if (fkValue != null) {
                fkValueSet.add(fkValue);
            }
        }
        return fkValueSet;
    }

    private Set<Object> getIds(Iterator<Row> iter, String fkAlias, int size, RowMeta rowMeta) {
        int index = rowMeta.getFieldIndex(fkAlias);
        return getIds(iter, index, size);
    }

    /**
     * Stops once the set holds more than `size` values, so it returns at most `size + 1` values;
     * e.g. with size 999 it reads rows until 1000 distinct values are held.
     */
    private Set<Object> getIds(Iterator<Row> iter, int index, int size) {
        Set<Object> fkValueSet = new HashSet<>(2);
        while (iter.hasNext()) {
            Row row = iter.next();
            Object value = row.get(index);
            if (value != null) {
                fkValueSet.add(value);
            }
            if (fkValueSet.size() > size) {
                break;
            }
        }
        return fkValueSet;
    }

    /**
     * Looks in the parent's select list for the foreign key, by name or by the "INNER_" alias. It
     * keeps scanning to prefer the alias equal to the query's parent FK, and otherwise uses the
     * last match.
     */
    private String getDownPkAlias(QueryTreeNode node) {
        SingleQuery query = node.getQuery();
        EntityItem ei = query.getAllCtx().getEntityItem(query.getFullObjName());
        String fkName = ei.joinProperty.getParentOriginProperty().getName().toLowerCase(Locale.ENGLISH);

        String fkAlias = null;
        for (PropertyField field : node.getParent().getQuery().getSelectFields()) {
            if (field.getName().equalsIgnoreCase(fkName) || ("INNER_" + fkName).equalsIgnoreCase(field.getAlias())) {
                fkAlias = field.getAlias();
                if (fkAlias != null && fkAlias.equalsIgnoreCase(query.getParentFK())) {
                    break;
                }
            }
        }
        if (fkAlias == null) {
            throw new RuntimeException(BosRes.get("bos-ormengine", "QueryOptimizeMate_2",
                    "{0}#{1}the property of related object is not in the selectFields:{2}#{3}",
                    new Object[]{query.getFullObjName(), fkName,
                            node.getParent().getQuery().getFullObjName(), node.getParent().getQuery().getSelectFields()}));
        }
        return fkAlias;
    }

    private boolean isFakeFilter(QFilter filter, Set<Object> fkValueSet, SingleQuery query) {
        //外键值只有一个且为null、0或空格时，视为空查询
        boolean optimizedFakeFilter = false;
        // Applies only when the child had no original where filter. A non-String key is compared
        // by its string form to "0", so Long 0 matches but 0.0 ("0.0") does not.
        if (filter == null && fkValueSet != null && fkValueSet.size() == 1) {
            Object pk = fkValueSet.iterator().next();
            if (pk == null) {
                optimizedFakeFilter = true;
            } else {
                Class<?> pkCls = query.getDataEntityType().getPrimaryKey().getPropertyType();
                if (pkCls == String.class) {
                    optimizedFakeFilter = " ".equals(pk);
                } else {
                    optimizedFakeFilter = String.valueOf(0).equals(String.valueOf(pk));
                }
            }
        }
        return optimizedFakeFilter;
    }

    private QFilter resetDownQFilter(Set<Object> fkValueSet, QFilter origionQFilter, String downFullName) {
        // The result is the original filter ANDed with "downFullName in values", or just the "in"
        // filter when there was no original.
        QFilter addFilter = new QFilter(downFullName, "in", fkValueSet);
        if (origionQFilter == null) {
            origionQFilter = addFilter;
        } else {
            origionQFilter = origionQFilter.and(addFilter);
        }
        return origionQFilter;
    }

    private QFilter resetUpQFilter(Set<Object> pkValueSet,
                                   SingleQuery parentQuery, SingleQuery childrenQuery, String upFullName,
                                   QFilter origionFilter, boolean innerJoinOpt) {
        // The added condition may be moved into a join-on clause before it is combined with the
        // original filter.
        QFilter addFilter = QueryUtils.generateRoleUpCP(parentQuery, childrenQuery, upFullName, pkValueSet);

        if (innerJoinOpt) setInnerJoinCondition(parentQuery, upFullName, addFilter);

        QFilter filter = origionFilter;
        if (filter == null) {
            filter = addFilter;
        } else {
            filter = QueryUtils.generateRoleUpQFilter(filter, addFilter);
        }
        return filter;
    }

    private String getDownFullName(SingleQuery query) {
        EntityItem ei = query.getAllCtx().getEntityItem(query.getFullObjName());
        String fkName = ei.joinProperty.getParentOriginProperty().getName().toLowerCase(Locale.ENGLISH);
        String pkName = query.getDataEntityType().getPrimaryKey().getName().toLowerCase();
        QFilter filter = query.getWhereFilter();
        boolean isMulTypeBasedata = ORMUtil.isMulTypeBasedata(fkName, ei);
        // Which name is used depends on the child's where filter, its primary key name and whether
        // the foreign key is a multi-type basedata.
        return QueryUtils.getDownFullName(filter, query.getFullObjName(), pkName, isMulTypeBasedata);
    }

    private String getUpFullName(SingleQuery childrenQuery, SingleQuery parentQuery) {
        String upFullName = QueryUtils.getUpFullName(childrenQuery, parentQuery);
        // Drops the first path segment, e.g. "bd_a.entry.id" becomes "entry.id".
        int dot = upFullName.indexOf('.');
        if (dot != -1) {
            upFullName = upFullName.substring(dot + 1);
        }
        return upFullName;
    }

    /**
     * Finds the child's primary-key field, which must belong to the child object itself. The
     * position is returned only when the field-index config is on and an alias was found;
     * otherwise it is -1, and callers then look the column up by alias.
     */
    private Tuple<String, Integer> getUpPkAliasAndIndex(QueryTreeNode node) {
        SingleQuery childrenQuery = node.getQuery();
        EntityItem ei = childrenQuery.getAllCtx().getEntityItem(childrenQuery.getFullObjName());
        String pkName = ei.entityType.getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);

        String pkAlias = null;
        int indexFlag = -1;
        for (PropertyField field : childrenQuery.getSelectFields()) {
            indexFlag++;
            if (field.getName().toLowerCase(Locale.ENGLISH).equals(pkName) &&
                    field.getFullObjectName().equalsIgnoreCase(childrenQuery.getFullObjName())) {
                pkAlias = field.getAlias();
                break;
            }
        }

        int pkFieldIndex = -1;
        if (ORMConfig.ENABLE_USEFIELDINDEX.getBoolean(RequestContext.get().getTenantId())) {
            pkFieldIndex = StringUtils.isEmpty(pkAlias) ? -1 : indexFlag;
        }
        return Tuple.create(pkAlias, pkFieldIndex);
    }

    /**
     * Works on a copy of the parent's dataset. The first page of values goes into the node's own
     * where filter. Each later page becomes an extra filter: a copy of the original where filter
     * ANDed with that page's "in". Returns false and restores the original filter on too many
     * values, too many filters or any exception.
     */
    private boolean setDownPageQFilter(PeekingDataSet parent_pds, String fkAlias, QueryTreeNode node, String downFullName) {
        String tenantId = RequestContext.get().getTenantId();
        // Pages are kept one below `inMaxSize()` because `getIds` may return one extra value; e.g.
        // config 5000 and max 1000 give a page size of 999 and in-lists of up to 1000 values.
        int pageSize = Math.min(ORMConfig.OPTIMIZE_ON_COST_PAGESIZE.getInt(tenantId), HugeInConfig.inMaxSize() - 1);
        int maxSize = ORMConfig.OPTIMIZE_ON_COST_PAGE.getInt(tenantId);
        QFilter whereFilterBak = node.getQuery().getWhereFilter();
        //用copy数据集，不干扰正常流程。
        try (DataSet copyDataSet = parent_pds.getDataSet().copy()) {
            Iterator<Row> iterator = copyDataSet.iterator();
            RowMeta rowMeta = copyDataSet.getRowMeta();
            // The first page is applied directly, so a node with few values needs no page filters.
            Set<Object> fkValueSet = getIds(iterator, fkAlias, pageSize, rowMeta);
            // 在此处设值，如果分页失败，不影响。
            resetDownQuery(node, fkValueSet, (whereFilterBak == null ? null : whereFilterBak.__copy(true)),
                    downFullName);
            List<QFilter> filters = new ArrayList<>(2);
            boolean exceedLimit = false;
            int size = 0;
            // 额外的过滤条件？处理下
            List<QFilter> pageFilters = node.getQuery().getPageFilter();
            // Page filters already on the query are each combined with the first page's values
            // too.
            if (pageFilters != null && pageFilters.size() > 0 && fkValueSet != null && fkValueSet.size() > 0) {
                size += fkValueSet.size();
                boolean success = addQFilter(fkValueSet, pageFilters, downFullName, filters);
                if (!success) {
                    node.setQuery(node.getQuery().optResetFilter(whereFilterBak));
                    return false;
                }
            }
            while (true) {
                Set<Object> pageFkValueSet = getIds(iterator, fkAlias, pageSize, rowMeta);
                if (pageFkValueSet == null || pageFkValueSet.size() == 0) {
                    break;
                } else {
                    size += pageFkValueSet.size();
                    filters.add(resetDownQFilter(pageFkValueSet, (whereFilterBak == null ? null
                            : whereFilterBak.__copy(true)), downFullName));
                    // 额外的过滤条件？处理下
                    boolean success = addQFilter(pageFkValueSet, pageFilters, downFullName, filters);
                    if (!success) {
                        node.setQuery(node.getQuery().optResetFilter(whereFilterBak));
                        return false;
                    }
                }
                // `size` sums the values of all pages, counting a value again if it repeats across
                // pages; going over `OPTIMIZE_ON_COST_PAGE` abandons paging.
                if (size > maxSize) {
                    exceedLimit = true;
                    break;
                }
            }
            if (exceedLimit) {
                // 恢复
                resetNode(node, false, whereFilterBak, false);
                return false;
            } else {
                // 如果filters为空，相当于没分页
                if (filters.size() > 0) {
                    // An empty list means every value fit in the first page.
                    node.getQuery().setPageFilter(filters);
                }
                return true;
            }

        } catch (Exception e) {
            // 恢复
            resetNode(node, false, whereFilterBak, false);
            return false;
        }
    }

    /**
     * Mirrors `setDownPageQFilter` for a filter pushed into the parent. The pushed flags are set
     * only on success, and exceptions are logged before the parent's original filter is restored.
     */
    private boolean setUpPageQFilter(PeekingDataSet pds, Tuple<String, Integer> upPkAliasAndIndex, QueryTreeNode parentNode, QueryTreeNode childrenNode, String upFullName) {
        String tenantId = RequestContext.get().getTenantId();
        int pageSize = Math.min(ORMConfig.OPTIMIZE_ON_COST_PAGESIZE.getInt(tenantId), HugeInConfig.inMaxSize() - 1);
        int maxSize = ORMConfig.OPTIMIZE_ON_COST_PAGE.getInt(tenantId);
        QFilter whereFilterBak = parentNode.getQuery().getWhereFilter();
        try (DataSet copyDataSet = pds.getDataSet().copy()) {
            Iterator<Row> iterator = copyDataSet.iterator();
            RowMeta rowMeta = copyDataSet.getRowMeta();
            // Uses the precomputed position when available, otherwise looks the column up by
            // alias.
            int index = upPkAliasAndIndex.item2 == -1 ? rowMeta.getFieldIndex(upPkAliasAndIndex.item1) :
                    upPkAliasAndIndex.item2;
            Set<Object> fkValueSet = getIds(iterator, index, pageSize);
            resetUpQuery(fkValueSet, (whereFilterBak == null ? null : whereFilterBak.__copy(true)), parentNode,
                    childrenNode, upFullName, false);
            List<QFilter> filters = new ArrayList<>(2);
            boolean exceedLimit = false;
            int size = 0;
            // 额外的过滤条件？处理下
            List<QFilter> pageFilters = parentNode.getQuery().getPageFilter();
            if (pageFilters != null && pageFilters.size() > 0 && fkValueSet != null && fkValueSet.size() > 0) {
                size += fkValueSet.size();
                boolean success = addQFilter(fkValueSet, pageFilters, parentNode, childrenNode, upFullName, filters);
                if (!success) {
                    parentNode.setQuery(parentNode.getQuery().optResetFilter(whereFilterBak));
                    return false;
                }

            }
            while (true) {
                Set<Object> pagefkValueSet = getIds(iterator, index, pageSize);
                if (pagefkValueSet == null || pagefkValueSet.size() == 0) {
                    break;
                }
                size += pagefkValueSet.size();
                filters.add(resetUpQFilter(pagefkValueSet, parentNode.getQuery(), childrenNode.getQuery(), upFullName,
                        (whereFilterBak == null ? null : whereFilterBak.__copy(true)), false));
                // 额外的过滤条件？处理下
                boolean success = addQFilter(pagefkValueSet, pageFilters, parentNode, childrenNode, upFullName, filters);
                if (!success) {
                    parentNode.setQuery(parentNode.getQuery().optResetFilter(whereFilterBak));
                    return false;
                }

                if (size > maxSize) {
                    exceedLimit = true;
                    break;
                }
            }
            if (exceedLimit) {
                // 不在处理
                parentNode.setQuery(parentNode.getQuery().optResetFilter(whereFilterBak));
                return false;
            } else {
                parentNode.setBeenPushed();
                childrenNode.setPushUp();
                if (filters.size() > 0) {
                    parentNode.getQuery().setPageFilter(filters);
                }
                return true;
            }

        } catch (Exception e) {
            logger.error("setUpPageQFilter error", e);
            parentNode.setQuery(parentNode.getQuery().optResetFilter(whereFilterBak));
            return false;
        }

    }

    /**
     * For each existing page filter, adds a copy combined with this page's values. The limit is
     * checked before each add, so the list can reach one more than `OPTIMIZE_ON_COST_PAGECOUNT`
     * before this returns false.
     */
    private boolean addQFilter(Set<Object> fkValueSet, List<QFilter> pageFilters, QueryTreeNode parentNode, QueryTreeNode childrenNode, String upFullName, List<QFilter> filters) {
        if (pageFilters != null && pageFilters.size() > 0) {
            for (QFilter filter : pageFilters) {
                if (filters.size() > ORMConfig.OPTIMIZE_ON_COST_PAGECOUNT
                        .getInt(RequestContext.get().getTenantId())) {
                    return false;
                }
                filters.add(resetUpQFilter(fkValueSet, parentNode.getQuery(), childrenNode.getQuery(), upFullName,
                        (filter == null ? null : filter.__copy(true)), false));
            }
        }
        return true;
    }

    /**
     * Downward counterpart with the same limit check; each copy is ANDed with "downFullName in
     * values".
     */
    private boolean addQFilter(Set<Object> fkValueSet, List<QFilter> pageFilters, String downFullName,
            List<QFilter> filters) {
        if (pageFilters != null && pageFilters.size() > 0) {
            for (QFilter filter : pageFilters) {
                if (filters.size() > ORMConfig.OPTIMIZE_ON_COST_PAGECOUNT
                        .getInt(RequestContext.get().getTenantId())) {
                    return false;
                }
                filters.add(resetDownQFilter(fkValueSet, (filter == null ? null : filter.__copy(true)), downFullName));
            }
        }
        return true;
    }
}
