package kd.bos.orm.query.multi;

import java.util.Set;

import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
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
		throw new UnsupportedOperationException("pending: QueryUtils.rebuildQuery");
	}

	/**
	 * {@link #rebuildQuery} on every node of the tree.
	 */
	public static void rebuildRecursion(String algoKey, QueryTreeNode root) {
		throw new UnsupportedOperationException("pending: QueryUtils.rebuildRecursion");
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
			if (nest != null && nest.getFilter() != null && isExists(nest.getFilter())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExists(QFilter filter) {
		String cp = filter.getCP() == null ? "" : filter.getCP().trim();
		return "exists".equalsIgnoreCase(cp) || "not exists".equalsIgnoreCase(cp);
	}

	/**
	 * Merges child queries into their parent where both run on the same database.
	 */
	public static void tryMergeQuery(QueryTreeNode root, QContext allCtx, boolean reduceUnnecessaryJoin) {
		throw new UnsupportedOperationException("pending: QueryUtils.tryMergeQuery");
	}

	public static void joinInSameDatabase(QueryTreeNode root) {
		throw new UnsupportedOperationException("pending: QueryUtils.joinInSameDatabase");
	}

	/**
	 * The filter that restricts the parent query to the keys found by the child query.
	 */
	public static QFilter generateRoleUpCP(SingleQuery parent, SingleQuery child, String upFullName, Set<Object> pkValues) {
		throw new UnsupportedOperationException("pending: QueryUtils.generateRoleUpCP");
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
		throw new UnsupportedOperationException("pending: QueryUtils.getDownFullName");
	}

	/**
	 * The root-qualified property of the parent query that links to the child query.
	 */
	public static String getUpFullName(SingleQuery child, SingleQuery parent) {
		throw new UnsupportedOperationException("pending: QueryUtils.getUpFullName");
	}
}
