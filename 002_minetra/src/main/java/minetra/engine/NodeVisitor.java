package minetra.engine;

/**
 * Callback used to apply an action to each Node3 in a traversal.
 */
public abstract class NodeVisitor {
	public abstract void visit(Node3 node3);
}
