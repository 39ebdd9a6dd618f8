/*
 * Walks from the context node, or from the end of a point or range location, up the parent axis
 * toward the context root, picking element nodes whose namespace code equals the resolved
 * namespace id. getFirstBooleanNode collects the matches into a vector, outermost first, and must
 * run before getNextNode, which steps through the iterator it leaves behind. getSize repeats the
 * walk only to count, caching the total in size. Name codes are looked up again whenever the walk
 * leaves a library child that does not lock with its parent.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

public class NamespaceAncestorOrSelfIterator extends NamedTest {
    private transient Vector matchedNodes;
    private transient Iterator matchedIterator;

    public NamespaceAncestorOrSelfIterator(final QualifiedName qname) throws XPathException {
        super(qname);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        matchedNodes = new Vector();
        PathNode cNode = null;
        PathNode oldNode = null;
        // A point starts from its end, a range from the end of its start location, and anything
        // else from the node itself.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cNode = contextNode;
        }
        if (cNode != null) {
            resolveNameIds(cNode.getLocationInfo());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((ElementNode) cNode).getNamespaceCode() == namespaceUriId) {
                    // Inserting at index 0 reverses the upward walk: if a child, its parent and
                    // its grandparent all match, the vector holds grandparent, parent, child in
                    // that order.
                    matchedNodes.insertElementAt(cNode, 0); // outermost ancestors come first in the iteration
                }
            }
            oldNode = cNode;
            cNode = cNode.getAxisParent(contextRoot);
            if (cNode != null) // check for new location
            {
                // Ids are resolved again only when the node just left is a library child that does
                // not lock with its parent; otherwise the previous ids stay in use for the new
                // node.
                if ((oldNode instanceof MinetraLibraryChildIf) && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                    resolveNameIds(cNode.getLocationInfo());
                }
            }
        }
        // initial iteration
        currentIndex = 0;
        matchedIterator = matchedNodes.iterator();
        cachedNode = null;
        if (matchedIterator.hasNext()) {
            cachedNode = (PathNode) matchedIterator.next();
        }
        // and cache size
        if (cachedNode != null) {
            // currentIndex is set to the number of matches and drops by one with each getNextNode;
            // with no match it stays 0 and null is returned.
            currentIndex = matchedNodes.size();
        }
        // return first node
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // Requires getFirstBooleanNode to have run, since matchedIterator is only assigned there.
        if (matchedIterator.hasNext()) {
            cachedNode = (PathNode) matchedIterator.next();
            --currentIndex;
        } else {
            cachedNode = null;
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // A size of -1 marks a count not yet taken; once computed the cached value is returned
        // without walking again.
        if (size != -1) {
            return size;
        }
        size = 0;
        PathNode cNode = null;
        PathNode oldNode = null;
        int npfCode = 0;
        int nnsCode = 0;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cNode = contextNode;
        }
        if (cNode != null) {
            // Unlike getFirstBooleanNode, the codes are read directly from the location info
            // rather than through resolveNameIds.
            npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
            nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((ElementNode) cNode).getNamespaceCode() == nnsCode) {
                    ++size;
                }
            }
            oldNode = cNode;
            cNode = cNode.getAxisParent(contextRoot);
            if (cNode != null) // check for new location
            {
                if ((oldNode instanceof MinetraLibraryChildIf) && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                    npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
                    nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
                }
            }
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy is built from the qualified name alone and starts without this iterator's
        // matches or iterator.
        return new NamespaceAncestorOrSelfIterator(qname);
    }
}
