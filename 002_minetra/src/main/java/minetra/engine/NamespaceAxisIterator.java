/*
 * Iterates the namespace nodes in scope for a context node. collectNamespaces walks from the
 * context node up to the document node and keeps one namespace node per name. The first and next
 * methods then step through that list. getFirstBooleanNode must run before getNextNode, because it
 * rebuilds the list and creates the iterator that getNextNode continues. Nodes are handed out only
 * while schemaType is 202; otherwise both methods return null and getSize reports zero.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * Iterates over the namespace nodes in scope for the context node.
 */
public class NamespaceAxisIterator extends TypedItem {
    private transient Vector pendingNodes;
    private transient Iterator nodeIterator;

    public NamespaceAxisIterator(short type) throws XPathException {
        super(type);
    }

    /**
     * Names match by equals, and a null name matches only another null name; the linear scan makes
     * collection quadratic in the number of namespace nodes.
     */
    private boolean containsName(NamespaceNode node, Vector namespaceNodes) throws XPathException {
        final Iterator i = namespaceNodes.iterator();
        while (i.hasNext()) {
            final NamespaceNode n = (NamespaceNode) i.next();
            if (n.getNodeName() != null) {
                if (n.getNodeName().equals(node.getNodeName())) {
                    return true;
                }
            } else {
                if (node.getNodeName() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    private Vector collectNamespaces() throws XPathException {
        final Vector newList = new Vector();
        final Vector allNamespaceNodes = new Vector();

        PathNode node = null;

        // For a point the walk starts at its end node; for a range it starts at the end of the
        // range's start location; any other node is used as is.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            node = contextNode.getLocationEnd();
        } else {
            if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
                node = contextNode.getLocationStart().getLocationEnd();
            } else {
                node = contextNode;
            }
        }

        // gather the namespace nodes of all elements up to the document node
        while (node.getNodeType() != Node.DOCUMENT_NODE) {
            // The walk relies on the parent chain reaching a node of type DOCUMENT_NODE, and only
            // element nodes on the way contribute namespace nodes.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                final Iterator i = ((ElementNode) node).getNamespaceNodes();
                while (i.hasNext()) {
                    final NamespaceNode ns = (NamespaceNode) i.next();
                    // Each node is inserted at the front, so nodes from elements higher up end up
                    // before the ones found lower down, and within one element their order is
                    // reversed. A name already bound by a nearer element is skipped.
                    if (!containsName(ns, allNamespaceNodes))
                        allNamespaceNodes.insertElementAt(ns, 0);
                }
            }
            node = (PathNode) node.getParentNode();
        }

        // keep only the first namespace node for each name
        for (final Iterator i = allNamespaceNodes.iterator(); i.hasNext(); ) {
            node = (PathNode) i.next();
            // allNamespaceNodes already holds at most one node per name, so this pass copies it
            // into a fresh list in the same order.
            if (!containsName((NamespaceNode) node, newList)) {
                newList.add(node);
            }
        }

        return newList;
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        // Each call resets the count and rebuilds the list, so calling it again restarts iteration
        // from the first namespace node.
        currentIndex = 0;
        pendingNodes = collectNamespaces();
        nodeIterator = pendingNodes.iterator();
        while (nodeIterator.hasNext()) {
            cachedNode = (PathNode) nodeIterator.next();
            // When schemaType is not 202 the loop drains the iterator without returning anything,
            // which leaves cachedNode null.
            if (schemaType == 202) {
                currentIndex++;
                return cachedNode;
            }
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // Continues the nodeIterator created by getFirstBooleanNode, so that method has to be
        // called first.
        while (nodeIterator.hasNext()) {
            cachedNode = (PathNode) nodeIterator.next();
            if (schemaType == 202) {
                currentIndex++;
                return cachedNode;
            }
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // A size of -1 is treated as not yet computed; the first count builds the namespace list
        // again instead of reusing pendingNodes, and the result is cached.
        if (size != -1) {
            return size;
        } else if (schemaType != 202) {
            return size = 0;
        } else {
            final Vector uList = collectNamespaces();
            return size = uList.size();
        }
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy is built from schemaType alone; none of this iterator's position, cached node
        // or collected list is passed on.
        return new NamespaceAxisIterator(schemaType);
    }
}
