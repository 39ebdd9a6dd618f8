/*
 * Iterates the parent axis, which holds at most one node, so getNextNode always ends the
 * iteration. For a point the parent is its location end, and for a range it is the location end of
 * its start. Any other node uses the axis parent bounded by contextRoot. getSize makes the same
 * choice and caches 0 or 1 in size.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;

/**
 <table><tr><td bgcolor="yellow">
 NotThreadSafe
 </td></tr></table>
 */

public
class ParentAxisIterator extends XPathNodeIterator {

    public
    ParentAxisIterator() throws XPathException {
    }

    @Override
    public
    PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public
    PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cachedNode = contextNode.getLocationEnd();
        } else
        if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cachedNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cachedNode = contextNode.getAxisParent(contextRoot);
        }
        // Without a parent, currentIndex stays 0 and null is returned.
        if (cachedNode == null) {
            return cachedNode;
        }
        currentIndex++;
        return cachedNode;
    }

    @Override
    public
    PathNode getNextNode() throws XPathException {
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public
    int getSize() throws XPathException {
        // -1 marks a size not yet computed.
        if (size != -1) return size;
        size = 0;
        PathNode cNode;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else
        if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cNode = contextNode.getAxisParent(contextRoot);
        }
        if (cNode == null) {
            return size;
        }
        size = 1;
        return size;
    }

    @Override
    public
    XPathNodeIterator copyNodeSet () throws XPathException {
        // The copy holds no context state.
        return new ParentAxisIterator();
    }
}
