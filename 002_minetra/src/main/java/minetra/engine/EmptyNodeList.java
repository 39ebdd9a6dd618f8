/*
 * Node iterator that yields nothing: every accessor returns null and the size is zero, whatever
 * literal the constructor receives.
 */
package minetra.engine;

/**
 * Node list that is always empty.
 */
public class EmptyNodeList extends NamedTest {

    public EmptyNodeList(String literal) throws XPathException {
        super(literal);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        // Resetting the position and clearing the cached node lets iteration restart on the empty
        // set.
        currentIndex = 0;
        return (cachedNode = null);
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        return (cachedNode = null);
    }

    @Override
    public int getSize() throws XPathException {
        return (size = 0);
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy shares no state, so a fresh instance with the same literal serves.
        return new EmptyNodeList(literal);
    }
}
