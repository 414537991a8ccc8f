/*
 * Turns a multi query parameter into an array of single queries in build(). The user's fields are
 * resolved in one whole-query context, and the filters are rewritten and filed by their owning
 * object. Every selected or otherwise used object path is then assigned to a group by groupOf, the
 * groups are sorted parent first, and link fields are added so each child group joins its parent
 * group. The context, the root name and the two caches are set or filled during build and read by
 * the helpers, so the helpers work only after build has set rootName and allCtx.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.crossdb.CrossDBORQuery;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.oql.g.expr.OrderBys;
import kd.bos.orm.query.oql.g.expr.SelectFields;

/**
 * Plans a query: splits the selected, filtered, ordered and grouped object paths into single
 * queries (each one SQL statement) and builds the multi query that runs and joins them.
 * <p>
 * The objects of one database route are joined in one SQL statement: the root with its entries,
 * multi-select base data, language and extension tables, and the references whose entity has the
 * root's route. A reference whose entity has another route starts a single query of its own (with
 * the objects below it of that route), joined to its parent query in memory: the parent selects
 * the reference column and the child its primary key, both under the alias "INNER_&lt;path without
 * root&gt;", which is also the child's parent FK. queries[0] is the root query; a parent comes
 * before its children.
 * <p>
 * Before the split the where filters are rewritten by the filter functions of this package (value
 * types of multi-type base data, full-text matches, multi-select base data and global-language
 * conditions, negative conditions and ORs across databases). Each where part, having part and
 * join filter is then filed under an object path: the nearest common object of its properties
 * (a join filter under its join entity path).
 */
class MultiQueryBuilder {

	/**
	 * Read throughout; the QFilter objects in its where list are rewritten in place by
	 * transferWhereFilters.
	 */
	private final MultiQueryParameter mp;

	/**
	 * Lower-cased with Locale.ENGLISH; every object path is compared with it, and a null or empty
	 * path counts as it.
	 */
	private String rootName;

	private QContext allCtx;

	/**
	 * Keyed by lower-case object path; build puts the root entry, and the multi-type base data
	 * function receives the same map.
	 */
	private final Map<String, EntityTypeItem> entityTypeMap = new HashMap<>();

	/**
	 * Memo of groupOf for each object path; it is never cleared, so a second build call reuses the
	 * groups of the first.
	 */
	private final Map<String, String> groupMap = new HashMap<>();

	MultiQueryBuilder(MultiQueryParameter mp) {
		this.mp = mp;
	}

