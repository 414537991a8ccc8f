/*
 * Builds the SQL pieces of one query (joins, select list, order and group terms) by resolving
 * root-relative property paths against entity items that are loaded on demand. The constructor
 * resolves the select fields at once, so their joins exist before any other call. Later calls to
 * getSelects, getOrderBy, getGroupBy, putPerformJoinField and QFilter rendering add more joins as
 * they need them. Contexts built with an allCtx share its alias map, its language set, its all-AND
 * flag and its main entity item. Each context keeps its own join list, which is filled parents
 * first so the joins can be emitted in list order.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.ORMHint.JoinHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.multi.GroupByInfo;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.JoinTableTypeEnum;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.expr.SelectFields;

/**
 * The context a query's SQL is built in: the root entity item, the joins the resolved properties
 * need, the short SQL aliases of object paths, and the query-wide state (hint, distinct, select
 * fields, aggregate settings).
 * <p>
 * The whole-query context (allCtx, built by the multi-query builder with allCtx null) owns the
 * entity item map, the alias map and the state; every single query's context is built with it
 * and shares them. A context covers its own object path and the paths below it: a property of
 * another object cannot be resolved in it (NoSuchPropertyException).
 * <p>
 * Resolving a property ("entry.material.name" under the root "bill") fills its PropertyField:
 * the object path as entity alias ("bill.entry.material"), the column as field, the metadata
 * property, entity type and item. Every object on the way from the context's own object gets one
 * join: entries (and multi-select base data) on their FK column, references on the referenced
 * primary key. A property of a table group lives in the extension table
 * "&lt;table&gt;_&lt;group&gt;" (alias "&lt;path&gt;_&lt;group&gt;"), a translated property in the language
 * table (alias "&lt;path&gt;_l", joined on the primary key and the language of the hint).
 */
public class QContext {

	/** column of the language of a language table */
	private static final String LOCALE_ID = "FLocaleId";

	/**
	 * Lower-case, root-first path of this context's own object. inScope compares against it, so it
	 * decides which properties this context can resolve.
	 */
	private final String fullObjName;

	/**
	 * Kept as passed, possibly null, and handed out by getUserSelectFields without a copy.
	 */
	private final PropertyField[] userSelectFields;

	private final Map<String, IDataEntityType> entityTypeCache;

	private final ORMHint hint;

	private final Distinctable distinctable;

	private final boolean silenceHandleAllFilterAndOrderAndGroupBy;

	/**
	 * Object path to short alias, shared by every context of the query. Its size picks the next
	 * alias, so entries must never be removed, or an alias already handed out would be issued
	 * again.
	 */
	private final Map<String, String> simpleEntityAliasMap;

	/**
	 * Null only in the whole-query context itself; a sub-context of a sub-context still points at
	 * the whole-query context, because createSubContext flattens the chain.
	 */
	private final QContext allCtx;

	/**
	 * Loads items lazily and is built per context with the hint, allCtx and type cache. reLoad
	 * re-types items through it.
	 */
	final EntityItemLazyLoader entityItemLoader;

	/**
	 * Item of fullObjName, loaded once in the constructor.
	 */
	private final EntityItem ownEntityItem;

	/**
	 * Filled only by addJoin together with joinTableMap. Its insertion order is parent before
	 * child, because ensureObjectJoins recurses into the parent first.
	 */
	private final List<JoinTableInfo> joinTableList = new ArrayList<>();

	/** the joins by their table alias (object path, or path plus "_l" / "_&lt;group&gt;") */
	private final Map<String, JoinTableInfo> joinTableMap = new HashMap<>();

	/**
	 * Insertion-ordered; the own path is always the first entry, and each later path appears once
	 * in the order it was first touched.
	 */
	private final Set<String> currentSelectObjectSet = new LinkedHashSet<>();

	/** the order terms rendered by this context, for a DISTINCT select list */
	private final List<OrderByInfo> renderedOrderBys = new ArrayList<>();

