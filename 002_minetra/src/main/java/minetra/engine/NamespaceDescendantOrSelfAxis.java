/*
 * Walks the context node and its descendants in pre-order and returns the elements whose namespace
 * code equals namespaceUriId; the local name plays no part in the comparison. nextInScope supplies
 * each step and never leaves the context subtree. Name ids are resolved from a node's location
 * info at the start, and again whenever the walk leaves a library child that does not lock with
 * its parent, so the compared codes come from the table of the node reached. getSize repeats the
 * walk to count matches and caches the result.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

/**
 * Named axis for the descendant-or-self axis.
 */
public class NamespaceDescendantOrSelfAxis extends NamedTest {

    public NamespaceDescendantOrSelfAxis(QualifiedName name) throws XPathException {
        super(name);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;
        // scan this node and all its descendants
        cachedNode = contextNode;
        // The context node itself is tested first, which makes the walk descendant-or-self.
        resolveNameIds(cachedNode.getLocationInfo());
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((ElementNode) cachedNode).getNamespaceCode() == namespaceUriId) {
                    currentIndex++;
                    break;
                }
            }
            PathNode oldNode = cachedNode;
            cachedNode = nextInScope(cachedNode);
            // Only a step away from a non-locking MinetraLibraryChildIf triggers re-resolution;
            // other steps keep the current ids.
            if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                resolveNameIds(cachedNode.getLocationInfo());
            }
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        PathNode oldNode = cachedNode;
        // Resumes from the previous match, so this is valid only while the last call returned a
        // node.
        cachedNode = nextInScope(cachedNode);
        if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            resolveNameIds(cachedNode.getLocationInfo());
        }
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((ElementNode) cachedNode).getNamespaceCode() == namespaceUriId) {
                    currentIndex++;
                    break;
                }
            }
            oldNode = cachedNode;
            cachedNode = nextInScope(cachedNode);
            if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                resolveNameIds(cachedNode.getLocationInfo());
            }
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // count size of [x]::* nodeset by iterating over all the elements
        if (size != -1) {
            return size;
        }
        int npfCode = 0;
        int nnsCode = 0;
        size = 0;
        PathNode cNode = contextNode;
        // Codes are read into locals instead of going through resolveNameIds, so counting leaves
        // the iteration state and the resolved ids alone.
        npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
        nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((ElementNode) cNode).getNamespaceCode() == nnsCode) {
                    size++;
                }
            }
            PathNode oldNode = cNode;
            cNode = nextInScope(cNode);
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
                nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
            }
        }
        return size;
    }

    /**
     * Moves to the next node in scope of the context node.
     */
    private PathNode nextInScope(PathNode aNode) throws XPathException {
        if (aNode.hasChildNodes()) {
            return (PathNode) aNode.getFirstChild();
        }
        // Without children, the walk tries the next sibling, climbing through parents until it is
        // back at the context node. A childless context returns null at once, and siblings of the
        // context are never visited.
        while (!aNode.equals(contextNode)) {
            if (aNode.getNextSibling() != null) {
                return (PathNode) aNode.getNextSibling();
            }
            aNode = aNode.getAxisParent(contextRoot);
        }
        return null;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new NamespaceDescendantOrSelfAxis(qname);
    }
}
