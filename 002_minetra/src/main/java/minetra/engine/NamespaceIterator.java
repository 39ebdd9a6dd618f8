/*
 * Iterates the namespace nodes in scope for a context node by building the full list up front and
 * then stepping through it. getFirstNode and getFirstBooleanNode rebuild the list from the current
 * context node and reset the position, so one of them must be called before getNextNode, which
 * only advances the iterator they created. The current node and count are kept in the inherited
 * cachedNode and currentIndex fields, and getSize builds a separate list only to count it.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

public class NamespaceIterator extends XPathNodeIterator {
    private transient Vector nodes;
    private transient Iterator namespaceIterator;

    public NamespaceIterator() throws XPathException { }

    /**
     * Reports whether a node with the same name is already in the list. Names are compared with
     * equals, and a null name matches only another null name.
     */
    private boolean isDuplicate(final NamespaceNode node, final Vector namespaceNodes) throws XPathException {
        for (final Iterator it = namespaceNodes.iterator(); it.hasNext();) {
            NamespaceNode other = (NamespaceNode) it.next();
            if (other.getNodeName() != null) {
                if (other.getNodeName().equals(node.getNodeName()))
                    return true;
            }
            else if (node.getNodeName() == null)
                return true;
        }
        return false;
    }

    /**
     * Collects the namespace nodes in scope for the context node. Types 301 and 302 are resolved
     * to a location end first. Declarations from outer elements are placed first, and only the
     * innermost occurrence of each name is kept.
     */
    private Vector collectNamespaces() throws XPathException {
        Vector newList = new Vector();
        Vector allNamespaceNodes = new Vector();
        PathNode node = null;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT)
            node = contextNode.getLocationEnd();
        else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
            node = contextNode.getLocationStart().getLocationEnd();
        else
            node = contextNode;
        // Walk up to the document node, collecting outer declarations first
        while (node.getNodeType() != Node.DOCUMENT_NODE) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                for (Iterator i = ((ElementNode) node).getNamespaceNodes(); i.hasNext();) {
                    allNamespaceNodes.insertElementAt(i.next(), 0);
                }
            }
            node = (PathNode) node.getParentNode();
        }
        // Scanning from the end visits inner declarations before outer ones, so isDuplicate drops
        // the outer copies of a name. Inserting each survivor at the front keeps the result in
        // outer-to-inner order.
        for (int j = allNamespaceNodes.size() - 1; j >= 0; j--) {
            node = (PathNode) allNamespaceNodes.get(j);
            if (!isDuplicate((NamespaceNode) node, newList))
                newList.insertElementAt(node, 0);
        }
        return newList;
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;
        nodes = collectNamespaces();
        namespaceIterator = nodes.iterator();
        if (namespaceIterator.hasNext()) {
            cachedNode = (PathNode) namespaceIterator.next();
            currentIndex++;
            return cachedNode;
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        if (namespaceIterator.hasNext()) {
            cachedNode = (PathNode)namespaceIterator.next();
            currentIndex++;
            return cachedNode;
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // The count is computed once and cached in size; later calls return it without rebuilding
        // the list.
        if (size != -1)
            return size;
        Vector uList = collectNamespaces();
        size = uList.size();
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // Returns a new, unpositioned iterator that carries none of this one's state.
        return new NamespaceIterator();
    }
}
