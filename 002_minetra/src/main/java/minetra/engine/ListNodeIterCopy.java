package minetra.engine;

import java.util.List;

/**
 * Node set over a list of nodes that is already in document order.
 */
public class ListNodeIterCopy extends XPathNodeIterator {

    private final List nodes;

    public ListNodeIterCopy(List nodes) {
        this.nodes = nodes;
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        // Rewinds to the start, so calling this again repeats the nodes from the beginning.
        currentIndex = 0;
        return getNextNode();
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // Once past the end, currentIndex stays at the list size, so each further call returns
        // null again.
        cachedNode = currentIndex < nodes.size() ? (PathNode) nodes.get(currentIndex++) : null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        return nodes.size();
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy shares the same list but keeps its own position.
        return new ListNodeIterCopy(nodes);
    }
}
