/*
 * Iterates the element siblings that precede the context node, visiting them in document order
 * from the parent's first child up to the context node. currentIndex starts at the count of such
 * siblings and counts down as each one is returned, so the earliest sibling gets the highest
 * index. Attribute, namespace, point and range nodes, as well as the context root itself, yield no
 * siblings.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

public class PrecedingSiblingElementIterator extends XPathNodeIterator {

    public PrecedingSiblingElementIterator() throws XPathException {
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE
            || contextNode.getNodeType() == MinetraLocationIf.POINT
            || contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cachedNode = null;
        } else {
            if (contextNode.equals(contextRoot)) {
                cachedNode = null;
            } else {
                // Skips leading non-element children. For siblings text, a, b and then the context
                // node, the scan stops at a and sets currentIndex to 2.
                cachedNode = (PathNode)contextNode.getAxisParent(contextRoot).getFirstChild();
                while (!contextNode.equals(cachedNode)) {
                    if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                        currentIndex = getSize();
                        break;
                    }
                    cachedNode = (PathNode)cachedNode.getNextSibling();
                }
                // If the scan reached the context node without finding an element, there is
                // nothing to return.
                if (contextNode.equals(cachedNode)) {
                    cachedNode = null;
                }
            }
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // Continues forward from the last returned sibling and decrements currentIndex for each
        // element. In the example, b comes next with index 1, and then reaching the context node
        // ends the iteration with null.
        cachedNode = (PathNode)cachedNode.getNextSibling();
        while (!contextNode.equals(cachedNode)) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                currentIndex--;
                return cachedNode;
            }
            cachedNode = (PathNode)cachedNode.getNextSibling();
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // The count is cached in size, where -1 means not yet computed, and is found by walking
        // backwards over the previous siblings.
        if (size != -1) {
            return size;
        }
        PathNode cNode;
        size = 0;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE
            || contextNode.getNodeType() == MinetraLocationIf.POINT
            || contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            return size;
        } else {
            if (contextNode.equals(contextRoot)) {
                return size;
            }
            cNode = (PathNode)contextNode.getPreviousSibling();
            while (cNode != null) {
                if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                    size++;
                }
                cNode = (PathNode)cNode.getPreviousSibling();
            }
            return size;
        }
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return (XPathNodeIterator)new PrecedingSiblingElementIterator();
    }
}
