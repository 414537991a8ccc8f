package kd.bos.orm.query.optimize;

import java.util.List;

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
		throw new UnsupportedOperationException("pending: QueryOrders.customerOrders");
	}

	/**
	 * All nodes in tree order.
	 */
	public static QueryOrders defaultOrders(QueryTreeNode root) {
		throw new UnsupportedOperationException("pending: QueryOrders.defaultOrders");
	}

	/**
	 * True when at least one node is ordered.
	 */
	public boolean effect() {
		return nodes != null && !nodes.isEmpty();
	}

	public List<QueryTreeNode> getOrderQueryTreeNode() {
		return nodes;
	}
}
