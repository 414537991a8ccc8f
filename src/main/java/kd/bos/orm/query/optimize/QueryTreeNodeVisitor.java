/*
 * QueryTreeNode.accept calls visit once on the node; any walk further down is up to the
 * implementation.
 */
package kd.bos.orm.query.optimize;

/**
 * Visits a node of a query tree; the visitor decides whether to go on to the children.
 */
public interface QueryTreeNodeVisitor {

	void visit(QueryTreeNode node);
}