	MultiQuery build() {
		IDataEntityType rootType = mp.entityType;
		rootName = rootType.getName().toLowerCase(Locale.ENGLISH);
		entityTypeMap.put(rootName, new EntityTypeItem(rootType, rootName));

		// 1. the user's fields, resolved in the whole-query context
		List<PropertyField> userFieldList = createUserSelectFields(rootType);
		// Holds only the user's fields; the root primary key added below goes into selectFields,
		// not here.
		PropertyField[] returnFields = userFieldList.toArray(new PropertyField[userFieldList.size()]);
		allCtx = new QContext(rootType, rootName, returnFields, mp.entityTypeCache, mp.ormHint, mp.distinctable, false,
				new HashMap<>(), null);
		// The context gets the where filters before the multi-type base data reload, and both
		// happen before transferWhereFilters, whose functions read allCtx.
		allCtx.setAllAndQFilter(mp.whereFilters);
		allCtx.reLoadMultiTypeBaseData(mp.whereFilters);

		List<PropertyField> selectFieldList = new ArrayList<>(userFieldList);
		// The root primary key is added at most once: only when shouldSelectPK is set, the root
		// has a key and no user field already selects it; it is also registered as a join field of
		// the context.
		if (mp.shouldSelectPK && rootType.getPrimaryKey() != null && !selectsRootPK(userFieldList, rootType)) {
			PropertyField pk = createField(rootType.getPrimaryKey().getName(), rootType.getPrimaryKey().getName());
			allCtx.putPerformJoinField(pk);
			selectFieldList.add(pk);
		}
		PropertyField[] selectFields = selectFieldList.toArray(new PropertyField[selectFieldList.size()]);

		// 2. filters, filed by object path
		List<QFilter> whereFilters = transferWhereFilters();
		// Where parts filed under the same object path are ANDed together by putAnd.
		Map<String, QFilter> allFilterMap = new HashMap<>();
		for (QFilter filter : whereFilters) {
			putAnd(allFilterMap, ownerObject(filter), filter);
		}
		Map<String, QFilter> allHavingFilterMap = new HashMap<>();
		if (mp.havings != null) {
			for (QFilter having : mp.havings) {
				if (having != null) {
					putAnd(allHavingFilterMap, ownerObject(having), having);
				}
			}
		}
		Map<String, QFilter> allJoinFilterMap = new HashMap<>();
		if (mp.joinFilters != null) {
			for (QFilter join : mp.joinFilters) {
				if (join != null) {
					// A join filter with a join entity path is filed under that path, lower-cased;
					// without one it goes to the owner object of its properties.
					String key = join.getJoinEntityPath() != null ? join.getJoinEntityPath().toLowerCase(Locale.ENGLISH)
							: ownerObject(join);
					putAnd(allJoinFilterMap, key, join);
				}
			}
		}
		List<OrderByInfo> allOrderByList = new ArrayList<>();
		if (mp.orderBys != null && mp.orderBys.trim().length() > 0) {
			allOrderByList.addAll(OrderBys.parseFrom(mp.orderBys).createOrderInfos(rootName));
		}
		List<GroupByInfo> allGroupByList = GroupByInfo.getGroupByList(mp.groupBys, rootName);

		// 3. the single queries: one per group of objects on one route
		Map<String, List<PropertyField>> groupFields = new LinkedHashMap<>();
		Map<String, List<PropertyField>> groupPerformFields = new HashMap<>();
		Set<String> filteredGroups = new LinkedHashSet<>();
		// Put first so the root group, and with it the root query, always exists, even when every
		// field lands in another group.
		groupFields.put(rootName, new ArrayList<>());
		for (PropertyField field : selectFields) {
			// Example: a field on customer.name owns object bill.customer; it goes to group
			// bill.customer only when customer's route differs from bill's, and otherwise to bill.
			String group = groupOf(commonObject(objectsOf(field)));
			groupFields.computeIfAbsent(group, g -> new ArrayList<>()).add(field);
		}
		// Objects used only by filters, havings, order-by or group-by terms still get a group, so
		// their query is built even without a selected field.
		Set<String> performObjects = new LinkedHashSet<>();
		performObjects.addAll(allFilterMap.keySet());
		performObjects.addAll(allHavingFilterMap.keySet());
		for (OrderByInfo orderBy : allOrderByList) {
			performObjects.add(commonObject(objectsOf(orderBy.getPropertySegExpress(), orderBy.getFullObjectName())));
		}
		for (GroupByInfo groupBy : allGroupByList) {
			performObjects.add(commonObject(objectsOf(groupBy.getPropertySegExpress(), groupBy.getFullObjectName())));
		}
		for (String object : performObjects) {
			String group = groupOf(object);
			groupFields.computeIfAbsent(group, g -> new ArrayList<>());
			// the object's primary key makes the query join the object, also after a merge into
			// the parent query
			IDataEntityType type = allCtx.getEntityItem(object).entityType;
			// The root gets no such field, and neither does an object whose entity has no primary
			// key.
			if (!object.equals(rootName) && type.getPrimaryKey() != null) {
				groupPerformFields.computeIfAbsent(group, g -> new ArrayList<>())
						.add(createField(ORMUtil.getFullObjNameWithoutRoot(object) + '.' + type.getPrimaryKey().getName(), null));
			}
		}
		// Only where filters mark a group; having filters do not.
		for (String object : allFilterMap.keySet()) {
			filteredGroups.add(groupOf(object));
		}

		List<String> groups = new ArrayList<>(groupFields.keySet());
		// Groups are ordered by depth, then by name. A parent group's path is a shorter prefix
		// with fewer dots, so every parent comes before its children, and the root, at depth 0,
		// becomes queries[0].
		Collections.sort(groups, (a, b) -> {
			int d = depth(a) - depth(b);
			return d != 0 ? d : a.compareTo(b);
		});
		// the link fields between a parent query and a child query
		for (String group : groups) {
			if (group.equals(rootName)) {
				continue;
			}
			// Example: group bill.customer with primary key id gives the parent field customer AS
			// INNER_customer and the child field customer.id AS INNER_customer, placed first in
			// the child's list.
			String relative = ORMUtil.getFullObjNameWithoutRoot(group);
			String linkAlias = "INNER_" + relative;
			// The parent group is the group of the path's parent object, which may lie several
			// levels up.
			String parentGroup = groupOf(ORMUtil.getParentObjectName(group));
			PropertyField fk = createField(relative, linkAlias);
			groupFields.get(parentGroup).add(fk);
			IDataEntityType type = getEntityType(group).type;
			// Precondition: the entity of every non-root group has a primary key.
			PropertyField pk = createField(relative + '.' + type.getPrimaryKey().getName(), linkAlias);
			groupFields.get(group).add(0, pk);
		}

		SingleQuery[] queries = new SingleQuery[groups.size()];
		for (int i = 0; i < queries.length; i++) {
			String group = groups.get(i);
			boolean isRoot = group.equals(rootName);
			IDataEntityType type = isRoot ? rootType : getEntityType(group).type;
			// The root query runs on the parameter's route; a child query runs on the route of its
			// own entity.
			DBRoute route = isRoot ? mp.dbRoute : ORMUtil.getRoute(mp.ormHint, type);
			List<PropertyField> fields = groupFields.get(group);
			// Equals the link alias added above, so parentFK names the child's first field.
			String parentFK = isRoot ? null : "INNER_" + ORMUtil.getFullObjNameWithoutRoot(group);
			boolean withUserOriginFilter = filteredGroups.contains(group);
			// Only the root query gets the user's top, start and limit; child queries get -1, 0
			// and 0. Every query receives the full maps of all objects, not only its own entries.
			queries[i] = new SingleQuery(route, parentFK, type, group, fields.toArray(new PropertyField[fields.size()]),
					groupPerformFields.get(group), allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList,
					allHavingFilterMap, isRoot ? mp.top : -1, isRoot ? mp.start : 0, isRoot ? mp.limit : 0, allCtx,
					withUserOriginFilter, true, true, mp.shouldSelectPK);
			if (withUserOriginFilter) {
				queries[i].setWithUserOriginFilter(true);
			}
		}
		// Gets both lists: selectFields with the added primary key, and returnFields as the user
		// asked for them.
		return new MultiQuery(queries, selectFields, returnFields, mp.optimization, allCtx, mp.shouldSelectPK);
	}

