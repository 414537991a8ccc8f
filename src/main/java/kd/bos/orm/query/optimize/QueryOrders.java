/*
 * Builds a fixed list of tree nodes, either from a comma-separated hint or from the whole tree in
 * pre-order. The list is kept as built and handed out live, and effect tells whether it holds
 * anything.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The order in which the nodes of a query tree are peeked.
 */
public class QueryOrders {

	private final List<QueryTreeNode> nodes;

	private QueryOrders(List<QueryTreeNode> nodes) {
		this.nodes = nodes;
	}

	/**
	 * The nodes named in the hint (object paths separated by commas, with or without the root).
	 */
	public static QueryOrders customerOrders(String hintOrders, QueryTreeNode root) {
		List<QueryTreeNode> nodes = new ArrayList<>();
		// A null or blank hint gives an empty order, for which effect() is false.
		if (hintOrders == null || hintOrders.trim().length() == 0) {
			return new QueryOrders(nodes);
		}
		List<QueryTreeNode> all = new ArrayList<>();
		collect(root, all);
		// Names are compared in lower case, so the case written in the hint does not matter.
		String rootName = root.getQuery().getFullObjName().toLowerCase(Locale.ENGLISH);
		for (String name : hintOrders.split(",")) {
			String path = name.trim().toLowerCase(Locale.ENGLISH);
			if (path.length() == 0) {
				continue;
			}
			// A name not starting with the root is prefixed: with root "bill", "entry" becomes
			// "bill.entry", while "bill" and "bill.entry" stay as they are.
			if (!path.equals(rootName) && !path.startsWith(rootName + '.')) {
				path = rootName + '.' + path;
			}
			for (QueryTreeNode node : all) {
				// Nodes are added in hint order, each only once; a name that matches no node is
				// ignored, and all nodes sharing one object name are added.
				if (node.getQuery().getFullObjName().toLowerCase(Locale.ENGLISH).equals(path) && !nodes.contains(node)) {
					nodes.add(node);
				}
			}
		}
		return new QueryOrders(nodes);
	}

	/**
	 * All nodes in tree order.
	 */
	public static QueryOrders defaultOrders(QueryTreeNode root) {
		List<QueryTreeNode> nodes = new ArrayList<>();
		collect(root, nodes);
		return new QueryOrders(nodes);
	}

	/**
	 * The node and the nodes below it, parents first.
	 */
	private static void collect(QueryTreeNode node, List<QueryTreeNode> nodes) {
		// Pre-order: a parent always comes before its children.
		nodes.add(node);
		for (QueryTreeNode child : node.getChildren()) {
			collect(child, nodes);
		}
	}

	/**
	 * True when at least one node is ordered.
	 */
	public boolean effect() {
		return !nodes.isEmpty();
	}

	public List<QueryTreeNode> getOrderQueryTreeNode() {
		return nodes;
	}
}
