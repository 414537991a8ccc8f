/*
 * Gives a post-order walk: everything below a node is handled before deepFirstVisit runs on the
 * node itself. visit is final, so subclasses supply only that step.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;

/**
 * Visits every node of the subtree, children before their parent.
 */
public abstract class QueryTreeNodeDeepVisitor implements QueryTreeNodeVisitor {

	@Override
	public final void visit(QueryTreeNode node) {
		// a copy, so a node may detach itself from its parent while being visited
		for (QueryTreeNode child : new ArrayList<>(node.getChildren())) {
			visit(child);
		}
		deepFirstVisit(node);
	}

	protected abstract void deepFirstVisit(QueryTreeNode node);
}