	/**
	 * The user's select fields; star items are expanded into the properties of their object. An
	 * empty list selects the primary key.
	 */
	private List<PropertyField> createUserSelectFields(IDataEntityType rootType) {
		String fields = mp.selectFields;
		List<PropertyField> list;
		if (fields == null || fields.trim().length() == 0) {
			list = new ArrayList<>();
		} else if (fields.indexOf('*') != -1) {
			// Any '*' sends the whole string through the star-expanding parser; otherwise the
			// plain select-list parser resolves each term against the root.
			list = ORMUtil.parseQueryFieldInfo(fields, rootName, rootType);
		} else {
			list = SelectFields.parseFrom(fields).createPropertyFields(rootName);
		}
		if (list.isEmpty() && rootType.getPrimaryKey() != null) {
			// With no fields, the root primary key is selected under its own name.
			list.add(createField(rootType.getPrimaryKey().getName(), null));
		}
		return list;
	}

	private boolean selectsRootPK(List<PropertyField> fields, IDataEntityType rootType) {
		String pk = rootType.getPrimaryKey().getName();
		for (PropertyField field : fields) {
			// Matches by alias, or by a plain (non-expression) root property with the key's name,
			// both ignoring case; so an alias equal to the key name counts even when it is on
			// another property.
			if (pk.equalsIgnoreCase(field.getAlias())
					|| (!field.isExpress() && rootName.equals(field.getFullObjectName()) && pk.equalsIgnoreCase(field.getName()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A field of a property written relative to the root, with the given alias (or its own).
	 */
	private PropertyField createField(String relativeProperty, String alias) {
		// Only the first parsed field is used, so the argument must be a single term.
		PropertyField field = SelectFields.parseFrom(relativeProperty).createPropertyFields(rootName).get(0);
		if (alias != null) {
			field.setAlias(alias);
		}
		return field;
	}

	/**
	 * The user's where parts (nulls left out), rewritten in place by the filter functions.
	 */
	private List<QFilter> transferWhereFilters() {
		List<QFilter> filters = new ArrayList<>();
		if (mp.whereFilters != null) {
			for (QFilter filter : mp.whereFilters) {
				if (filter != null) {
					filters.add(filter);
				}
			}
		}
		// With nothing to rewrite, the filter functions are not even created.
		if (filters.isEmpty()) {
			return filters;
		}
		QFilterMultiTypeBasedataFunction multiType = new QFilterMultiTypeBasedataFunction(mp, allCtx, rootName, entityTypeMap);
		QFilterFtlikeTransFunction ftlike = new QFilterFtlikeTransFunction(rootName, allCtx);
		QFilterMulBasedataPropTransFunction mulBasedata = new QFilterMulBasedataPropTransFunction(rootName, allCtx);
		QFilterGLanEqualAndLikeTransFunction gLang = new QFilterGLanEqualAndLikeTransFunction(rootName, allCtx);
		QFilterNotEqualTransFunction notEqual = new QFilterNotEqualTransFunction(rootName, allCtx);
		// Each filter goes through the rewrites in this fixed order, multi-type first and
		// cross-database OR last, and each sees the result of the previous ones. Return values are
		// ignored, so every effect is in place.
		for (QFilter filter : filters) {
			applyToNodes(filter, multiType);
			applyToNodes(filter, ftlike);
			mulBasedata.apply(filter);
			applyToNodes(filter, gLang);
			notEqual.apply(filter);
			CrossDBORQuery.tranferFilterForCrossDBOR(allCtx, rootName, filter);
		}
		return filters;
	}

	/**
	 * Applies a node function to the filter and to every nest filter it has now.
	 */
	private static void applyToNodes(QFilter filter, Function<QFilter, QFilter> function) {
		List<QFilter> nodes = new ArrayList<>();
		nodes.add(filter);
		for (QFilter.QFilterNest nest : filter.getNests(true)) {
			if (nest != null && nest.getFilter() != null) {
				nodes.add(nest.getFilter());
			}
		}
		for (QFilter node : nodes) {
			function.apply(node);
		}
	}

	private static void putAnd(Map<String, QFilter> map, String key, QFilter filter) {
		QFilter old = map.get(key);
		// A second filter for a key is ANDed onto the first, so one map entry per object path
		// holds all of that path's conditions.
		map.put(key, old == null ? filter : old.and(filter));
	}

	/**
	 * The object path a filter (with its nests) is filed under: the nearest common object of its
	 * properties, the root when it has none.
	 */
	private String ownerObject(QFilter filter) {
		Set<String> objects = new LinkedHashSet<>();
		collectObjects(filter, objects);
		// Nests count too, so the owner covers the properties of every nested condition as well.
		for (QFilter.QFilterNest nest : filter.getNests(true)) {
			if (nest != null && nest.getFilter() != null) {
				collectObjects(nest.getFilter(), objects);
			}
		}
		return commonObject(objects);
	}

	private void collectObjects(QFilter node, Set<String> objects) {
		// Join SQL filters add no object, so a filter made only of them is filed at the root.
		if (node.isJoinSQLFilter()) {
			return;
		}
		String property = node.getProperty().trim();
		String cp = node.getCP().trim().toLowerCase(Locale.ENGLISH);
		// Full-text match filters name their objects through their match properties, each resolved
		// to a full path from the root and lower-cased.
		if (("ftlike".equals(cp) || "match".equals(cp)) && QMatches._isMatchSolt(property)) {
			for (String p : QMatches.getMatchProperties(node)) {
				objects.add(ORMUtil.getFullObjectName(rootName, p.trim()).toLowerCase(Locale.ENGLISH));
			}
			return;
		}
		// A plain property "1" with a literal value refers to no object.
		if ("1".equals(property) && !node.isExpressValue()) {
			return;
		}
		for (PropertyField pf : objectFields(node.__getParsedProperty(allCtx))) {
			objects.add(pf.getFullObjectName());
		}
		// A value that is itself an expression adds the objects of its properties too, so a
		// comparison between fields of two objects is filed at their common object.
		if (node.isExpressValue()) {
			PropertyField value = node.__getParsedExpressValue(allCtx);
			if (value != null) {
				for (PropertyField pf : objectFields(value)) {
					objects.add(pf.getFullObjectName());
				}
			}
		}
	}

	private static List<PropertyField> objectFields(PropertyField pf) {
		List<PropertyField> list = new ArrayList<>();
		// An expression contributes each property inside it; a plain field contributes just
		// itself.
		if (pf.isExpress()) {
			list.addAll(pf.getPropertySegExpress().getPropertyFields());
		} else {
			list.add(pf);
		}
		return list;
	}

	private Set<String> objectsOf(PropertyField field) {
		Set<String> objects = new LinkedHashSet<>();
		for (PropertyField pf : objectFields(field)) {
			objects.add(pf.getFullObjectName());
		}
		return objects;
	}

	private static Set<String> objectsOf(PropertySegExpress pse, String fullObjectName) {
		Set<String> objects = new LinkedHashSet<>();
		if (pse != null) {
			for (PropertyField pf : pse.getPropertyFields()) {
				objects.add(pf.getFullObjectName());
			}
		}
		// When the expression has no property, the term's own owner path is used; if that is also
		// missing, the set stays empty and commonObject gives the root.
		if (objects.isEmpty() && fullObjectName != null) {
			objects.add(fullObjectName);
		}
		return objects;
	}

	/**
	 * The deepest object path all given paths are in (the root for none).
	 */
	private String commonObject(Set<String> objects) {
		String common = null;
		for (String object : objects) {
			// A null or empty path counts as the root.
			if (object == null || object.length() == 0) {
				object = rootName;
			}
			object = object.toLowerCase(Locale.ENGLISH);
			if (common == null) {
				common = object;
			} else {
				// Trace: bill.entry.material, then bill.entry, keeps bill.entry; adding
				// bill.customer shrinks it to bill. Testing with the '.' keeps bill.entry from
				// matching bill.entry2.
				while (!(object.equals(common) || object.startsWith(common + '.'))) {
					int dot = common.lastIndexOf('.');
					if (dot == -1) {
						// With no shared prefix left, the root is the answer.
						return rootName;
					}
					common = common.substring(0, dot);
				}
			}
		}
		return common == null ? rootName : common;
	}

	/**
	 * The group (the object path of its single query) of an object path: a reference to an entity
	 * of another route than its parent's group starts a group; everything else stays in its
	 * parent's group.
	 */
	private String groupOf(String objPath) {
		// The root and single-segment paths always belong to the root group.
		if (objPath == null || objPath.equals(rootName) || objPath.indexOf('.') == -1) {
			return rootName;
		}
		String group = groupMap.get(objPath);
		if (group != null) {
			return group;
		}
		// The parent is grouped first, recursively, and results are memoised, so each path is
		// decided only once.
		String parentGroup = groupOf(ORMUtil.getParentObjectName(objPath));
		group = parentGroup;
		EntityItem ei = allCtx.getEntityItem(objPath);
		// Entry rows joined from a collection never split off. Only a non-collection join whose
		// entity route key differs, ignoring case, from that of the parent's group starts a group;
		// an unknown route key on either side keeps the object in its parent's group.
		if (ei != null && ei.joinProperty != null && !isRowsJoin(ei.joinProperty)) {
			String routeKey = ORMUtil.getRouteKey(mp.ormHint, ei.entityType);
			// Compared with the group's entity, not the direct parent's: e.g. bill.customer.group
			// on customer's route stays in group bill.customer even if bill's route differs.
			String parentRouteKey = ORMUtil.getRouteKey(mp.ormHint, allCtx.getEntityItem(parentGroup).entityType);
			if (routeKey != null && parentRouteKey != null && !routeKey.equalsIgnoreCase(parentRouteKey)) {
				group = objPath;
			}
		}
		groupMap.put(objPath, group);
		return group;
	}

	private static boolean isRowsJoin(EntityItemJoinProperty jp) {
		return !jp.isIJoinProperty() && jp.getParentJoinPropertyType() instanceof ICollectionProperty;
	}

	/**
	 * Counts dots: bill is 0 and bill.entry.ref is 2.
	 */
	private static int depth(String path) {
		int n = 0;
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '.') {
				n++;
			}
		}
		return n;
	}

	/**
	 * The entity type of an object path: a collection gives its item type, a reference its base
	 * data type, anything else the entity named by the last segment. Each level is kept in
	 * entityTypeMap, where the multi-type base data function may already have put the object's type.
	 */
	private EntityTypeItem getEntityType(String objName) {
		// An unknown path resolves its parent first, recursively up to the root entry put in
		// build, and every level reached is cached.
		objName = objName.toLowerCase(Locale.ENGLISH);
		EntityTypeItem typeItem = entityTypeMap.get(objName);
		if (typeItem == null) {
			String parentObjName;
			String subObj;
			int pos = objName.lastIndexOf('.');
			if (pos != -1) {
				parentObjName = objName.substring(0, pos);
				subObj = objName.substring(pos + 1);
			} else {
				// A single-segment path is taken as a property of the root.
				parentObjName = rootName;
				subObj = objName;
			}
			IDataEntityType parentType = getEntityType(parentObjName).type;
			IDataEntityProperty property = getProperty(parentType, subObj);
			// An entry gives its row type and a reference its base data type; any other property,
			// or none found, is looked up as an entity by the segment name.
			if (property instanceof ICollectionProperty) {
				typeItem = new EntityTypeItem(((ICollectionProperty) property).getItemType(), subObj);
			} else if (property instanceof IComplexProperty) {
				typeItem = new EntityTypeItem(
						ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) property, mp.entityTypeCache), subObj);
			} else {
				try {
					typeItem = new EntityTypeItem(ORMConfiguration.innerGetDataEntityType(subObj, mp.entityTypeCache), subObj);
				} catch (EntityNotExistsException e) {
					// A missing entity is rethrown with a localized message naming the parent
					// entity and the segment.
					throw new RuntimeException(BosRes.get("bos-ormengine", "MultiQueryBuilder_0",
							"Entity %1$s's property %2$s does not exist;Or the property's db field is not configured.",
							parentType.getName(), subObj), e);
				}
			}
			entityTypeMap.put(objName, typeItem);
		}
		return typeItem;
	}

	private static IDataEntityProperty getProperty(IDataEntityType type, String name) {
		// The exact name is tried first, then a case-insensitive scan; the result is null when
		// neither finds the property.
		IDataEntityProperty property = type.getProperties().get(name);
		if (property == null) {
			DataEntityPropertyCollection properties = type.getProperties();
			for (int i = 0, n = properties.size(); i < n; i++) {
				IDataEntityProperty p = properties.get(i);
				if (p.getName().equalsIgnoreCase(name)) {
					return p;
				}
			}
		}
		return property;
	}

	/**
	 * The entity type reached by an object path (built with the last segment of the path, which is
	 * not kept).
	 */
	static class EntityTypeItem {
		final IDataEntityType type;

		EntityTypeItem(IDataEntityType type, String subObj) {
			this.type = type;
		}
	}
}
