package minetra.engine;

import org.w3c.dom.Node;

/**
 * An XPathNodeIterator returning all element nodes in the subtree of its
 * context node, in document order.
 */
public class DescendantOrSelfElementIterator extends XPathNodeIterator {

    /**
     * Holds no state of its own; it relies on the base class fields for context, position and
     * cached size.
     */
    public DescendantOrSelfElementIterator() throws XPathException {
        super();
    }

    /**
     * Returns the first node in the nodeset or null if none, and forgets the
     * current position in the set.
     */
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    /**
     * Returns the first node in the nodeset or null if none, and forgets the
     * current position in the set.
     */
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;
        // Unlike the descendant iterator, the search starts at contextNode itself, so an element
        // context node is the first result.
        cachedNode = contextNode;
        while (cachedNode != null) {
            // node type 1 is an element node
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                currentIndex = currentIndex + 1;
                break;
            }
            // A context node that is not an element, such as a document, is passed over and the
            // search moves into its subtree.
            cachedNode = advance(cachedNode);
        }
        return cachedNode;
    }

    /**
     * Returns the next node in a nodeset, or null when at end of the set.
     */
    public PathNode getNextNode() throws XPathException {
        cachedNode = advance(cachedNode);
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                currentIndex = currentIndex + 1;
                break;
            }
            cachedNode = advance(cachedNode);
        }
        return cachedNode;
    }

    /**
     * returns the size of a nodeset.
     */
    public int getSize() throws XPathException {
        // If the size is cached return it!
        if (size != -1) {
            return size;
        }
        // Otherwise count it by iterating manually...
        size = 0;
        // Counts with its own cursor, so computing the size does not disturb the current position
        // of the iteration.
        PathNode cNode = contextNode;
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                size++;
            }
            cNode = advance(cNode);
        }
        return size;
    }

    // Returns the next node in document order within the subtree of the context node, or null
    private PathNode advance(PathNode aNode) throws XPathException {
        if (aNode.hasChildNodes()) {
            return (PathNode) aNode.getFirstChild();
        }
        // With no children, advance(contextNode) returns null right away, so the set holds at most
        // the context node.
        while (!aNode.equals(contextNode)) {
            if (aNode.getNextSibling() != null) {
                return (PathNode) aNode.getNextSibling();
            }
            aNode = aNode.getAxisParent(contextRoot);
        }
        return null;
    }

    /**
     * return a new iterator of the same kind.
     */
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // Returns a fresh instance; nothing from this iterator is passed to it.
        return new DescendantOrSelfElementIterator();
    }
}
