package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.PeekingDataSet;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * A node of the query tree: one single query, its parent (the query it links to) and its children.
 */
public class QueryTreeNode {

	private SingleQuery query;

	private QueryTreeNode parent;

	private final List<QueryTreeNode> children = new ArrayList<>();

	private PeekingDataSet peekingDataSet;

	private boolean pkRoleOn;

	private boolean costRoleOn;

	private boolean pushUp;

	private boolean beenPushed;

	private boolean withOriginFilter;

	private QueryTreeNode(SingleQuery query) {
		this.query = query;
	}

	/**
	 * The tree of the queries: queries[0] is the root, every other query hangs under the query of
	 * its nearest ancestor object.
	 */
	public static QueryTreeNode create(SingleQuery[] queries) {
		throw new UnsupportedOperationException("pending: QueryTreeNode.create");
	}

	public void accept(QueryTreeNodeVisitor visitor) {
		visitor.visit(this);
	}

	public SingleQuery getQuery() {
		return query;
	}

	public void setQuery(SingleQuery query) {
		this.query = query;
	}

	/**
	 * The children (live list).
	 */
	public List<QueryTreeNode> getChildren() {
		return children;
	}

	public QueryTreeNode getParent() {
		return parent;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public PeekingDataSet getPeekingDataSet() {
		return peekingDataSet;
	}

	public void setPeekingDataSet(PeekingDataSet peekingDataSet) {
		this.peekingDataSet = peekingDataSet;
	}

	public PeekingDataSet queryPeeking(String algoKey, int peekSize) {
		return query.queryPeeking(algoKey, peekSize);
	}

	public boolean isPkRoleOn() {
		return pkRoleOn;
	}

	public void setPkRoleOn(boolean pkRoleOn) {
		this.pkRoleOn = pkRoleOn;
	}

	public boolean isCostRoleOn() {
		return costRoleOn;
	}

	public void setCostRoleOn(boolean costRoleOn) {
		this.costRoleOn = costRoleOn;
	}

	public boolean isPushUp() {
		return pushUp;
	}

	/**
	 * Marks this node as having pushed its keys up to its parent.
	 */
	public void setPushUp() {
		this.pushUp = true;
	}

	public boolean isBeenPushed() {
		return beenPushed;
	}

	public void setBeenPushed() {
		this.beenPushed = true;
	}

	public void setBeenPushed(boolean beenPushed) {
		this.beenPushed = beenPushed;
	}

	/**
	 * True when the query had a user WHERE of its own when the tree was built.
	 */
	public boolean isWithOriginFilter() {
		return withOriginFilter;
	}

	public boolean isWithInnerJoin() {
		return query.isInnerJoin();
	}

	/**
	 * True when this node, as the root, may lead the cost-based peeking.
	 */
	public boolean canRoleOnCostIfRoot() {
		throw new UnsupportedOperationException("pending: QueryTreeNode.canRoleOnCostIfRoot");
	}

	/**
	 * Detaches this node from its parent's children.
	 */
	public void removeFromParentIncludeField() {
		if (parent != null) {
			parent.children.remove(this);
			parent = null;
		}
	}

	void addChild(QueryTreeNode child) {
		child.parent = this;
		children.add(child);
	}

	@Override
	public String toString() {
		return String.valueOf(query);
	}
}
