package minetra.engine;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;

/**
 * DOM Level 2 W3C class
 */
public
class DocumentTraversalImpl implements DocumentTraversal {

    /**
     * Creates NodeIteratorImpl
     * @param root node who is climbed
     * @param whatToShow shows this node in iteration
     * @param filter filter
     * @param entityReferenceExpansion whether entity references are expanded
     * @return iterator
     */
    public
    NodeIteratorImpl createNodeIterator(final Node root, final int whatToShow,
                                        final NodeFilter filter,
                                        final boolean entityReferenceExpansion) {
        // A null root is rejected with NOT_SUPPORTED_ERR instead of failing later.
        if (root == null) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                    "Creating a NodeIterator with root node null is not allowed");
        }
        // The root must be a PersistentNode; any other Node implementation throws ClassCastException.
        return new NodeIteratorImpl((PersistentNode) root, whatToShow, filter, entityReferenceExpansion);
    }

    /**
     * Creates TreeWalkerImpl
     * @param root node who is climbed
     * @param whatToShow shows this node in iteration
     * @param filter filter
     * @param entityReferenceExpansion whether entity references are expanded
     * @return iterator
     */
    public
    TreeWalkerImpl createTreeWalker(final Node root, final int whatToShow,
                                    final NodeFilter filter,
                                    final boolean entityReferenceExpansion) {
        // A null root is rejected here, the same way as for the node iterator.
        if (root == null) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                    "Creating a TreeWalker with root node null is not allowed");
        }
        // As with the iterator, the root must be a PersistentNode, otherwise a ClassCastException is
        // thrown.
        return new TreeWalkerImpl((PersistentNode) root, whatToShow, filter, entityReferenceExpansion);
    }
}
