/*
 * Rewrites negative filter conditions (!=, <>, not in, is not null, not like) that point into
 * referenced objects, replacing them with a not in over ids fetched by a separate query. apply
 * skips sharded root tables and conditions whose tenant switch and query hint are both off, then
 * passes the filter and its nests to transfer. transfer may first move a primary-key condition
 * onto its reference field. Then, when ORMUtil.isCpExpectedAndCrossDB accepts the filter, query
 * flips the operator to its positive form, collects matching ids with a MultiQuery, and rewrites
 * the original filter around those ids. Every step resolves full object names and entity items
 * through the QContext and root object name given to the constructor.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.util.CosmicDataTypeEnum;
import kd.bos.orm.util.ORMTuple;

public class QFilterNotEqualTransFunction implements Function<QFilter, QFilter> {

    /**
     * Root object name; used as the prefix when building full object names such as root + "." +
     * path, and compared against to recognise fields of the root itself.
     */
    private String rootObjName;

    /**
     * Query context shared by every step; supplies entity items by full object name, the ORM hint
     * and the entity type cache.
     */
    private QContext ctx;

    private static final Log logger = LogFactory.getLog(QFilterNotEqualTransFunction.class);

    /**
     * 嵌套条件的最大递归次数，默认10，可通过系统属性配置。
     */
    private int maxRecusionTimes = Integer.parseInt(System.getProperty("orm.notequal.trans.recusiontimes", "10"));

    /**
     * Neither argument is checked here; apply and handlePrimaryKey dereference both.
     */
    public QFilterNotEqualTransFunction(String rootObjName, QContext ctx) {
        this.rootObjName = rootObjName;
        this.ctx = ctx;
    }

    /**
     * Mutates the given filter in place and returns the same instance, whether or not anything was
     * rewritten.
     */
    @Override
    public QFilter apply(QFilter filter) {
        String cp = filter.getCP();
        ORMHint ormHint = ctx.getORMHint();
        // The tenant id selects the per-tenant value of each enable switch checked below.
        String tenantId = RequestContext.get().getTenantId();
        /**
         * 分库对象不做多库优化，直接返回原过滤条件。
         */
        try {
            // A failure while looking up the root table or its sharding state is only logged, and
            // the transformation then continues as for an unsharded table.
            String tableName = ctx.getEntityItem(rootObjName).entityType.getAlias();

            if (DB.isDatabaseSharded(tableName)) {

                logger.debug("databaseSharded:{}", tableName);
                return filter;
            }
        } catch (Exception e) {

            logger.error(rootObjName + "isDatabaseSharded error", e);
        }

        // 此处进行开关及hint是否要生效的判断
        if ("!=".equalsIgnoreCase(cp) || "<>".equalsIgnoreCase(cp)) {
            // A condition is rewritten when either the tenant switch or the matching hint flag is
            // on. An operator outside these four branches skips the check entirely and goes on to
            // transfer.
            if (!ORMConfig.NOTEQUAL_ENABLE.getBoolean(tenantId) && !ormHint.isNotEqualTransEnable()) {
                return filter;
            }
        } else if ("not in".equalsIgnoreCase(cp)) {
            if (!ORMConfig.NOTIN_ENABLE.getBoolean(tenantId) && !ormHint.isNotInTransEnable()) {
                return filter;
            }
        } else if ("is not null".equalsIgnoreCase(cp)) {
            if (!ORMConfig.NOTNULL_ENABLE.getBoolean(tenantId) && !ormHint.isNotNullTransEnable()) {
                return filter;
            }
        } else if ("not like".equalsIgnoreCase(cp)) {
            if (!ORMConfig.NOTLIKE_ENABLE.getBoolean(tenantId) && !ormHint.isNotLikeTransEnable()) {
                return filter;
            }
        }
        // The top-level filter is handled before its nests, so the nest pass sees the nests of the
        // already rewritten filter.
        transfer(filter);
        // 递归nests
        recursionTransferNests(filter, 0);
        return filter;
    }

    /**
     * 递归处理嵌套条件，递归次数不超过maxRecusionTimes。
     *
     * @param filter
     * @param recusionTimes
     */
    private void recursionTransferNests(QFilter filter, int recusionTimes) {
        // Passes repeat while the nest list is non-empty and the counter is at most
        // maxRecusionTimes; with the default of 10 that allows counter values 0 through 10, i.e.
        // 11 passes. Each pass re-reads the nests of the same top-level filter.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (nests != null && !nests.isEmpty() && recusionTimes <= this.maxRecusionTimes) {
            for (QFilter.QFilterNest nest : nests) {
                transfer(nest.getFilter());
            }
            recusionTimes++;
            this.recursionTransferNests(filter, recusionTimes);
        }
    }

    /**
     * A null nest filter is ignored so nests without a filter don't stop the pass.
     */
    private void transfer(QFilter filter) {
        if (filter == null) {
            return;
        }
        // Runs before the cross-database check, so a primary-key condition moved onto its
        // reference field is what that check and query then see.
        handlePrimaryKey(filter);
        // Both collections start empty and are filled by isCpExpectedAndCrossDB; the configs map,
        // keyed by full object name, is reused by query to decide whether two levels can be
        // queried together.
        Map<String, Set<DBConfig>> configs = new HashMap<>();
        Set<String> allFullOjbectNames = new HashSet<>();
        if (ORMUtil.isCpExpectedAndCrossDB(filter, configs, allFullOjbectNames, this.ctx, this.rootObjName)) {
            this.query(filter, configs);
        }
    }

    /**
     * 如果否定条件的字段是引用对象的主键且不是表达式，则直接把条件挂到引用字段上
     */
    private void handlePrimaryKey(QFilter filter) {
        // Global switch, read without a tenant id, unlike the enable switches in apply.
        if (!ORMConfig.NOTEQUAL_OPT_PRIMARYKEY.getBoolean()) {
            // 开关关闭的情况
            return;
        }
        if (filter.isJoinFilter() || filter.isJoinSQLFilter()) {

            // 如果是自定义join，传递的是sql，不好解释后面的语义，不处理
            return;
        }
        String cp = filter.getCP();
        if (!("not in".equalsIgnoreCase(cp) || "<>".equalsIgnoreCase(cp) || "!=".equalsIgnoreCase(cp) || "not like".equalsIgnoreCase(cp) || "is not null".equalsIgnoreCase(cp))) {

            // 如果不是否定表达式，不做处理
            return;
        }

        // Parsing through SelectFields is tried first; if it throws, the context's own parsed
        // property is used instead.
        PropertyField propertyField = null;
        String filterProperty = null;
        try {
            propertyField = SelectFields.parseFrom(filter.getProperty()).createPropertyFields(this.rootObjName).get(0);
        } catch (Exception e) {
            logger.error("getFilterProperty error", e);
            propertyField = filter.__getParsedProperty(this.ctx);
        }
        // When the resolved name is the root object itself, the raw filter property is split
        // instead.
        filterProperty = ORMUtil.getFullObjectName(this.rootObjName, propertyField);
        if (this.rootObjName.equals(filterProperty)) {
            filterProperty = filter.getProperty();
        }
        // Everything before the last dot is the owning object and the segment after it is the
        // field. A property without a dot belongs to the root and is left alone.
        int dotIndex = filterProperty.lastIndexOf(".");
        if (dotIndex == -1) {
            return;
        }
        String fullObject = filterProperty.substring(0, dotIndex);
        if (fullObject.equalsIgnoreCase(this.rootObjName)) {
            // 主库字段
            return;
        }
        // Entity items are keyed by root-prefixed names, so a relative path such as customer is
        // looked up as root.customer.
        String prefix = rootObjName + ".";
        String newFullObjectName = fullObject;
        if (!newFullObjectName.startsWith(prefix)) {
            newFullObjectName = prefix + newFullObjectName;
        }
        EntityItem entityItem = this.ctx.getEntityItem(newFullObjectName);
        if (entityItem == null) {
            return;
        }
        // Only simple properties can carry the primary-key flag tested below.
        IDataEntityProperty propertyType = entityItem.getPropertyItem(filterProperty.substring(dotIndex + 1)).getPropertyType();
        if (propertyType instanceof ISimpleProperty) {
            ISimpleProperty simpleProperty = (ISimpleProperty)propertyType;
            cp = filter.getCP();

            if (simpleProperty.isPrimaryKey()) {
                if (propertyField != null && !propertyField.getPropertySegExpress().isExpress()) {
                    if ("not in".equalsIgnoreCase(cp)
                        || "<>".equalsIgnoreCase(cp)
                        || "!=".equalsIgnoreCase(cp)
                        || "not like".equalsIgnoreCase(cp)
                        || "is not null".equalsIgnoreCase(cp)) {
                        // Example: a filter on customer.id != 5, where id is the primary key of
                        // the customer item and not an expression, becomes customer != 5, so the
                        // condition is compared on the reference field itself.
                        filter.__setProperty(fullObject);
                    }
                }
            }
        }

    }

    /**
     * 先按正面条件查出ids，再把原条件转化为not in；查询无结果时转化为 1=1
     */
    private void query(QFilter filter, Map<String, Set<DBConfig>> configs) {
        // 备份一份filter
        QFilter filterBak = filter.copy();
        // 在maskcurrent之前，备份掉filter的value
        Object backupValue = filter.getValue();
        // 在maskcurrent之前，备份掉filter的CP
        String backupCp = filter.getCP();
        // 现将这个cp变成正面表达式
        QFilter newFilter = transCp(filter);
        // 对filter对值进行查询
        ORMTuple<CosmicDataTypeEnum, String> ret = queryRecursionBySingleQuery(newFilter, configs);
        // type tells how the rewritten property relates to the root (plain field, entry, multiple
        // base data or undetermined) and controls the extra empty-value nest below.
        CosmicDataTypeEnum type = ret.t1;
        String newProperty = ret.t2;

        // Detects the marker that queryRecursionBySingleQuery writes when the positive query found
        // no rows: property 1, operator !=, value 1.
        boolean is1Equals1 = "!=".equalsIgnoreCase(newFilter.getCP()) && ORMConstants.ONE_INTEGER.equals(newFilter.getValue()) && "1".equalsIgnoreCase(newFilter.getProperty());
        // 正面条件查询为 1!=1 时，原条件转化为 1=1
        filter.maskCurrent();
        // Example: customer.name != x runs as customer.name = x; if that returns ids 3 and 7, this
        // filter becomes customer not in (3, 7).
        if (!is1Equals1) {
            filter.__setCP("not in");
            filter.__setValue(newFilter.getValue());
            filter.__setProperty(newProperty);
            // A row whose reference field is empty has no id in the list, so not in alone would
            // keep it; for is not null and != empty the added AND nest drops those rows.
            boolean isNotEqualEmpty = (filterBak.getCP().equals("!=") || filterBak.getCP().equals("<>"))
                && filterBak.getValue().equals(QEmptyValue.value);
            if (type != CosmicDataTypeEnum.MULTIPLE_BASE_DATA && (backupCp.equalsIgnoreCase("is not null") || isNotEqualEmpty)) {
                // 这里再加一个空字符串的过滤
                filter.addFirstNest(new QFilter(newProperty, "!=", QEmptyValue.value), "AND");
            }

        } else {
            // No row matched the positive form, so every row satisfies the negative form and the
            // condition becomes 1 = 1.
            filter.__setCP("=");
            filter.__setValue(ORMConstants.ONE_INTEGER);
            filter.__setProperty("1");

            // 取原条件的引用字段，用于追加空值过滤
            String recursionProperty = "";
            // With no ids there is no rewritten property, so the reference path for the
            // empty-value nest is taken from the backed-up filter: the join property of a multi
            // base data value, or the filter property minus its last segment.
            if (filterBak.getValue() instanceof MultiBaseDataFilterValue) {
                MultiBaseDataFilterValue value = (MultiBaseDataFilterValue)filterBak.getValue();
                recursionProperty = value.getJoinProperty();
            } else {

                String filterProperty = ORMUtil.getFilterProperty(this.ctx, filterBak, this.rootObjName);
                int index = filterProperty.lastIndexOf(".");
                recursionProperty = filterProperty.substring(0, index);
            }

            EntityItem entityItem = this.ctx.getEntityItem(this.rootObjName + "." + recursionProperty);
            boolean isMulbasedata =  entityItem != null && ORMConfiguration.isMulBasedata(entityItem.entityType);

            boolean isNotEqualEmpty = (filterBak.getCP().equals("!=") || filterBak.getCP().equals("<>"))
                && filterBak.getValue().equals(QEmptyValue.value);
            // The empty-value nest is skipped when that referenced item is multiple base data or
            // could not be found.
            if (!isMulbasedata && (backupCp.equalsIgnoreCase("is not null") || isNotEqualEmpty)) {
                // 这里再加一个空字符串的过滤
                filter.addFirstNest(new QFilter(recursionProperty, "!=", QEmptyValue.value), "AND");
            }
        }

        // 多类别基础资料时追加类型过滤
        if (backupValue instanceof MultiBaseDataFilterValue) {
            // The type nest uses the join property's last segment as the field name on the entity
            // item resolved from the full object name.
            MultiBaseDataFilterValue value = (MultiBaseDataFilterValue)backupValue;
            String joinProperty = value.getJoinProperty();
            String fullObjectName = ORMUtil.getFullObjectName(this.rootObjName, joinProperty);
            EntityItem entityItem = this.ctx.getEntityItem(fullObjectName);
            String property = joinProperty;
            int index = joinProperty.lastIndexOf(".");
            if (index != -1) {
                property = joinProperty.substring(index + 1);
            }
            setMultiTypeBaseDataType(property, entityItem, fullObjectName, filter, value);
        }

    }

    /**
     * 把否定的cp转化为正面的cp；cp为not like的时候加一个反向的hint
     */
    private QFilter transCp(QFilter filter) {
        // Works on a copy so the caller's filter keeps its negative operator until query rewrites
        // it.
        QFilter newFilter = filter.__copy(false);
        String cp = filter.getCP();
        if ("!=".equalsIgnoreCase(cp) || "<>".equalsIgnoreCase(cp)) {
            newFilter.__setCP("=");
        } else if ("not in".equalsIgnoreCase(cp)) {
            newFilter.__setCP("in");
        } else if ("is not null".equalsIgnoreCase(cp)) {

            newFilter.__setCP("is null");
        } else {
            // Every operator not matched above, including not like, becomes like. A NotLikeHint is
            // replaced by its reverse so the hint follows the flipped operator.
            newFilter.__setCP("like");
            if (filter.getQFilterHint() != null && filter.getQFilterHint() instanceof NotLikeHint) {
                newFilter.setQFilterHint(((NotLikeHint)filter.getQFilterHint()).reverse());
            }
        }
        return newFilter;
    }

    /**
     * 按引用层级逐层单独查询ids，并把filter改写为 in (ids) 的条件。
     *
     * @return 字段类型和改写后的属性；查询无结果时filter转化为 1!=1 表达式
     */
    private ORMTuple<CosmicDataTypeEnum, String> queryRecursionBySingleQuery(QFilter filter,
        Map<String, Set<DBConfig>> configs) {
        // Rewrites the given filter in place and returns the field type with the property the ids
        // belong to. A field of the root itself (no dot) is returned unchanged without running a
        // query.
        String filterProperty = ORMUtil.getFilterProperty(this.ctx, filter, this.rootObjName);

        int index = filterProperty.lastIndexOf(".");
        // 说明是主库字段
        if (index == -1) {
            return new ORMTuple<>(CosmicDataTypeEnum.BASIC, filterProperty);
        }
        // The query runs against the referenced object, so the filter keeps only the last path
        // segment as its property.
        String property = filterProperty.substring(index + 1);
        filter.__setProperty(property);
        String fullObjectName = null;
        String entityName = null;
        String recursionProperty = "";
        // A multi base data value names the base data entity to query directly; its inner value
        // replaces the wrapper so the query compares plain values.
        if (filter.getValue() instanceof MultiBaseDataFilterValue) {
            MultiBaseDataFilterValue value = (MultiBaseDataFilterValue)filter.getValue();
            entityName = fullObjectName = value.getBaseDataName();

            filter.__setValue(value.getValue());
            recursionProperty = value.getJoinProperty();
        } else {
            // recursionProperty is the reference path the ids will be matched against, e.g. a.b
            // for filter property a.b.name.
            fullObjectName = ORMUtil.getFullObjectName(this.rootObjName, filterProperty);
            entityName = getEntityName(fullObjectName);
            recursionProperty = filterProperty.substring(0, index);

            // 同库时把过滤尽量合并到上一层对象一起查询
            if (ORMConfig.NOTEQUAL_SAMEDBMERGE_ENABLE.getBoolean()) {
                // Merge example: for a.b.name, if the parent of b is neither an entry nor in
                // another database, the query moves up to a with property b.name and
                // recursionProperty becomes a. The loop ends when recursionProperty has no dot
                // left.
                while (true) {
                    // recursionProperty 是entry.f1这种形式
                    int index11 = recursionProperty.lastIndexOf(".");
                    if (index11 == -1) {
                        break;
                    }
                    /*
                     * fullObjectName: b1.entry （上次查找的EntityItem）
                     * newFullObject: b1
                     */
                    int index1 = fullObjectName.lastIndexOf(".");

                    // The parent object is the current full object name without its last segment.
                    String newFullObject = fullObjectName.substring(0, index1);

                    EntityItem entityItem = this.ctx.getEntityItem(newFullObject);
                    // 上一层是分录则停止合并
                    if (ORMConfiguration.isEntryEntityType(entityItem.entityType)) {
                        break;
                    }
                    // Only the configs of the current and parent objects are kept, so the
                    // cross-database test compares just these two levels.
                    Set<String> allFullOjbectNames = new HashSet<>();
                    allFullOjbectNames.add(fullObjectName);
                    allFullOjbectNames.add(newFullObject);
                    // 只取当前两层对象的config，用于判断能否混查
                    Map<String, Set<DBConfig>> newConfigs = new HashMap<>(2);
                    Iterator<Map.Entry<String, Set<DBConfig>>> iterator = configs.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Set<DBConfig>> entry = iterator.next();
                        String key = entry.getKey();
                        if (allFullOjbectNames.contains(key)) {
                            newConfigs.put(key, entry.getValue());
                        }
                    }
                    // 跨库了，直接跳出循环
                    if (ORMUtil.isExistsCrossDB(this.ctx, newFullObject, newConfigs, allFullOjbectNames)) {
                        break;
                    }
                    // 表名，这里置换掉
                    fullObjectName = newFullObject;
                    // Each merge step prefixes the reference segment onto the filter property so
                    // the condition stays valid on the parent object.
                    entityName = getEntityName(newFullObject);
                    int index2 = recursionProperty.lastIndexOf(".");
                    // 把上一层的字段名拼到过滤属性前面
                    if (index2 != -1) {
                        property = recursionProperty.substring(index2 + 1) + "." + filter.getProperty();
                        recursionProperty = recursionProperty.substring(0, index2);
                        filter.__setProperty(property);
                    }
                }

            }
        }

        try {
            // When the entity name isn't itself an entity item key, the code climbs from the
            // current object past any chain of entry or multiple base data levels to the first
            // other ancestor and queries that instead.
            if (this.ctx.getEntityItem(entityName) == null) {
                EntityItem entryEntityItem = ctx.getEntityItem(fullObjectName);
                IDataEntityType entityType = entryEntityItem.entityType;
                boolean containsEntry = false;
                while (entryEntityItem != null && entityType != null && (ORMConfiguration.isEntryEntityType(entityType)
                    || ORMConfiguration.isMulBasedata(entityType))) {
                    entryEntityItem = entryEntityItem.getParentEntityItem();
                    if (entryEntityItem != null) {
                        entityType = entryEntityItem.entityType;
                    }
                    containsEntry = true;
                }
                // The chosen ancestor's path relative to the main entity becomes the new
                // recursionProperty, and the rest of the original filter property after that path
                // becomes the filter property.
                if (entryEntityItem != null && containsEntry) {
                    fullObjectName = entryEntityItem.getFullObjectName();

                    entityName = entryEntityItem.entityType.getName();
                    String tempFullObjName =
                        fullObjectName.substring((this.ctx.getMainEntityItem().getFullObjectName() + ".").length());
                    String newProperty = filterProperty.substring((tempFullObjName + ".").length());
                    filter.__setProperty(newProperty);
                    recursionProperty = tempFullObjName;
                }
            }
        } catch (Exception e) {

            logger.error("QFilterNotEqualTransFunction error", e);

        }
        // The filter at this point holds the positive operator and the property relative to the
        // queried object.
        MultiQuery multiQuery = createMultiQuery(entityName, fullObjectName, filter);
        List<Object> ids = new ArrayList<>(16);
        try (DataSet dataSet = multiQuery.query(this.getClass().getName())) {

            // maskCurrent is called while the DataSet is still open, before rows are read; the
            // DataSet is closed by try-with-resources even if reading fails.
            filter.maskCurrent();

            while (dataSet.hasNext()) {
                ids.add(dataSet.next().get("id"));
            }
        }
        // No matching row: the filter becomes the 1 != 1 marker that query recognises, and the
        // returned property is "1".
        if (ids.isEmpty()) {
            filter.__setProperty("1");
            filter.__setCP("!=");
            filter.__setValue(ORMConstants.ONE_INTEGER);
            // 返回特殊的结果，拼sql的时候判断是否为"1"
            return new ORMTuple<>(CosmicDataTypeEnum.BASIC, "1");
        }

        // The filter is rewritten as recursionProperty in ids, e.g. a.b in (3, 7).
        filter.__setProperty(recursionProperty);
        filter.__setCP("in");
        filter.__setValue(ids);
        // 判断 recursionProperty 所在的对象
        int index1 = recursionProperty.lastIndexOf(".");
        // A reference field of the root needs no further classification.
        if (index1 == -1) {
            return new ORMTuple<>(CosmicDataTypeEnum.BASIC, recursionProperty);
        }
        // 当前是从表的情况
        String newFullObjectSuffix = recursionProperty.substring(0, index1);

        // A missing item for the owning object stops the rewrite with IllegalArgumentException
        // instead of building a filter on an unknown path.
        EntityItem entityItem = this.ctx.getEntityItem(this.rootObjName + "." + newFullObjectSuffix);
        if (entityItem == null) {
            throw new IllegalArgumentException(" the entity  " + newFullObjectSuffix + " not exists");
        }
        if (ORMConfiguration.isEntryEntityType(entityItem.entityType)) {
            return new ORMTuple<>(CosmicDataTypeEnum.ENTRY_OR_SUBENTRY, recursionProperty);
        } else {
            EntityItem mulBaseDataEntityItem = ORMUtil.getMulBaseDataEntityItem(entityItem);
            if (mulBaseDataEntityItem != null) {

                return new ORMTuple<>(CosmicDataTypeEnum.MULTIPLE_BASE_DATA, recursionProperty);
            } else {

                // When the owning object is in another database than the root, the rewritten
                // in-filter is resolved again one level up, e.g. a.b in ids is queried on a and
                // becomes a in ids, BASIC.
                Set<String> allFullOjbectNames = new HashSet<>();
                allFullOjbectNames.add(newFullObjectSuffix);
                allFullOjbectNames.add(this.rootObjName);
                // 与主表跨库时继续向上一层递归查询
                if (ORMUtil.isExistsCrossDB(this.ctx, this.rootObjName, configs, allFullOjbectNames)) {
                    return queryRecursionBySingleQuery(filter, configs);
                } else {
                    // 但是还不能决定是单据字段还是一个独立的对象id字段
                    return new ORMTuple<>(CosmicDataTypeEnum.UNKNOWN, recursionProperty);
                }
            }
        }

    }

    /**
     * Throws IllegalArgumentException when the context has no item for the full object name, so
     * callers never receive a null entity name.
     */
    private String getEntityName(String fullObjectName) {
        EntityItem entityItem = this.ctx.getEntityItem(fullObjectName);
        if (entityItem == null) {
            throw new IllegalArgumentException(" the entity  " + fullObjectName + " not exists");
        }
        return entityItem.entityType.getName();
    }

    /**
     * Builds a query that selects only the id column of the object under the single given filter.
     */
    private MultiQuery createMultiQuery(String entityName, String fullObjectName, QFilter filter) {
        // 根据实体名称获取对象类型
        IDataEntityType dt;
        // A multi base data value is looked up by entity name through the entity type cache; any
        // other value is resolved by full object name.
        if (filter.getValue() instanceof MultiBaseDataFilterValue) {
            dt = ORMConfiguration.innerGetDataEntityType(entityName, this.ctx.getEntityTypeCache());
        } else {
            // 优先按完整对象名取实体类型，避免同名实体混淆
            try {
                // Any exception here, including a missing item, falls back to the lookup by entity
                // name.
                EntityItem entityItem = this.ctx.getEntityItem(fullObjectName);
                dt = entityItem.entityType;
            } catch (Exception e) {

                logger.error("ger DataEntity error", e);
                dt = ORMConfiguration.innerGetDataEntityType(entityName, this.ctx.getEntityTypeCache());
            }

        }

        // 根据对象类型，hint，和filter构造一个多库查询
        DBRoute dbRoute = ORMUtil.getRoute(ctx.getORMHint(), dt);
        // The route comes from the ORM hint and the resolved entity type, so the query runs
        // against the database that holds that object.
        return MultiQuery.create(dbRoute, dt, "id", false, new QFilter[] {filter}, null, null, null,
            -1, 0, -1,
            this.ctx.getEntityTypeCache(), ctx.getORMHint(), new ORMOptimization(), null);
    }

    /**
     * Adds an AND nest requiring the type field of a multiple-type base data field to equal the
     * base data name, so only ids of that base data type are kept.
     */
    private void setMultiTypeBaseDataType(String property, EntityItem entityItem, String fullObjectName,
                                          QFilter filter, MultiBaseDataFilterValue value) {
        IDataEntityProperty propertyType = entityItem.getPropertyItem(property).getPropertyType();
        String typeName;
        try {
            typeName = ORMUtil.getFullTypeName(propertyType, fullObjectName, this.ctx);
            // If resolving the type field name fails, the error is logged and the filter is left
            // without this nest.
            filter.addFirstNest(new QFilter(typeName, "=", value.getBaseDataName()), "AND");
        } catch (Exception e) {

            logger.error("get multitypebasedata type error", e);
        }
    }

}
