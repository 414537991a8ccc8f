package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.multi.GroupByInfo;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;

/**
 * The context a query's SQL is built in: the root entity item, the joins the resolved properties
 * need, the short SQL aliases of object paths, and the query-wide state (hint, distinct, select
 * fields, aggregate settings).
 * <p>
 * The whole-query context (allCtx, built by the multi-query builder with allCtx null) owns the
 * entity item map, the alias map and the state; every single query's context is built with it
 * and shares them.
 */
public class QContext {

	private final IDataEntityType entityType;

	private final String fullObjName;

	private final PropertyField[] userSelectFields;

	private final Map<String, IDataEntityType> entityTypeCache;

	private final ORMHint hint;

	private final Distinctable distinctable;

	private final boolean silenceHandleAllFilterAndOrderAndGroupBy;

	private final Map<String, String> simpleEntityAliasMap;

	private final QContext allCtx;

	final EntityItemLazyLoader entityItemLoader;

	private final EntityItem mainEntityItem;

	private final List<JoinTableInfo> joinTableList = new ArrayList<>();

	private final Set<String> currentSelectObjectSet = new HashSet<>();

	private Map<String, String> replaceEntityAliasMap;

	private final Set<String> gLanTransLanFullObjectNameSet;

	private boolean allAndQFilter = true;

	private boolean qFilterNeedReToQParameter;

	private String[] funcs;

	private String[] groupBys;

	private boolean aggregate;

	private boolean aggregateByGroup;

	private boolean crossAggregateIntoSql;

	private boolean hasOrderField;

	public QContext(IDataEntityType entityType, String fullObjName, PropertyField[] selectFields,
			Map<String, IDataEntityType> entityTypeCache, ORMHint hint, Distinctable distinctable,
			boolean silenceHandleAllFilterAndOrderAndGroupBy, Map<String, String> simpleEntityAliasMap,
			QContext allCtx) {
		this.entityType = entityType;
		this.fullObjName = fullObjName == null ? entityType.getName().toLowerCase() : fullObjName.toLowerCase();
		this.userSelectFields = selectFields;
		this.entityTypeCache = entityTypeCache;
		this.hint = hint;
		this.distinctable = distinctable;
		this.silenceHandleAllFilterAndOrderAndGroupBy = silenceHandleAllFilterAndOrderAndGroupBy;
		this.simpleEntityAliasMap = simpleEntityAliasMap != null ? simpleEntityAliasMap
				: (allCtx != null ? allCtx.simpleEntityAliasMap : new HashMap<>());
		this.allCtx = allCtx;
		this.gLanTransLanFullObjectNameSet = allCtx != null ? allCtx.gLanTransLanFullObjectNameSet : new HashSet<>();
		this.entityItemLoader = new EntityItemLazyLoader(hint, allCtx, entityTypeCache);
		this.mainEntityItem = entityItemLoader.load(entityType, this.fullObjName);
	}

	/**
	 * The item of the object path (lower case, root first), or null when there is none.
	 */
	public EntityItem getEntityItem(String fullObjectName) {
		if (fullObjectName == null) {
			return null;
		}
		return entityItemLoader.load(fullObjectName.toLowerCase());
	}

	public EntityItem getMainEntityItem() {
		return mainEntityItem;
	}

	/**
	 * The joins of this context (live list).
	 */
	public List<JoinTableInfo> getJoinTableList() {
		return joinTableList;
	}

	/**
	 * The object paths the resolved fields of this context touched.
	 */
	public Set<String> getCurrentSelectObjectSet() {
		return currentSelectObjectSet;
	}

	/**
	 * Resolves a field the query must join for, registering the joins it needs.
	 */
	public PropertyField putPerformJoinField(PropertyField field) {
		throw new UnsupportedOperationException("pending: QContext.putPerformJoinField");
	}

	/**
	 * The short SQL alias (no dots) of an object path; the same path gives the same alias in every
	 * context of the query.
	 */
	public String getSimpleEntityAlias(String objectAlias) {
		throw new UnsupportedOperationException("pending: QContext.getSimpleEntityAlias");
	}

