package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

/**
 * Iterator that represents a following axis.
 * <P>
 * This corresponds to the <TT>following:</TT>
 * axis, as specified in the XPath specification.
 */

public class FollowingAxisIterator extends XPathNodeIterator {

    /**
     * Constructs a new <CODE>FollowingAxisIterator</CODE>.
     */

    public FollowingAxisIterator() throws XPathException {
        super();
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    /**
     * Finds the first node after the context node that is not its descendant, or null when the
     * context is the root.
     */
    private PathNode findFirstFollowing() throws XPathException {
        PathNode cNode = contextNode;

        if (cNode.equals(contextRoot)) {
            return null;
        } else {
            // Node types 301, 302 and 202 are first moved to an anchor node: an end node, a start's
            // end or a parent. The walk to the next sibling starts from that anchor. An attribute
            // is followed by its owner's first child.
            if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
                cNode = contextNode.getLocationEnd();
            } else if (cNode.getNodeType() == MinetraLocationIf.RANGE) {
                cNode = contextNode.getLocationStart().getLocationEnd();
            } else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                return nextNode(((AttributeNode) cNode).getOwnerElement());
            } else if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
                cNode = (PathNode) cNode.getParentNode();
            }
        }

        // Climbs the ancestors until one has a next sibling, never going above contextRoot.
        while (!cNode.equals(contextRoot)) {
            if (cNode.getNextSibling() != null) {
                return (PathNode) cNode.getNextSibling();
            } else {
                cNode = cNode.getAxisParent(contextRoot);
            }
        }

        return null;
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;
        cachedNode = findFirstFollowing();
        if (cachedNode != null) {
            currentIndex++;
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        cachedNode = nextNode(cachedNode);
        if (cachedNode != null) {
            currentIndex++;
        }
        return cachedNode;
    }

    /**
     * The count is cached; -1 means it has not been computed yet. The count is taken by a separate
     * walk that leaves the iteration state unchanged.
     */
    @Override
    public int getSize() throws XPathException {
        if (size != -1) {
            return size;
        }

        size = 0;

        for (PathNode cNode = findFirstFollowing(); cNode != null; cNode = nextNode(cNode)) {
            size++;
        }

        return size;
    }

    /**
     * Walks document order: the first child if there is one, otherwise the next sibling of the
     * node or of its nearest ancestor, staying within contextRoot.
     */
    private PathNode nextNode(PathNode aNode) throws XPathException {
        if (aNode.hasChildNodes()) {
            return (PathNode) aNode.getFirstChild();
        }

        while (!aNode.equals(contextRoot)) {
            if (aNode.getNextSibling() != null) {
                return (PathNode) aNode.getNextSibling();
            } else {
                aNode = aNode.getAxisParent(contextRoot);
            }
        }

        return null;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new FollowingAxisIterator();
    }
}
