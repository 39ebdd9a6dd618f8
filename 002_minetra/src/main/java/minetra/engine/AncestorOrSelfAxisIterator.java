/*
 * Produces the ancestor-or-self axis of a context node for the XPath engine. The upward walk
 * through getAxisParent is collected once into a list in root-first order, and getFirstBooleanNode
 * and getNextNode then hand that list out. getSize repeats the same walk only to count the nodes
 * and caches the count in size. getFirstNode or getFirstBooleanNode must be called before
 * getNextNode, since only they create the underlying iterator.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;

public class AncestorOrSelfAxisIterator extends XPathNodeIterator {
    private transient Vector reversedNodes;
    private transient Iterator nodeIterator;

    public AncestorOrSelfAxisIterator()
            throws XPathException {
    }

    @Override
    public PathNode getFirstNode()
            throws XPathException {

        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode()
            throws XPathException {
        // Each call rebuilds the list, so restarting the iterator reflects the current context
        // node.
        reversedNodes = new Vector();

        // nodes of type 301 and 302 start from their location end
        PathNode cNode = null;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart()
                    .getLocationEnd();
        } else {
            cNode = contextNode;
        }

        // Inserting at index 0 reverses the upward walk, so a context node whose parent is P and
        // grandparent G yields the list G, P, context.
        while (cNode != null) {
            reversedNodes.insertElementAt(cNode, 0);
            cNode = cNode.getAxisParent(contextRoot);
        }

        currentIndex = 0;
        nodeIterator = reversedNodes.iterator();
        if (nodeIterator.hasNext()) {
            cachedNode = (PathNode) nodeIterator.next();
        }
        if (cachedNode != null) {
            // currentIndex counts down from the list size, giving each node its reverse-axis
            // position: for G, P, context the values are 3, 2 and 1, so the context node itself
            // ends at position 1.
            currentIndex = reversedNodes.size();
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode()
            throws XPathException {
        if (nodeIterator.hasNext()) {
            cachedNode = (PathNode) nodeIterator.next();
            currentIndex--;
            return cachedNode;
        } else {
            cachedNode = null;
            return cachedNode;
        }
    }

    @Override
    public int getSize()
            throws XPathException {
        // A size of -1 means not yet counted; any other value is returned without walking again.
        if (size != -1)
            return size;
        size = 0;

        PathNode cNode = null;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart()
                    .getLocationEnd();
        } else {
            cNode = contextNode;
        }

        while (cNode != null) {
            size++;
            cNode = cNode.getAxisParent(contextRoot);
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet()
            throws XPathException {
        return new AncestorOrSelfAxisIterator();
    }
}