	/**
	 * Per context, not shared through allCtx. getSimpleEntityAlias applies it before the alias
	 * lookup.
	 */
	private Map<String, String> replaceEntityAliasMap;

	/**
	 * The same set instance in every context of the query; this class only hands it out.
	 */
	private final Set<String> gLanTransLanFullObjectNameSet;

	/**
	 * Starts true. isAllAndQFilter reads only the whole-query context's copy, so calling the
	 * setter on any other context has no effect on that answer.
	 */
	private boolean allAndQFilter = true;

	/**
	 * The aggregate settings below are per context and plain get/set pairs; unlike allAndQFilter
	 * they are not read through allCtx.
	 */
	private String[] funcs;

	private String[] groupBys;

	private boolean aggregate;

	private boolean aggregateByGroup;

	private boolean crossAggregateIntoSql;

	/**
	 * @param selectFields the fields the context selects (the user's fields for the whole-query
	 *            context); they are resolved here, so their joins are known from the start
	 */
	public QContext(IDataEntityType entityType, String fullObjName, PropertyField[] selectFields,
			Map<String, IDataEntityType> entityTypeCache, ORMHint hint, Distinctable distinctable,
			boolean silenceHandleAllFilterAndOrderAndGroupBy, Map<String, String> simpleEntityAliasMap,
			QContext allCtx) {
		// With a null path the entity type's name is used. Either way the path is lower-cased, so
		// every path compare in this class is in lower case.
		this.fullObjName = fullObjName == null ? entityType.getName().toLowerCase() : fullObjName.toLowerCase();
		this.userSelectFields = selectFields;
		this.entityTypeCache = entityTypeCache;
		this.hint = hint;
		this.distinctable = distinctable;
		this.silenceHandleAllFilterAndOrderAndGroupBy = silenceHandleAllFilterAndOrderAndGroupBy;
		// An explicit map comes first, then allCtx's map, and only the whole-query context gets a
		// new one. createSubContext passes the query's map explicitly.
		this.simpleEntityAliasMap = simpleEntityAliasMap != null ? simpleEntityAliasMap
				: (allCtx != null ? allCtx.simpleEntityAliasMap : new HashMap<>());
		this.allCtx = allCtx;
		// Shared from allCtx; only the whole-query context creates the set.
		this.gLanTransLanFullObjectNameSet = allCtx != null ? allCtx.gLanTransLanFullObjectNameSet : new HashSet<>();
		this.entityItemLoader = new EntityItemLazyLoader(hint, allCtx, entityTypeCache);
		// The own item is loaded before any alias is allocated or any field is resolved, since
		// both steps rely on the item being known.
		this.ownEntityItem = entityItemLoader.load(entityType, this.fullObjName);
		currentSelectObjectSet.add(this.fullObjName);
		// the query's main table gets the first alias
		getSimpleEntityAlias(this.fullObjName);
		// Sub-contexts pass null and resolve nothing here. A select field outside this context's
		// scope makes the constructor throw NoSuchPropertyException.
		if (selectFields != null) {
			for (PropertyField field : selectFields) {
				resolveField(field);
			}
		}
	}

	/**
	 * The item of the object path (lower case, root first), or null when there is none.
	 */
	public EntityItem getEntityItem(String fullObjectName) {
		// A null path gives null. Any other path is lower-cased first, so callers may pass mixed
		// case.
		if (fullObjectName == null) {
			return null;
		}
		return entityItemLoader.load(fullObjectName.toLowerCase());
	}

