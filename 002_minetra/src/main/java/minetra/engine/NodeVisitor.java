package minetra.engine;

/**
 * Callback used to apply an action to each LibraryChildNode in a traversal.
 */
public abstract class NodeVisitor {
	public abstract void visit(LibraryChildNode node3);
}
