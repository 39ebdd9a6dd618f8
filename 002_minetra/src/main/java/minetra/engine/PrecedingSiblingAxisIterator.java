/*
 * Walks the preceding-sibling axis in document order. The walk starts at the first child of the
 * context node's axis parent and ends when it reaches the context node itself. currentIndex starts
 * at the number of preceding siblings, computed by getSize and cached in size, and drops by one
 * for each further node. Attribute, namespace, point and range nodes, and the context root, yield
 * an empty walk.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

public class PrecedingSiblingAxisIterator extends XPathNodeIterator {

    public PrecedingSiblingAxisIterator() throws XPathException {
        super();
    }

    @Override
    public PathNode getFirstNode() throws XPathException{
        return this.getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        // Reset first, so an empty result leaves currentIndex at 0.
        currentIndex=0;

        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.getNodeType() == MinetraLocationIf.POINT ||
            contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cachedNode = null;
            return cachedNode;
        }

        if(contextNode.equals(contextRoot)) {
            cachedNode = null;
            return cachedNode;
        }

        PathNode parent = contextNode.getAxisParent(contextRoot);
        cachedNode = (PathNode) parent.getFirstChild();

        // If the first child is the context node, there are no preceding siblings. Example with
        // children A, B and C and context C: getSize gives 2, so this returns A with currentIndex
        // 2. getNextNode then returns B with currentIndex 1, and the next call reaches C and
        // returns null.
        if (!(contextNode.equals(cachedNode))) {
            currentIndex=getSize();
        } else {
            cachedNode = null;
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // Must only follow a non-null result, since it dereferences cachedNode. Reaching the
        // context node ends the walk with null.
        cachedNode = (PathNode) cachedNode.getNextSibling();
        if (!contextNode.equals(cachedNode)) {
            currentIndex--;
        } else {
            cachedNode = null;
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // A size other than -1 is taken as already computed and returned directly.
        if (size != -1) {
            return size;
        }

        size = 0;

        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.getNodeType() == MinetraLocationIf.POINT ||
            contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            return size;
        }

        if(contextNode.equals(contextRoot)) {
            return size;
        }

        // Counts by following previousSibling links from the context node back to the first child,
        // the same nodes the forward walk visits.
        PathNode cNode = (PathNode) contextNode.getPreviousSibling();
        while (cNode != null) {
            size++;
            cNode = (PathNode) cNode.getPreviousSibling();
        }

        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException{
        return new PrecedingSiblingAxisIterator();
    }
}