	/**
	 * The item of the query's root entity (the same for every context of the query).
	 */
	public EntityItem getMainEntityItem() {
		// Goes at most one hop up, because every context's allCtx is the whole-query context or
		// null.
		return allCtx != null ? allCtx.getMainEntityItem() : ownEntityItem;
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
	 *
	 * @return the resolved field (the given instance), or null when it cannot be resolved in this
	 *         context
	 */
	public PropertyField putPerformJoinField(PropertyField field) {
		// A null field gives null with no work done.
		if (field == null) {
			return null;
		}
		// Only NoSuchPropertyException is turned into null; other exceptions propagate. For an
		// expression, the fields resolved before the failing one keep their values and joins.
		try {
			resolveField(field);
			return field;
		} catch (NoSuchPropertyException e) {
			return null;
		}
	}

	/**
	 * The short SQL alias (no dots) of an object path; the same path gives the same alias in every
	 * context of the query. A path replaced by another table (see
	 * {@link #setReplaceEntityAliasMap}) gives the alias of its replacement.
	 */
	public String getSimpleEntityAlias(String objectAlias) {
		// A null path gives null and allocates nothing.
		if (objectAlias == null) {
			return null;
		}
		// The alias is stored under the replacement path, so a replaced path and its replacement
		// share one alias.
		if (replaceEntityAliasMap != null) {
			String replaced = replaceEntityAliasMap.get(objectAlias);
			if (replaced != null) {
				objectAlias = replaced;
			}
		}
		// Example, starting from an empty map: "bill" gets A (size 0), "bill.entry" gets B, and
		// the 27th new path (size 26) gets A1.
		String alias = simpleEntityAliasMap.get(objectAlias);
		if (alias == null) {
			alias = newAlias(simpleEntityAliasMap.size());
			simpleEntityAliasMap.put(objectAlias, alias);
		}
		return alias;
	}

	/**
	 * A, B, ... Z, then A1 ... Z1, A2 ...
	 */
	private static String newAlias(int index) {
		// Example: index 27 gives letter B and round 1, so "B1"; index 51 gives "Z1"; index 52
		// gives "A2". Only indexes 0 to 25 give a bare letter.
		char letter = (char) ('A' + index % 26);
		int round = index / 26;
		return round == 0 ? String.valueOf(letter) : letter + String.valueOf(round);
	}

	/**
	 * The live shared map; a change made through it affects every context of the query.
	 */
	public Map<String, String> getSimpleEntityAliasMap() {
		return simpleEntityAliasMap;
	}

	/**
	 * The select list SQL of the given fields: "&lt;column or expression&gt; \"&lt;alias&gt;\"", comma
	 * separated. A field whose short alias repeats an earlier one gets a distinct one. With
	 * DISTINCT, the order terms this context rendered that are not selected follow as columns
	 * without alias (a DISTINCT query can only be ordered by selected columns); they come after
	 * the fields, so the fields keep their positions.
	 */
	public String getSelects(String fullObjName, boolean hasDistinct, PropertyField[] selectFields) {
		// The capacity is only an estimate; selectFields must not be null.
		StringBuilder sb = new StringBuilder(32 * (selectFields.length + 1));
		Set<String> aliases = new HashSet<>();
		Set<String> columns = new HashSet<>();
		for (PropertyField field : selectFields) {
			// Resolved again here, so a field that was not resolved at construction still gets its
			// joins. A field outside this context's scope throws NoSuchPropertyException.
			resolveField(field);
			String select = field.toSelectField(true, this);
			// The duplicate key is the tail from the last space-quote, that is the quoted alias.
			// Every select text must contain it, or substring receives -1 and throws.
			if (!aliases.add(select.substring(select.lastIndexOf(" \"")))) {
				select = field.toSelectField(true, true, this);
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(select);
			// The unaliased column texts are collected only for DISTINCT, so order columns that
			// are already selected are not appended again.
			if (hasDistinct) {
				columns.add(field.toSelectField(false, this));
			}
		}
		if (hasDistinct) {
			// Only the order terms rendered so far by getOrderBy are included, so for a DISTINCT
			// query getOrderBy must run before getSelects.
			for (OrderByInfo orderBy : renderedOrderBys) {
				String column = expressSql(orderBy.getPropertySegExpress());
				// The dedupe is on the exact text, so an order term rendered differently from the
				// same selected column is appended as well.
				if (columns.add(column)) {
					sb.append(", ").append(column);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The ORDER BY term SQL ("&lt;expression&gt; [ASC|DESC]"); throws NoSuchPropertyException when the
	 * term cannot be resolved here.
	 */
	public String getOrderBy(OrderByInfo orderBy) {
		// Resolution comes first, so a term that fails throws before it is recorded. Recording
		// uses contains, so a term equal to one already kept is not added twice.
		String sql = expressSql(orderBy.getPropertySegExpress());
		if (!renderedOrderBys.contains(orderBy)) {
			renderedOrderBys.add(orderBy);
		}
		String ordering = orderBy.getOrdering();
		if (ordering != null) {
			// Upper-cased in the English locale, so the keyword does not depend on the default
			// locale; for example "desc" gives "A.fname DESC".
			sql = sql + ' ' + ordering.toUpperCase(Locale.ENGLISH);
		}
		return sql;
	}

	/**
	 * The GROUP BY term SQL; throws NoSuchPropertyException when the term cannot be resolved here.
	 */
	public String getGroupBy(GroupByInfo groupBy) {
		// Unlike getOrderBy, a group term is not recorded for the DISTINCT select list.
		return expressSql(groupBy.getPropertySegExpress());
	}

	private String expressSql(PropertySegExpress pse) {
		// Every property of the expression is resolved, with its joins registered, before toString
		// renders it with this context's aliases. The loop walks a copy of the list.
		for (PropertyField pf : new ArrayList<>(pse.getPropertyFields())) {
			resolveSingle(pf.getFullObjectName(), pf.getName(), pf);
		}
		return pse.toString(getRootName(), this);
	}

	/**
	 * True when the item is joined with an INNER join: a join of this context, or the context's own
	 * object when the hint asks an inner join for it.
	 */
	public boolean isInnerJoinEntityItem(EntityItem entityItem) {
		if (entityItem == null) {
			return false;
		}
		// Items are compared by identity, not equals, so the item must be the same instance the
		// loader gave to the join.
		for (JoinTableInfo join : joinTableList) {
			if (join.getEntityItem() == entityItem && join.getJoin() == JoinHint.INNER) {
				return true;
			}
		}
		// The own object has no join in the list, so the hint is asked directly, with the type's
		// alias standing as the table for the configured-inner check.
		if (entityItem.getFullObjectName().equals(fullObjName) && entityItem.entityType != null) {
			return joinHint(fullObjName, entityItem.entityType.getAlias()) == JoinHint.INNER;
		}
		return false;
	}

	/**
	 * Null unless set; the map is used as given, not copied.
	 */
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
		// Sub-contexts read the whole-query context's flag, so only its setter counts.
		return allCtx != null ? allCtx.allAndQFilter : allAndQFilter;
	}

	/**
	 * Sets {@link #isAllAndQFilter()} from the user filters.
	 */
	public void setAllAndQFilter(QFilter[] filters) {
		// Decided once from the user filters by ORMUtil.isAllAndFilter.
		this.allAndQFilter = ORMUtil.isAllAndFilter(filters);
	}

	/**
	 * Re-types, for the whole query, the object each multi-type base data filter (value
	 * MultiBaseDataFilterValue, also in nests) joins through its join property: it is joined as the
	 * value's base data instead of the property's default type.
	 */
	public void reLoadMultiTypeBaseData(QFilter[] filters) {
		if (filters == null) {
			return;
		}
		// Each top-level filter is checked together with every nest in its tree, since
		// getNests(true) returns nests at any depth. Null filters are skipped.
		for (QFilter filter : filters) {
			List<QFilter> nodes = new ArrayList<>();
			if (filter != null) {
				nodes.add(filter);
				for (QFilter.QFilterNest nest : filter.getNests(true)) {
					nodes.add(nest.getFilter());
				}
			}
			for (QFilter node : nodes) {
				if (node != null && node.getOriginValue() instanceof MultiBaseDataFilterValue) {
					reLoad((MultiBaseDataFilterValue) node.getOriginValue());
				}
			}
		}
	}

	private void reLoad(MultiBaseDataFilterValue value) {
		// The last segment names the reference property on its parent object; for example
		// "entry.supplier" gives the name "supplier".
		String joinProperty = value.getJoinProperty().toLowerCase(Locale.ENGLISH);
		String name = joinProperty.substring(joinProperty.lastIndexOf('.') + 1);
		EntityItem parentItem = getEntityItem(ORMUtil.getFullObjectName(getRootName(), joinProperty));
		IDataEntityProperty property = parentItem == null ? null : parentItem.entityType.getProperties().get(name);
		// Only a complex (reference) property is re-typed. A missing parent item or any other
		// property kind leaves everything as it was.
		if (property instanceof IComplexProperty) {
			String objPath = parentItem.getFullObjectName() + '.' + name;
			IDataEntityType type = ORMConfiguration.innerGetDataEntityType(value.getBaseDataName(), entityTypeCache);
			// The override for objPath goes into a copy of the cache, so the shared cache keeps
			// the default type and only the loader's reload sees the base data type.
			Map<String, IDataEntityType> tempEntityTypeCache = new HashMap<>(entityTypeCache);
			tempEntityTypeCache.put(objPath, type);
			entityItemLoader.reLoad(parentItem, new EntityItemJoinProperty(parentItem, property, tempEntityTypeCache), type,
					objPath, tempEntityTypeCache, hint);
		}
	}

	/**
	 * True when join SQL filters must be rendered again rather than taken as written; nothing asks
	 * for that, so false.
	 */
	public boolean isqFilterNeedReToQParameter() {
		return false;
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

	/**
	 * Told by the optimizer that the query is ordered; nothing reads it back.
	 */
	public void setHasOrderField(boolean hasOrderField) {
	}

	@Override
	public String toString() {
		return "QContext(" + fullObjName + ")";
	}

	// ------------------------------------------------------------------------------------------
	// resolution (also used by QFilter's rendering)

	/**
	 * The lower-case name of the query's root entity, the first segment of every object path.
	 */
	String getRootName() {
		// For example "bill.entry" gives "bill".
		return ORMUtil.getRootObjName(fullObjName);
	}

	/**
	 * A property written relative to the root ("entry.qty", an expression, or "1"), parsed and
	 * resolved here.
	 */
	PropertyField parseProperty(String property) {
		// Only the first parsed field is used, and any further fields in the text are ignored. An
		// empty parse result throws IllegalArgumentException.
		List<PropertyField> fields = SelectFields.parseFrom(property).createPropertyFields(getRootName());
		if (fields.isEmpty()) {
			throw new IllegalArgumentException("Empty property: " + property);
		}
		PropertyField pf = fields.get(0);
		resolveField(pf);
		return pf;
	}

	/**
	 * The fields a resolved field stands on: its own properties, or itself.
	 */
	static Collection<PropertyField> fieldsOf(PropertyField pf) {
		if (pf.isExpress()) {
			return pf.getPropertySegExpress().getPropertyFields();
		}
		// A new one-element list on each call.
		List<PropertyField> one = new ArrayList<>(1);
		one.add(pf);
		return one;
	}

	/**
	 * Resolves a field: a plain property is filled itself, an expression fills the fields of its
	 * properties. Constants need nothing.
	 */
	void resolveField(PropertyField pf) {
		// A null or non-expression segment counts as a plain property.
		PropertySegExpress pse = pf.getPropertySegExpress();
		if (pse == null || !pse.isExpress()) {
			// "*" is refused before any lookup, with the same message as an unknown property.
			if ("*".equals(pf.getName())) {
				throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItem_0",
						"Entity %1$s's property %2$s does not exist;Or the property's db field is not configured.",
						new Object[] { pf.getFullObjectName(), pf.getName() }));
			}
			resolveSingle(pf.getFullObjectName(), pf.getName(), pf);
		} else {
			// Each property of the expression fills its own field; the expression field itself is
			// not filled.
			for (PropertyField f : new ArrayList<>(pse.getPropertyFields())) {
				resolveSingle(f.getFullObjectName(), f.getName(), f);
			}
		}
	}

	/**
	 * Resolves property name of object path objPath into target and registers its joins.
	 */
	private void resolveSingle(String objPath, String name, PropertyField target) {
		// An empty or null path means the root object.
		if (objPath == null || objPath.length() == 0) {
			objPath = getRootName();
		}
		objPath = objPath.toLowerCase();
		// Scope is checked before loading, so a path of another object fails even when its item
		// exists.
		if (!inScope(objPath)) {
			throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItem_0",
					"Entity %1$s's property %2$s does not exist;Or the property's db field is not configured.",
					new Object[] { objPath, name }));
		}
		EntityItem ei = getEntityItem(objPath);
		if (ei == null) {
			throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItem_1", "The entity {0} does not exist.",
					new Object[] { objPath }));
		}
		EntityItemProperty eip = ei.getPropertyItem(name);
		IDataEntityProperty p = eip.getPropertyType();
		EntityItem owner = eip.getEntityItem();
		// Multi-language when the property's owning item is not the item of the path, that is,
		// when the property lives in a language item.
		boolean multiLang = owner != null && owner != ei;

		// The object joins come first, so the language or extension join can hang on the object's
		// alias.
		ensureObjectJoins(objPath);
		String entityAlias;
		if (multiLang) {
			entityAlias = ensureLangJoin(ei, owner, objPath);
		} else {
			String group = p.getTableGroup();
			// The primary key is always read from the main table, even when the property names a
			// group. Example: path "bill.entry", group "g1", a property that is not the key: alias
			// "bill.entry_g1", table "<entry alias>_g1".
			if (group != null && group.length() > 0 && !isPrimaryKey(ei.entityType, p)) {
				entityAlias = ensureExtendJoin(ei, objPath, group);
			} else {
				entityAlias = objPath;
			}
		}

		String field;
		// The null-field alias passes through unchanged and is not looked up as a column.
		if (PropertyField.as_null_field.equals(p.getAlias())) {
			field = PropertyField.as_null_field;
		} else if (p instanceof ICollectionProperty) {
			// a collection stands for the rows linked to the owner's primary key
			field = ei.entityType.getPrimaryKey().getAlias();
		} else {
			field = ORMUtil.getField(p);
		}
		// The target is changed in place; a second resolution overwrites the values of the first.
		target.setEntityAlias(entityAlias);
		target.setField(field);
		target.setPeropertyType(p);
		target.setEntityType(ei.entityType);
		target.setPropertyItem(eip);
		target.setMultiLangProperty(multiLang);
	}

