package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

public class NamespaceAncestorIterator extends NamedTest {
    /**
     * Matches collected by the last walk, outermost ancestor first.
     */
    private transient Vector matchedNodes;

    private transient Iterator matchIterator;

    public NamespaceAncestorIterator(QualifiedName qname) throws XPathException {
        super(qname);

    }

    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    public PathNode getFirstBooleanNode() throws XPathException {
        matchedNodes = new Vector();
        PathNode cNode = null;
        // Points start from their end location and ranges from the end of their start location.
        // Other nodes start from their parent, so the context node itself is never tested.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cNode = contextNode.getAxisParent(contextRoot);
        }
        if (cNode != null) {
            // Codes are resolved from the start node's location info, because matching compares
            // numeric codes rather than names.
            resolveNameIds(cNode.getLocationInfo());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((ElementNode) cNode).getNamespaceCode() == namespaceUriId) {
                    // Inserting at the front reverses the upward walk, so the farthest ancestor
                    // comes first.
                    matchedNodes.insertElementAt(cNode, 0);
                }
            }

            PathNode oldNode = cNode;
            cNode = cNode.getAxisParent(contextRoot);

            // Name ids are resolved again past a library child that does not lock with its parent
            if (cNode != null) {
                // The test is on the node just left, so the new parent is itself tested with the
                // re-resolved codes.
                if (oldNode instanceof MinetraLibraryChildIf) {
                    if (!((MinetraLibraryChildIf) oldNode).locksWithParent()) {                                               
                        resolveNameIds(cNode.getLocationInfo());
                    }
                }
            }
        }
        currentIndex = 0;
        cachedNode = null;
        matchIterator = matchedNodes.iterator();
        if (matchIterator.hasNext()) {
            cachedNode = (PathNode) matchIterator.next();
        }
        if (cachedNode != null) {
            // currentIndex starts at the match count and drops by one per getNextNode call. With
            // three matches it reads 3, 2 and then 1.
            currentIndex = matchedNodes.size();
        }
        return cachedNode;
    }

    public PathNode getNextNode() throws XPathException {
        if (matchIterator.hasNext()) {
            cachedNode = (PathNode) matchIterator.next();
            currentIndex--;
            return cachedNode;
        } else {
            cachedNode = null;
            return cachedNode;
        }
    }

    public int getSize() throws XPathException {
        // A cached count other than -1 is returned without walking again.
        if (size != -1) {
            return size;
        }
        size = 0;
        PathNode cNode = null;
        int npfCode = 0, nnsCode = 0;
        // get the first
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else {
            if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
                cNode = contextNode.getLocationStart().getLocationEnd();
            } else {
                cNode = contextNode.getAxisParent(contextRoot);
            }
        }
        if (cNode != null) {
            // Unlike the first-node walk, this looks the codes up directly from the qualified
            // name's local part and namespace URI.
            npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
            nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((ElementNode) cNode).getNamespaceCode() == nnsCode) {
                    size++;
                }
            }

            PathNode oldNode = cNode;
            cNode = cNode.getAxisParent(contextRoot);

            // Name ids are resolved again past a library child that does not lock with its parent
            if (cNode != null) {
                if (oldNode instanceof MinetraLibraryChildIf) {
                    if (!((MinetraLibraryChildIf) oldNode).locksWithParent()) {                        
                        npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
                        nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
                    }
                }
            }
        }
        return size;
    }

    public XPathNodeIterator copyNodeSet()throws XPathException{
       // The copy carries only the qualified name; its matches and cached state are rebuilt on its
       // first call.
       return new NamespaceAncestorIterator(qname); 
    }
    
    
}
