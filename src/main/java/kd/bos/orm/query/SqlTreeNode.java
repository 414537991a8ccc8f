/*
 * Arranges the SQL requests of a set of single queries as a tree and renders it as indented text.
 * create reads the queries in array order, so a query can only hang under one that comes before
 * it, and the first query is always the root. Each node keeps its request and a mutable child
 * list, and toString walks the tree depth-first.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.multi.SingleQuery;

/**
 * The SQL of a query as a tree: the root query's request and, under it, the requests of the
 * queries joined to it in memory.
 */
public class SqlTreeNode {

	private final SqlRequest request;

	private final List<SqlTreeNode> children = new ArrayList<>();

	private SqlTreeNode(SqlRequest request) {
		this.request = request;
	}

	/**
	 * The tree of the queries' SQL: queries[0] is the root.
	 */
	public static SqlTreeNode create(SingleQuery[] queries) {
		// An empty array leaves this null, and null is what gets returned.
		SqlTreeNode root = null;
		List<SqlTreeNode> nodes = new ArrayList<>(queries.length);
		List<String> paths = new ArrayList<>(queries.length);
		for (SingleQuery query : queries) {
			SqlTreeNode node = new SqlTreeNode(query.getQuerySql());
			String path = query.getFullObjName();
			if (root == null) {
				root = node;
			} else {
				// under the query of the longest object path this query's path is below
				SqlTreeNode parent = root;
				// Starting at -1 lets any matching candidate win. With the paths "a", "a.b" and
				// "a.b.c", the path "a.b.c" matches both "a." and "a.b."; the longer one wins, so
				// it goes under "a.b".
				int parentLength = -1;
				for (int i = 0; i < nodes.size(); i++) {
					String candidate = paths.get(i);
					// The added '.' keeps "ab" from counting as under "a". A path equal to an
					// earlier one does not match, so a repeated path falls back to the root.
					if (path.startsWith(candidate + '.') && candidate.length() > parentLength) {
						parent = nodes.get(i);
						parentLength = candidate.length();
					}
				}
				parent.children.add(node);
			}
			nodes.add(node);
			paths.add(path);
		}
		return root;
	}

	public SqlRequest getRequest() {
		return request;
	}

	public List<SqlTreeNode> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, 0);
		return sb.toString();
	}

	private void append(StringBuilder sb, int level) {
		// Two spaces per level, so level 3 gives six spaces; the next line also indents every line
		// break inside the request's text.
		String indent = level == 0 ? "" : new String(new char[level * 2]).replace('\0', ' ');
		sb.append(indent).append(String.valueOf(request).replace("\n", "\n" + indent)).append("\r\n");
		for (SqlTreeNode child : children) {
			child.append(sb, level + 1);
		}
	}
}