	private static boolean isPrimaryKey(IDataEntityType type, IDataEntityProperty p) {
		return type.getPrimaryKey() != null && type.getPrimaryKey().getName().equalsIgnoreCase(p.getName());
	}

	/**
	 * True for this context's own object path and the paths below it.
	 */
	boolean inScope(String objPath) {
		return objPath.equals(fullObjName) || objPath.startsWith(fullObjName + '.');
	}

	/**
	 * Joins every object from this context's own object down to objPath (parents first).
	 */
	void ensureObjectJoins(String objPath) {
		// The path is recorded even when it needs no join, as for the own object.
		currentSelectObjectSet.add(objPath);
		// Recursion stops at the own object or at a path that is already joined, so each path is
		// joined once per context.
		if (objPath.equals(fullObjName) || joinTableMap.containsKey(objPath)) {
			return;
		}
		// Callers check inScope first. For a path that is not under fullObjName, the recursion
		// would reach a path with no dot, where substring throws. Example: own "bill", path
		// "bill.entry.material" joins "bill.entry", then "bill.entry.material".
		int dot = objPath.lastIndexOf('.');
		String parentPath = objPath.substring(0, dot);
		ensureObjectJoins(parentPath);

		EntityItem ei = getEntityItem(objPath);
		EntityItemJoinProperty jp = ei == null ? null : ei.joinProperty;
		if (jp == null) {
			throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItem_1", "The entity {0} does not exist.",
					new Object[] { objPath }));
		}
		EntityItem parentItem = getEntityItem(parentPath);
		String[] link = linkColumns(ei, jp, parentItem);
		// Rows joins are typed entry and everything else basedata, which decides how JoinTableInfo
		// treats the join.
		JoinTableInfo join = new JoinTableInfo(ei, isRowsJoin(jp) ? JoinTableTypeEnum.entry : JoinTableTypeEnum.basedata);
		join.setTable(tableOf(ei.entityType, jp));
		join.setTableAlias(objPath);
		// field is the column of the joined table and joinField the parent's column; for an entry
		// this is the entry's FK column equal to the parent's primary key.
		join.setField(link[0]);
		join.setJoinField(link[1]);
		String parentAlias = parentPath;
		String group = jp.getParentJoinPropertyType().getTableGroup();
		// Only a reference can sit in the parent's extension table. A rows join links on the
		// parent's primary key, which is always in the main table.
		if (!isRowsJoin(jp) && group != null && group.length() > 0
				&& !isPrimaryKey(parentItem.entityType, jp.getParentJoinPropertyType())) {
			// the reference column lives in the parent's extension table
			parentAlias = ensureExtendJoin(parentItem, parentPath, group);
		}
		join.setJoinTableAlias(parentAlias);
		// The join kind is decided with the real table name, including any group suffix.
		join.setJoin(joinHint(objPath, join.getTable()));
		addJoin(join);
	}

	/**
	 * A join of rows: an entry, a sub-entry or a multi-select base data table hanging on a
	 * collection property.
	 */
	private static boolean isRowsJoin(EntityItemJoinProperty jp) {
		return !jp.isIJoinProperty() && jp.getParentJoinPropertyType() instanceof ICollectionProperty;
	}

	/**
	 * The columns of the join of an item: {column of the item's table, column of the parent's
	 * table}.
	 */
	static String[] linkColumns(EntityItem ei, EntityItemJoinProperty jp, EntityItem parentItem) {
		if (isRowsJoin(jp)) {
			// Rows joins link the child's FK to the parent's primary key.
			return new String[] { ei.getFkFieldName(), parentItem.entityType.getPrimaryKey().getAlias() };
		}
		// References link the referenced type's join column to the parent's reference column.
		return new String[] { ORMUtil.getField(jp.getSubJoinPropertyType()), ORMUtil.getField(jp.getParentJoinPropertyType()) };
	}

	/**
	 * The table of a joined item: the type's alias, plus "_&lt;group&gt;" for a collection with a
	 * table group.
	 */
	static String tableOf(IDataEntityType type, EntityItemJoinProperty jp) {
		// Example: type alias "t_entry" on a collection with group "a" gives "t_entry_a". A
		// reference with a group keeps the bare alias; its group applies to the parent side.
		String table = type.getAlias();
		if (isRowsJoin(jp)) {
			String group = jp.getParentJoinPropertyType().getTableGroup();
			if (group != null && group.length() > 0) {
				table = table + '_' + group;
			}
		}
		return table;
	}

	/**
	 * The join kind of an object: the hint's answer for the path without the root, INNER also for a
	 * table configured as inner join table.
	 */
	private JoinHint joinHint(String objPath, String table) {
		// LEFT when there is no hint. The hint gets the path without the root, for example
		// "bill.entry" becomes "entry". A configured inner table overrides whatever the hint
		// answers.
		JoinHint join = hint == null ? JoinHint.LEFT : hint.joinHint(ORMUtil.getFullObjNameWithoutRoot(objPath), JoinHint.LEFT);
		if (ORMHint.isInnerJoinConfigured(table)) {
			join = JoinHint.INNER;
		}
		return join;
	}

	/**
	 * The language table of an object, joined on the owner's primary key and the hint's language.
	 *
	 * @return its table alias "&lt;path&gt;_l"
	 */
	private String ensureLangJoin(EntityItem ei, EntityItem localeItem, String objPath) {
		// One language join per path per context; a repeat call returns the existing alias.
		String alias = objPath + "_l";
		if (joinTableMap.containsKey(alias)) {
			return alias;
		}
		// The key column comes from the object's type, not from the language item.
		String pkColumn = ei.entityType.getPrimaryKey().getAlias();
		String table = localeItem.entityType.getAlias();
		String fk = null;
		String localeColumn = LOCALE_ID;
		EntityItemJoinProperty jp = localeItem.joinProperty;
		// When the language item hangs on a collection, its table takes that collection's group
		// suffix and the link uses the collection's FK column; otherwise the key column is used on
		// both sides.
		if (jp != null && jp.getParentOriginProperty() instanceof ICollectionProperty) {
			ICollectionProperty localeProperty = (ICollectionProperty) jp.getParentOriginProperty();
			String group = localeProperty.getTableGroup();
			if (group != null && group.length() > 0) {
				table = table + '_' + group;
			}
			fk = localeProperty.getFkFieldName();
		}
		// The language column defaults to FLocaleId and is replaced only by a non-empty alias of a
		// "localeid" property.
		IDataEntityProperty localeId = localeItem.entityType.getProperties().get("localeid");
		if (localeId != null && localeId.getAlias() != null && localeId.getAlias().length() > 0) {
			localeColumn = localeId.getAlias();
		}
		JoinTableInfo join = new JoinTableInfo(localeItem, JoinTableTypeEnum.multi_lang);
		join.setTable(table);
		join.setTableAlias(alias);
		join.setField(fk == null || fk.length() == 0 ? pkColumn : fk);
		join.setJoinTableAlias(objPath);
		join.setJoinField(pkColumn);
		join.setJoin(JoinHint.LEFT);
		// The language goes into the ON text as a literal, not a parameter, so the hint must be
		// non-null here, unlike joinHint. For example "C.FLocaleId='<lang>'".
		join.setAndExpress(getSimpleEntityAlias(alias) + '.' + localeColumn + "='" + hint.getLang() + '\'');
		addJoin(join);
		return alias;
	}

	/**
	 * The extension table of a table group, joined on the primary key.
	 *
	 * @return its table alias "&lt;path&gt;_&lt;group&gt;"
	 */
	private String ensureExtendJoin(EntityItem ei, String objPath, String group) {
		// Joined on the key column on both sides and always LEFT, whatever the hint says, so a
		// missing extension row keeps the main row.
		String alias = objPath + '_' + group;
		if (joinTableMap.containsKey(alias)) {
			return alias;
		}
		String pkColumn = ei.entityType.getPrimaryKey().getAlias();
		JoinTableInfo join = new JoinTableInfo(ei, JoinTableTypeEnum.extend);
		join.setTable(ei.entityType.getAlias() + '_' + group);
		join.setTableAlias(alias);
		join.setField(pkColumn);
		join.setJoinTableAlias(objPath);
		join.setJoinField(pkColumn);
		join.setJoin(JoinHint.LEFT);
		addJoin(join);
		return alias;
	}

	private void addJoin(JoinTableInfo join) {
		// The map, keyed by table alias, is what the ensure methods check to avoid adding a join
		// twice.
		joinTableMap.put(join.getTableAlias(), join);
		joinTableList.add(join);
	}

	/**
	 * A context for an EXISTS sub-select of the rows of subItem: it has the alias map of this
	 * query, and its joins are its own.
	 */
	QContext createSubContext(EntityItem subItem) {
		// Null select fields and the query's alias map make the sub-select's aliases continue the
		// query's numbering, so they never clash with the outer ones. allCtx keeps nesting one
		// level deep.
		return new QContext(subItem.entityType, subItem.getFullObjectName(), null, entityTypeCache, hint, distinctable,
				silenceHandleAllFilterAndOrderAndGroupBy, simpleEntityAliasMap, allCtx != null ? allCtx : this);
	}
}
