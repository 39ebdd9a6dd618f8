package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * This is a NodeIter implementation. It iterates over the namespace axis.
 */

public class WildcardNamespaceAxisIterator extends XPathNodeIterator {
    /** The list of namespace nodes unique and in new context. */
    private transient Vector namespaceList;
    /** The iterator of the namespace node list. */
    private transient Iterator namespaceListIterator;

    /**
     * Construct the namespace axis iterator.
     *
     * @throws XPathException
     *             General exception.
     */

    public WildcardNamespaceAxisIterator() throws XPathException {
    }

    /**
     * Verify if a namespace even though from different element node context is
     * in the list already.
     *
     * @param aNode
     *            The namespace node to be checked.
     * @param namespaceNodes
     *            The list
     * @return True if a namespace with the same name is in the list already.
     * @throws XPathException
     *             General error occured.
     */

    private boolean containsNamespace(NamespaceNode aNode, Vector namespaceNodes) throws XPathException {
        // Two names count as equal when both are null or equal by String.equals.
        Iterator iterator = namespaceNodes.iterator();
        // Lookup is a linear scan by name, so collecting n namespace nodes costs on the order of n
        // squared comparisons.
        while (iterator.hasNext()) {
            NamespaceNode namespaceNode = (NamespaceNode) iterator.next();
            if (namespaceNode.getNodeName() != null) {
                if (namespaceNode.getNodeName().equals(aNode.getNodeName())) {
                    return true;
                }
            } else {
                if (aNode.getNodeName() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collect all unique namespaces in new context and store them in a list.
     *
     * @return A list of unique namespaces.
     * @throws XPathException
     *             General exception.
     */

    private Vector collectNamespaces() throws XPathException {
        Vector newList = new Vector();
        Vector allNamespaceNodes = new Vector();
        PathNode node = null;
        // find the node on which the path is built.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            node = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            // A range is resolved through its start location, so its namespaces come from the end
            // node of that start.
            node = contextNode.getLocationStart().getLocationEnd();
        } else {
            node = contextNode;
        }
        // go up to the document node (type 9), collecting the namespace nodes
        // of every element node (type 1) on the way.
        while (node.getNodeType() != Node.DOCUMENT_NODE) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // The cast holds because the node type was just checked to be an element.
                Iterator iterator = ((ElementNode) node).getNamespaceNodes();
                while (iterator.hasNext()) {
                    NamespaceNode ns = (NamespaceNode) iterator.next();
                    // Inserting at the front reverses the order, so outer elements come first; a
                    // name already bound by a nearer element is skipped, so the in-scope one wins.
                    if (!containsNamespace(ns, allNamespaceNodes))
                        allNamespaceNodes.insertElementAt(ns, 0);
                }
            }
            // The climb goes one parent up at each step.
            node = (PathNode) node.getParentNode();
        }
        // check for uniqueness of the namespace nodes
        Iterator allIterator = allNamespaceNodes.iterator();
        while (allIterator.hasNext()) {
            node = (PathNode) allIterator.next();
            // Only the first namespace node found for each name is kept.
            if (containsNamespace((NamespaceNode) node, newList) == false)
                newList.add(node);
        }
        return newList;
    }

    /**
     * Get the first node of the set.
     *
     * @return The first node of the set.
     * @throws XPathException
     *             General error.
     */

    @Override
    public PathNode getFirstNode() throws XPathException {
        // Delegating means getFirstNode also rebuilds the list and restarts the count.
        return getFirstBooleanNode();
    }

    /**
     * Get the first node of the set taking into account the type.
     *
     * @return The first node of the set.
     * @throws XPathException
     *             General exception.
     */

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        // Restarting resets the index, so every new pass numbers its first node 1.
        currentIndex = 0;
        // The list is rebuilt on each call, so the first node always reflects the current context
        // node.
        namespaceList = collectNamespaces();
        namespaceListIterator = namespaceList.iterator();
        if (namespaceListIterator.hasNext()) {
            cachedNode = (PathNode) namespaceListIterator.next();
            // Index counts forward from 1 for the node just returned.
            currentIndex++;
            return cachedNode;
        }
        // An empty namespace list yields null, with the index left at 0.
        cachedNode = null;
        return cachedNode;
    }

    /**
     * Get the next node of the set.
     *
     * @return The next node of the set.
     * @throws XPathException
     *             General Exception occured
     */

    @Override
    public PathNode getNextNode() throws XPathException {
        // This needs a prior getFirstBooleanNode call; otherwise the iterator is null.
        if (namespaceListIterator.hasNext()) {
            cachedNode = (PathNode) namespaceListIterator.next();
            currentIndex++;
            return cachedNode;
        }
        // Past the end, null is returned on this and every later call, and the index stops
        // growing.
        cachedNode = null;
        return cachedNode;
    }

    /**
     * Get the size of node set.
     *
     * @return The size of node set.
     * @throws XPathException
     *             general error occured
     */

    @Override
    public int getSize() throws XPathException {
        // A size of -1 is read as not yet counted. Once set, the count is not redone even if the
        // context node changes.
        if (size != -1)
            return size;
        // The size is cached after the first count and is computed without touching the cursor
        // state.
        Vector uList = collectNamespaces();
        size = uList.size();
        return size;
    }

    /**
     * Create a new iterator of the same kind.
     *
     * @return a new namespace axis iterator
     * @throws XPathException
     *             an error occured
     */

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy holds no namespace list or cursor from this one, so getFirstBooleanNode must
        // run on it before getNextNode.
        return new WildcardNamespaceAxisIterator();
    }
}
