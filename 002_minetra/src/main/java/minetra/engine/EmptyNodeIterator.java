/*
 * A node test iterator that never yields a node: first and next return null, the size is always 0,
 * and copying gives another empty iterator over the same literal.
 */
package minetra.engine;

public class EmptyNodeIterator extends NamedTest {
	public EmptyNodeIterator(String aString) throws XPathException {
		super(aString);
	}

    /**
     * getFirstNode
     *
     * @return    a PathNode
     * @throws XPathException         is thrown when an exception occurs
     */
    @Override
    public PathNode getFirstNode() throws XPathException {
		return getFirstBooleanNode();
	}

    @Override
    public PathNode getFirstBooleanNode() throws XPathException  {
		// Resetting currentIndex and cachedNode leaves the inherited iterator state as it is at
		// the start.
		currentIndex = 0;
		cachedNode = null;
		return cachedNode;
	}
	@Override
	public PathNode getNextNode() throws XPathException  {
		cachedNode =  null;
		return cachedNode;
	}
    @Override
    public int getSize() throws XPathException  {
		size = 0;
		return size;
	}
	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException  {
		return new EmptyNodeIterator(literal);
	}
}
