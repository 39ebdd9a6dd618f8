/*
 * Walks the following axis in document order, keeping element nodes only and never leaving
 * contextRoot. findFirstNode finds the first node after the context node's subtree, advanceNode
 * takes pre-order steps (first child, else the next sibling of the nearest ancestor that has one),
 * and getFirstBooleanNode and getNextNode skip non-elements while counting returned elements in
 * currentIndex. getSize does its own full walk and caches the count in size.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

/** A node iterator returning the element nodes that follow the context node
 *  in document order, within the context root. */

public class FollowingElementIterator extends XPathNodeIterator
{
    public FollowingElementIterator() throws XPathException
    {
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }

    private PathNode findFirstNode() throws XPathException
    {
        PathNode cNode = contextNode;
        // The context root has nothing following it inside the root.
        if (cNode.equals(contextRoot)) return null;
        // Points and ranges start from their end location; attributes and namespace nodes have no
        // siblings, so the walk starts from their owner element or parent instead.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT)
            cNode = contextNode.getLocationEnd();
        else if (cNode.getNodeType() == MinetraLocationIf.RANGE)
            cNode = contextNode.getLocationStart().getLocationEnd();
        else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE)
            cNode = ((AttributeNode) cNode).getOwnerElement();
        else if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
            cNode = (PathNode) cNode.getParentNode();
        /* Now the node to start at may not be the context node.
           We'll move ancestor-wise up the tree, until we find a node
           which has a right sibling. */
        while (!cNode.equals(contextRoot)) {
            // The next sibling is the first node after cNode's subtree, which keeps the context
            // node's own descendants out of the result.
            if (cNode.getNextSibling() != null)
                return (PathNode) cNode.getNextSibling();
            cNode = cNode.getAxisParent(contextRoot);
        }
        return null;
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        // Restarts the walk, so the first call after a change of context gives a fresh sequence.
        currentIndex = 0;
        cachedNode = findFirstNode();
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                currentIndex++;
                break;
            }
            cachedNode = advanceNode(cachedNode);
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // Continues from the node returned last, so getFirstNode must have been called first.
        cachedNode = advanceNode(cachedNode);
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                currentIndex++;
                break;
            }
            cachedNode = advanceNode(cachedNode);
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        // A size of -1 means not yet counted; later calls reuse the cached count.
        if (size != -1) return size;

        size = 0;
        PathNode cNode = findFirstNode();
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                size++;
            }
            cNode = advanceNode(cNode);
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // A new iterator built with the no-argument constructor; the current position and cached
        // node are not carried over.
        return new FollowingElementIterator();
    }

    private PathNode advanceNode(PathNode aNode) throws XPathException
    {
        // Descend first, giving document order.
        if (aNode.hasChildNodes()) {
            aNode = (PathNode) aNode.getFirstChild();
            return aNode;
        }
        //aNode is leaf node
        while (!aNode.equals(contextRoot)) {
            // Climbing stops at contextRoot, so nodes outside that root are never reached and the
            // walk ends with null.
            if (aNode.getNextSibling() != null) {
                aNode = (PathNode) aNode.getNextSibling();
                return aNode;
            }          //find ancestor with Next Sibling
            aNode = aNode.getAxisParent(contextRoot);
        }
        return null;
    }
}
