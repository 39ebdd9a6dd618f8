package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

/**
When evaluating this variant of descendant-or-self it is first checked that the context node is not the root node.
Then the path from context node to root node is calculated and all these nodes are stored.
Now, for each node a descendant-or-self axis is evaluated in stead of for each descendant a full ascending path to root node must be evaluated.
*/
public class NamedPrecedingIterator extends NamedTest {
    /**
     * Last node of the path step being scanned; the walk over that subtree stops on reaching it,
     * so it also marks where the next step begins.
     */
    private transient PathNode subtreeEnd;
    
    /**
     * Nodes from the axis root down to the start node, filled by inserting at index 0 while
     * climbing, so the first element is the topmost node.
     */
    private transient Vector path;
    
    /**
     * Shared by getFirstBooleanNode and getNextNode so iteration can resume at the next path step;
     * it is only valid after getFirstBooleanNode has run.
     */
    private transient Iterator pathIterator;
    
    
    
    public  NamedPrecedingIterator(QualifiedName aName) throws XPathException {
        super(aName);
    }

    
    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }
    
    
    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        PathNode cNode;
        cachedNode = null;
        // A context equal to the root has no nodes to report, so the result is null.
        if (contextNode.equals(contextRoot)) {
            return cachedNode;
        }
        // Start from the node that actually takes part in the axis
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            // Types 301 and 302 stand for nodes that resolve to another actual node, attributes
            // (2) start from their owner, and type 202 starts from its parent.
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            cNode = ((AttributeNode)contextNode).getOwnerElement();
        } else if (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            cNode = (PathNode)contextNode.getParentNode();
        } else {
            cNode = contextNode;
        }
        // The adjusted start node may itself be the root, which again yields no result.
        if (cNode.equals(contextRoot)) {
            return cachedNode;
        }
        // cachedNode serves as the climbing cursor here; its later meaning is the current
        // candidate.
        cachedNode = cNode;
        // cNode now contains the real node to start evaluation from
        // Create the path from this node to the root node.
        path = new Vector();
        
        // Climbs until getAxisParent returns null; every ancestor is placed in front, so path runs
        // from the top down to the start node.
        while (cachedNode != null) {
            // Example: if the start node S has the axis parent P, P has T, and T's gives null,
            // path becomes [T, P, S].
            path.insertElementAt(cachedNode, 0);
            cachedNode = cachedNode.getAxisParent(contextRoot);
        }
        currentIndex = 0;
        // For path [T, P, S] the steps are: T's subtree up to P, then P's subtree up to S.
        // Ancestors end each step and are never tested, and nothing below S is scanned.
        pathIterator = path.iterator();
        if (pathIterator.hasNext()) {
            // The top node is only the starting point of the first step and is never tested as a
            // match.
            cachedNode = (PathNode)pathIterator.next();
            // Name ids are looked up in the location info of the top node, since the element match
            // compares ids and not strings.
            resolveNameIds(cachedNode.getLocationInfo());
        }
        while (pathIterator.hasNext()) {
            // We have to start our descendant-or-self evaluation 
            subtreeEnd = (PathNode)pathIterator.next();
            PathNode oldNode = cachedNode;
            // Each step scans in document order from the first child of the previous path node up
            // to the next path node, which covers the nodes that come before it inside that
            // subtree.
            cachedNode = (PathNode)cachedNode.getFirstChild();
            // A library child that does not lock with its parent may sit under different location
            // info, so the name ids are resolved again for the node reached from it.
            if ((cachedNode != null) && (oldNode instanceof MinetraLibraryChildIf) && !(((MinetraLibraryChildIf)oldNode).locksWithParent())) {
                resolveNameIds(cachedNode.getLocationInfo());
            }
            // The loop relies on subtreeEnd being reached in document order; if nextNode returns
            // null first, the match test dereferences null.
            while (!subtreeEnd.equals(cachedNode)) {
                // node type 1: element
                if ((cachedNode.getNodeType() == Node.ELEMENT_NODE) && (((ElementNode)cachedNode).getLocalNameCode() == localNameId) && (((ElementNode)cachedNode).getUriCode() == namespaceUriId)) {
                    // currentIndex counts down from the total, so it is primed with getSize, which
                    // walks the whole path a second time.
                    currentIndex = getSize();
                    return cachedNode;
                }
                oldNode = cachedNode;
                // Preorder reaches subtreeEnd before any of its descendants, so they stay out of
                // this step.
                cachedNode = nextNode(cachedNode);
                // It is possible that this is a new document, so now we have to get the locationInfo from here.
                if ((cachedNode != null) && (oldNode instanceof MinetraLibraryChildIf) && !(((MinetraLibraryChildIf)oldNode).locksWithParent())) {
                    resolveNameIds(cachedNode.getLocationInfo());
                }
            }
            // Getting here means that the subtree was checked and the cachedNode points to sentinel
            // So we can check the next node in our path from contextNode to root
            cachedNode = subtreeEnd;
        }
        // Every step was scanned without finding a match.
        cachedNode = null;
        return cachedNode;
    }
    
        
    @Override
    public PathNode getNextNode() throws XPathException {
        // Relies on subtreeEnd, pathIterator and the name ids left by the previous call;
        // cachedNode is the match returned last.
        PathNode oldNode = cachedNode;
        // Picks up right after the node returned last time, within the same subtreeEnd.
        cachedNode = nextNode(cachedNode);
        if ((cachedNode != null) && (oldNode instanceof MinetraLibraryChildIf) && !(((MinetraLibraryChildIf)oldNode).locksWithParent())) {
            resolveNameIds(cachedNode.getLocationInfo());
        }
        while (!subtreeEnd.equals(cachedNode)) {
            if ((cachedNode.getNodeType() == Node.ELEMENT_NODE) && (((ElementNode)cachedNode).getLocalNameCode() == localNameId) && (((ElementNode)cachedNode).getUriCode() == namespaceUriId)) {
                // Counts down, mirroring the total stored by getFirstBooleanNode.
                currentIndex--;
                return cachedNode;
            }
            oldNode = cachedNode;
            cachedNode = nextNode(cachedNode);
            if ((cachedNode != null) && (oldNode instanceof MinetraLibraryChildIf) && !(((MinetraLibraryChildIf)oldNode).locksWithParent())) {
                resolveNameIds(cachedNode.getLocationInfo());
            }
        }
        // Getting here means that the subtree was checked and the cachedNode points to sentinel
        // So we can check the next node in our path from contextNode to root
        oldNode = cachedNode;
        // Moves on to the path node that ends this step, refreshing the name ids if the node left
        // behind was a non-locking library child.
        cachedNode = subtreeEnd;
        if ((cachedNode != null) && (oldNode instanceof MinetraLibraryChildIf) && !(((MinetraLibraryChildIf)oldNode).locksWithParent())) {
            resolveNameIds(cachedNode.getLocationInfo());
        }
        // Same step-by-step walk as getFirstBooleanNode for the remaining path nodes.
        while (pathIterator.hasNext()) {
            // Here we have to start our descendant-or-self evaluation of contextNode
            subtreeEnd = (PathNode)pathIterator.next();
            // nextNode is inlined, since we do not have to check for end-of-subtree
            oldNode = cachedNode;
            cachedNode = (PathNode)cachedNode.getFirstChild();
            if ((cachedNode != null) && (oldNode instanceof MinetraLibraryChildIf) && !(((MinetraLibraryChildIf)oldNode).locksWithParent())) {
                resolveNameIds(cachedNode.getLocationInfo());
            }
            // Each later step follows the same rules as in getFirstBooleanNode: path nodes are
            // never tested, and nodes below subtreeEnd are left for the next step.
            while (!subtreeEnd.equals(cachedNode)) {
                if ((cachedNode.getNodeType() == Node.ELEMENT_NODE) && (((ElementNode)cachedNode).getLocalNameCode() == localNameId) && (((ElementNode)cachedNode).getUriCode() == namespaceUriId)) {
                    currentIndex--;
                    return cachedNode;
                }
                oldNode = cachedNode;
                cachedNode = nextNode(cachedNode);
                if ((cachedNode != null) && (oldNode instanceof MinetraLibraryChildIf) && !(((MinetraLibraryChildIf)oldNode).locksWithParent())) {
                    resolveNameIds(cachedNode.getLocationInfo());
                }
            }
            // Getting here means that the subtree was checked and the cachedNode points to sentinel
            // So we can check the next node in our path from contextNode to root
            cachedNode = subtreeEnd;
        }
        cachedNode = null;
        return cachedNode;
    }

    
    
    @Override
    public int getSize() throws XPathException {
        // These locals hide the fields, so counting never disturbs the ids in use by a live
        // iteration.
        int localNameId = 0;
        int namespaceUriId = 0;
        PathNode cNode;

        // The count is cached; -1 means it has not been computed yet.
        if (size != -1) {
            return(size);
        }
        if (contextNode.equals(contextRoot)) {
            size = 0;
            return(size);
        }
        size = 0;
        // The start node is mapped exactly as in getFirstBooleanNode, so the count agrees with
        // what iteration returns.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            cNode = ((AttributeNode)contextNode).getOwnerElement();
        } else if (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            cNode = (PathNode)contextNode.getParentNode();
        } else {
            cNode = contextNode;
        }
        if (cNode.equals(contextRoot)) {
            size = 0;
            return(size);
        }
        
        // The path and iterator are local, so counting does not disturb the path and pathIterator
        // fields of a running iteration.
        Vector path = new Vector();
        while (cNode != null) {
            path.insertElementAt(cNode, 0);
            cNode = cNode.getAxisParent(contextRoot);
        }
        
        PathNode sentinel;
        Iterator iterator = path.iterator();
        if (iterator.hasNext()) {
            cNode = (PathNode)iterator.next();
            // As in iteration, the first ids come from the top node's location info.
            localNameId = cNode.getLocationInfo().get(qname.getLocalPart());
            namespaceUriId = cNode.getLocationInfo().get(qname.getNamespaceUri());
        }
        // Same traversal as getFirstBooleanNode, but it counts every matching element rather than
        // stopping at the first one.
        while (iterator.hasNext()) {
            sentinel = (PathNode)iterator.next();
            PathNode oldNode = cNode;
            cNode = (PathNode)cNode.getFirstChild();
            if ((cNode != null) && (oldNode instanceof MinetraLibraryChildIf) && !(((MinetraLibraryChildIf)oldNode).locksWithParent())) {
                localNameId = cNode.getLocationInfo().get(qname.getLocalPart());
                namespaceUriId = cNode.getLocationInfo().get(qname.getNamespaceUri());
            }
            // Assumes sentinel is met in preorder before nextNode gives null, as in the iterating
            // methods.
            while (!sentinel.equals(cNode)) {
                if ((cNode.getNodeType() == Node.ELEMENT_NODE) && (((ElementNode)cNode).getLocalNameCode() == localNameId) && (((ElementNode)cNode).getUriCode() == namespaceUriId)) {
                    size++;
                }
                oldNode = cNode;
                cNode = nextNode(cNode);
                if ((cNode != null) && (oldNode instanceof MinetraLibraryChildIf) && !(((MinetraLibraryChildIf)oldNode).locksWithParent())) {
                    localNameId = cNode.getLocationInfo().get(qname.getLocalPart());
                    namespaceUriId = cNode.getLocationInfo().get(qname.getNamespaceUri());
                }
            }
            oldNode = cNode;
            cNode = sentinel;
            // Moving onto the sentinel follows the same re-resolve rule as getNextNode, so the ids
            // stay in step with iteration.
            if ((cNode != null) && (oldNode instanceof MinetraLibraryChildIf) && !(((MinetraLibraryChildIf)oldNode).locksWithParent())) {
                localNameId = cNode.getLocationInfo().get(qname.getLocalPart());
                namespaceUriId = cNode.getLocationInfo().get(qname.getNamespaceUri());
            }
        }
        return(size);
    }
    
    
    
    
    /**
     * Preorder successor: first child, otherwise the next sibling of the node or of its closest
     * ancestor. Returns null when it climbs to contextRoot without finding one.
     */
    private PathNode nextNode(PathNode aNode) throws XPathException {
        if (aNode.hasChildNodes()) {
            return((PathNode)aNode.getFirstChild());
        }
        // The climb gives null only after reaching contextRoot. Within a step, subtreeEnd is
        // normally met first.
        while (!aNode.equals(contextRoot)) {
            //aNode has no ChildNodes, try next sibling
            if (aNode.getNextSibling() != null) {
                return((PathNode)aNode.getNextSibling());
            }
            aNode = aNode.getAxisParent(contextRoot);
        }
        return(null);
    }
    
    
    
    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
    // The copy carries only the name; context and cached state are not copied.
    return(new NamedPrecedingIterator(qname));
    }

}
