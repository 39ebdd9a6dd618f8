/*
 * Evaluates a wrapped path iterator from the document root rather than from the current context
 * node. Before the first node and before counting, the inner iterator is reset with contextRoot as
 * both context node and root, position 1, and a one-item context set holding that root.
 */
package minetra.engine;

public class AbsolutePath extends XPathNodeIterator {
	public AbsolutePath( XPathNodeIterator inner ) throws XPathException {
		this.inner = inner;
		ordered = inner.isOrdered();
	}
	@Override
	public PathNode getFirstNode() throws XPathException {
		// Leaves currentIndex and cachedNode untouched, unlike getFirstBooleanNode.
		inner.reset( contextBinding, contextRoot, 1, new SingleItemSequence( contextRoot ), contextRoot );
		return inner.getFirstNode();
	}
	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		currentIndex = 0;
		inner.reset( contextBinding, contextRoot, 1, new SingleItemSequence( contextRoot ), contextRoot );
		cachedNode = inner.getFirstBooleanNode();
		if ( cachedNode != null )
			currentIndex++;
		return cachedNode;
	}

	@Override
	public PathNode getNextNode() throws XPathException {
		cachedNode = inner.getNextNode();
		if ( cachedNode != null )
			currentIndex++;
		return cachedNode;
	}
	@Override
	public int getSize() throws XPathException {
		if ( size != -1 ) {
			return size;
		}
		// Counts on a copy so the live inner iterator keeps its position; -1 in size means not yet
		// counted.
		XPathNodeIterator locationPathCopy = inner.copyNodeSet();
		locationPathCopy.reset( contextBinding, contextRoot, 1, new SingleItemSequence( contextRoot ), contextRoot );
		size = locationPathCopy.getSize();
		return size;
	}
	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		return new AbsolutePath(inner.copyNodeSet());
	}
	private XPathNodeIterator inner;
}
