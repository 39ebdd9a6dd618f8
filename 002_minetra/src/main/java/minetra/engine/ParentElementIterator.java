/*
 * Node iterator that yields at most one node, an element. For a point location the candidate is
 * the location's end, for a range it is the end of the range's start, and for any other node it is
 * its parent on the axis. getFirstBooleanNode finds and returns that node, getNextNode always ends
 * the iteration, and getSize repeats the same lookup on its own and caches the count in size. It
 * relies on contextNode, contextRoot, currentIndex, cachedNode and size held by the superclass.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import org.w3c.dom.Node;

public class ParentElementIterator extends XPathNodeIterator {

    public ParentElementIterator() throws XPathException {
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;

        // The candidate node depends on the location kind of the context node.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT)
            cachedNode = contextNode.getLocationEnd();
        else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
            cachedNode = contextNode.getLocationStart().getLocationEnd();
        else
            cachedNode = contextNode.getAxisParent(contextRoot);
        // With no candidate the iteration is empty.
        if (cachedNode == null) return cachedNode;

        // only an element counts as the single result
        if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
            // currentIndex counts the one node returned.
            currentIndex++;
            return cachedNode;
        }
        // A candidate of any other node type yields nothing.
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // A size of -1 means not yet computed; afterwards the cached 0 or 1 is returned.
        if (size != -1) return size;
        size = 0;

        PathNode cNode;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT)
            cNode = contextNode.getLocationEnd();
        else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
            cNode = contextNode.getLocationStart().getLocationEnd();
        else
            cNode = contextNode.getAxisParent(contextRoot);
        if (cNode == null) return size;

        if (cNode.getNodeType() == Node.ELEMENT_NODE)
            size = 1;
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new ParentElementIterator();
    }
}
