/*
 * Rewrites the single queries of a query tree before it runs. rebuildRecursion walks the tree
 * top-down and folds each node's exists sub-query filters into its own where filter. tryMergeQuery
 * first has PrepareJoinDB store every query's database configurations, then joinInSameDatabase
 * merges children into parents from the leaves up; inSameDatabase relies on that stored data. The
 * remaining methods build the names and IN filters used when keys found by one query restrict
 * another.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.datasource.DBConfig;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.optimize.PrepareJoinDB;
import kd.bos.orm.query.optimize.QueryTreeNode;

/**
 * Operations on the single queries of a query tree: folding EXISTS sub-queries, merging queries
 * that run on the same database, and building the filters that push keys between a parent and a
 * child query.
 */
public class QueryUtils {

	private QueryUtils() {
	}

	/**
	 * A query whose SQL includes its EXISTS sub-queries.
	 */
	public static SingleQuery rebuildQuery(String algoKey, SingleQuery query) {
		List<QueryTreeNode> subQueryNodes = query.getSubQueryNodes();
		if (subQueryNodes == null || subQueryNodes.isEmpty()) {
			// an exists condition is rendered into the query's own SQL
			return query;
		}
		// the exists conditions of the sub-queries go into the query's own where filter
		QFilter filter = query.getAllWhereFilterMap().get(query.getFullObjName());
		// Works on a copy, so the filter kept in the where map is not the object that gets
		// combined below.
		filter = filter == null ? null : filter.copy();
		for (QueryTreeNode node : subQueryNodes) {
			QFilter exists = node.getQuery().getExistsQFilter();
			if (exists != null) {
				// Each exists filter is copied too; with no own where filter the first exists
				// filter starts the chain, so where A with sub-queries X and Y gives A and X and
				// Y.
				filter = filter == null ? exists.copy() : filter.and(exists.copy());
			}
		}
		// The sub-query nodes are dropped only after every exists filter has been read from them.
		query.clearSubQueryNodes();
		// With no filter at all the query is only rebuilt; otherwise the combined filter becomes
		// its where filter.
		return filter == null ? query.optRebuild() : query.optResetFilter(filter);
	}

	/**
	 * {@link #rebuildQuery} on every node of the tree.
	 */
	public static void rebuildRecursion(String algoKey, QueryTreeNode root) {
		// Parent first: the node's query is replaced before its children are visited, and each
		// child is rebuilt on its own.
		root.setQuery(rebuildQuery(algoKey, root.getQuery()));
		for (QueryTreeNode child : root.getChildren()) {
			rebuildRecursion(algoKey, child);
		}
	}

	/**
	 * True when the filter or one of its nests is an exists / not exists condition (false for null).
	 */
	public static boolean containsExists(QFilter filter) {
		if (filter == null) {
			return false;
		}
		if (isExists(filter)) {
			return true;
		}
		for (QFilter.QFilterNest nest : filter.getNests(true)) {
			// A null nest, or a nest without a filter, is skipped.
			if (nest != null && nest.getFilter() != null && isExists(nest.getFilter())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExists(QFilter filter) {
		// The operator is trimmed and compared ignoring case, so " EXISTS " and "Not Exists" both
		// count; a null operator counts as none.
		String cp = filter.getCP() == null ? "" : filter.getCP().trim();
		return "exists".equalsIgnoreCase(cp) || "not exists".equalsIgnoreCase(cp);
	}

	/**
	 * Merges child queries into their parent where both run on the same database.
	 */
	public static void tryMergeQuery(QueryTreeNode root, QContext allCtx, boolean reduceUnnecessaryJoin) {
		// The configurations must be stored first, because inSameDatabase treats a query without
		// them as being on another database.
		PrepareJoinDB.prepare(root);
		joinInSameDatabase(root);
	}

	/**
	 * Merges, from the leaves up, every child query into its parent query (SingleQuery.optMerge)
	 * when both read one database; the children of a merged child hang on its parent then. A
	 * child that is an exists sub-query or was already queried stays.
	 */
	public static void joinInSameDatabase(QueryTreeNode root) {
		// Children first: a child's subtree is merged before the child itself is tried, so a chain
		// a, b, c on one database collapses into a. A copy is iterated because merging detaches
		// nodes.
		for (QueryTreeNode child : new ArrayList<>(root.getChildren())) {
			joinInSameDatabase(child);
		}
		// A copy again, since merged children leave the live list and grandchildren are appended
		// to it; grandchildren appended here are not tried against this node in this loop.
		for (QueryTreeNode child : new ArrayList<>(root.getChildren())) {
			// Read inside the loop because each merge replaces the root's query, and the next
			// child must merge into the already merged one.
			SingleQuery parentQuery = root.getQuery();
			SingleQuery childQuery = child.getQuery();
			// A peeked data set on the parent side also blocks merging, so once the root has been
			// read nothing more joins it.
			if (childQuery.isExistsSubquery() || child.getPeekingDataSet() != null || root.getPeekingDataSet() != null
					|| !inSameDatabase(parentQuery, childQuery)) {
				continue;
			}
			root.setQuery(parentQuery.optMerge(childQuery));
			child.removeFromParentIncludeField();
			// Each grandchild is detached before addChild, which does not remove a node from its
			// old parent.
			for (QueryTreeNode grandChild : new ArrayList<>(child.getChildren())) {
				grandChild.removeFromParentIncludeField();
				root.addChild(grandChild);
			}
		}
	}

	private static boolean inSameDatabase(SingleQuery q1, SingleQuery q2) {
		Set<DBConfig> s1 = q1.getDBConfigSet();
		Set<DBConfig> s2 = q2.getDBConfigSet();
		// Without stored configurations the two queries are taken to be on different databases.
		if (s1 == null || s2 == null) {
			return false;
		}
		for (DBConfig c1 : s1) {
			for (DBConfig c2 : s2) {
				// One equal or sharable pair is enough: {A, B} and {B, C} count as the same
				// database through B.
				if (c1.equals(c2) || c1.canSharing(c2)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The filter that restricts the parent query to the keys found by the child query.
	 */
	public static QFilter generateRoleUpCP(SingleQuery parent, SingleQuery child, String upFullName, Set<Object> pkValues) {
		// Example: upFullName "bill.material" with keys {1, 2} gives the condition bill.material
		// in (1, 2).
		return new QFilter(upFullName, "in", pkValues);
	}

	/**
	 * The origin filter restricted by the added one (AND); the added one alone when there is no
	 * origin filter.
	 */
	public static QFilter generateRoleUpQFilter(QFilter origin, QFilter add) {
		if (origin == null) {
			return add;
		}
		return origin.and(add);
	}

	/**
	 * The root-relative property of the child query to filter with the parent's key values.
	 */
	public static String getDownFullName(QFilter childWhere, String childFullObjName, String pkName, boolean isMulTypeBasedata) {
		// the child's primary key, relative to the root: "bill.material" gives "material.id"
		return ORMUtil.getFullObjNameWithoutRoot(childFullObjName) + '.' + pkName;
	}

	/**
	 * The root-qualified property of the parent query that links to the child query.
	 */
	public static String getUpFullName(SingleQuery child, SingleQuery parent) {
		// the reference (or collection) property of the child's parent object: "bill.material"
		EntityItem ei = child.getAllCtx().getEntityItem(child.getFullObjName());
		// The child must be a joined object: its join property names the parent object and the
		// parent's property that leads to the child.
		EntityItemJoinProperty jp = ei.joinProperty;
		return jp.getParentEntityItem().getFullObjectName() + '.' + jp.getParentOriginProperty().getName();
	}
}
