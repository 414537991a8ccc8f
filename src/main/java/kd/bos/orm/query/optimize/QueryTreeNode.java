/*
 * Holds one node of the query tree and the flags the optimizer sets on it while deciding how keys
 * are pushed between queries. create builds the tree from a query array by object-path prefixes.
 * addChild and removeFromParentIncludeField keep the parent link and the parent's children list in
 * step, and the merge code relies on the tree being changed only through them. getChildren hands
 * out the live list, so code that changes the tree while walking it iterates a copy.
 */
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

	/**
	 * Set once the query has been read ahead; QueryUtils no longer merges a node that has one.
	 */
	private PeekingDataSet peekingDataSet;

	/**
	 * The role flags are only stored here; the optimizer sets and reads them.
	 */
	private boolean pkRoleOn;

	private boolean costRoleOn;

	private boolean pushUp;

	private boolean withOriginFilter;

	private QueryTreeNode(SingleQuery query) {
		this.query = query;
	}

	/**
	 * The tree of the queries: queries[0] is the root, every other query hangs under the query of
	 * its nearest ancestor object.
	 */
	public static QueryTreeNode create(SingleQuery[] queries) {
		QueryTreeNode root = null;
		List<QueryTreeNode> nodes = new ArrayList<>(queries.length);
		for (SingleQuery query : queries) {
			QueryTreeNode node = new QueryTreeNode(query);
			// Recorded once at build time; later rewrites of the query, such as rebuildQuery
			// setting a new filter, leave it unchanged.
			node.withOriginFilter = query.withWhereFilter();
			// The first query becomes the root whatever its path, so the array must start with the
			// root object.
			if (root == null) {
				root = node;
			} else {
				// the query of the longest object path this query's path is below; the root when
				// none is
				String path = query.getFullObjName();
				// Only earlier nodes are candidates, so a query must come after its ancestors'
				// queries or it falls back to the root. With bill, bill.entry and bill.entry.sub,
				// the candidates for bill.entry.sub are bill (length 4) and bill.entry (length
				// 10), and the longer one is chosen.
				QueryTreeNode parent = root;
				int parentLength = -1;
				for (QueryTreeNode candidate : nodes) {
					String candidatePath = candidate.query.getFullObjName();
					// The dot after the candidate path keeps "bill.entryx" from hanging under
					// "bill.entry".
					if (path.startsWith(candidatePath + '.') && candidatePath.length() > parentLength) {
						parent = candidate;
						parentLength = candidatePath.length();
					}
				}
				parent.addChild(node);
			}
			nodes.add(node);
		}
		return root;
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
		// Delegates to the query; the result is not stored in peekingDataSet.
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

	/**
	 * Told by the optimizer that keys were pushed into this node; nothing reads it back.
	 */
	public void setBeenPushed() {
	}

	/**
	 * As {@link #setBeenPushed()}; nothing reads it back.
	 */
	public void setBeenPushed(boolean beenPushed) {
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
	 * True when this node, as the root, may lead the cost-based peeking: it has no top.
	 */
	public boolean canRoleOnCostIfRoot() {
		// a root with a top or a paging limit must be read in its own order, not pushed by keys
		return query.getTop() < 0;
	}

	/**
	 * Detaches this node from its parent's children.
	 */
	public void removeFromParentIncludeField() {
		// Does nothing for a node without a parent, so a second call changes nothing. equals is
		// not overridden, so remove takes out this very node.
		if (parent != null) {
			parent.children.remove(this);
			parent = null;
		}
	}

	/**
	 * Hangs a node (without parent) under this node.
	 */
	public void addChild(QueryTreeNode child) {
		// The child must have no parent: its old parent's list is not touched here, so callers
		// detach it first, as joinInSameDatabase does.
		child.parent = this;
		children.add(child);
	}

	@Override
	public String toString() {
		return String.valueOf(query);
	}
}