	public Map<String, String> getSimpleEntityAliasMap() {
		return simpleEntityAliasMap;
	}

	/**
	 * The select list SQL of the given fields.
	 */
	public String getSelects(String fullObjName, boolean hasDistinct, PropertyField[] selectFields) {
		throw new UnsupportedOperationException("pending: QContext.getSelects");
	}

	/**
	 * The ORDER BY term SQL; throws NoSuchPropertyException when the term cannot be resolved here.
	 */
	public String getOrderBy(OrderByInfo orderBy) {
		throw new UnsupportedOperationException("pending: QContext.getOrderBy");
	}

	/**
	 * The GROUP BY term SQL; throws NoSuchPropertyException when the term cannot be resolved here.
	 */
	public String getGroupBy(GroupByInfo groupBy) {
		throw new UnsupportedOperationException("pending: QContext.getGroupBy");
	}

	/**
	 * True when the item is joined with an INNER join.
	 */
	public boolean isInnerJoinEntityItem(EntityItem entityItem) {
		throw new UnsupportedOperationException("pending: QContext.isInnerJoinEntityItem");
	}

	public Map<String, String> getReplaceEntityAliasMap() {
		return replaceEntityAliasMap;
	}

	/**
	 * Object paths whose table is replaced by another one (null clears).
	 */
	public void setReplaceEntityAliasMap(Map<String, String> replaceEntityAliasMap) {
		this.replaceEntityAliasMap = replaceEntityAliasMap;
	}

	public Map<String, IDataEntityType> getEntityTypeCache() {
		return entityTypeCache;
	}

	public ORMHint getORMHint() {
		return hint;
	}

	public Distinctable getDistinctable() {
		return distinctable;
	}

	public PropertyField[] getUserSelectFields() {
		return userSelectFields;
	}

	/**
	 * Object paths whose global-language fields were turned into language-table conditions (shared
	 * by all contexts of the query).
	 */
	public Set<String> getgLanTransLanFullObjectNameSet() {
		return gLanTransLanFullObjectNameSet;
	}

	/**
	 * True when the user filters hold no OR (see ORMUtil.isAllAndFilter).
	 */
	public boolean isAllAndQFilter() {
		return allCtx != null ? allCtx.allAndQFilter : allAndQFilter;
	}

	/**
	 * Sets {@link #isAllAndQFilter()} from the user filters.
	 */
	public void setAllAndQFilter(QFilter[] filters) {
		this.allAndQFilter = ORMUtil.isAllAndFilter(filters);
	}

	/**
	 * True when join SQL filters must be rendered again rather than taken as written.
	 */
	public boolean isqFilterNeedReToQParameter() {
		return allCtx != null ? allCtx.qFilterNeedReToQParameter : qFilterNeedReToQParameter;
	}

	public void setqFilterNeedReToQParameter(boolean qFilterNeedReToQParameter) {
		this.qFilterNeedReToQParameter = qFilterNeedReToQParameter;
	}

	public String[] getFuncs() {
		return funcs;
	}

	public void setFuncs(String[] funcs) {
		this.funcs = funcs;
	}

	public String[] getGroupBys() {
		return groupBys;
	}

	public void setGroupBys(String[] groupBys) {
		this.groupBys = groupBys;
	}

	public boolean isAggregate() {
		return aggregate;
	}

	public void setAggregate(boolean aggregate) {
		this.aggregate = aggregate;
	}

	public boolean isAggregateByGroup() {
		return aggregateByGroup;
	}

	public void setAggregateByGroup(boolean aggregateByGroup) {
		this.aggregateByGroup = aggregateByGroup;
	}

	public boolean isCrossAggregateIntoSql() {
		return crossAggregateIntoSql;
	}

	public void setCrossAggregateIntoSql(boolean crossAggregateIntoSql) {
		this.crossAggregateIntoSql = crossAggregateIntoSql;
	}

	public boolean isHasOrderField() {
		return hasOrderField;
	}

	public void setHasOrderField(boolean hasOrderField) {
		this.hasOrderField = hasOrderField;
	}

	@Override
	public String toString() {
		return "QContext(" + fullObjName + ")";
	}
}
