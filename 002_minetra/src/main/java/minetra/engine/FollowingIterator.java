/*
 * Walks the XPath following axis in document order, limited to contextRoot, and returns element
 * nodes whose namespace code equals namespaceUriId. findStartNode maps the context to its first
 * following node, skipping the context's own descendants. nextNode then steps through the nodes in
 * pre-order. When the walk leaves a library child that does not lock with its parent, the name ids
 * are resolved again against the next node's location info. getFirstBooleanNode must run before
 * getNextNode, because it sets cachedNode and currentIndex.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Returns locations with node type {@link Node#ELEMENT_NODE} in the
 * following axis of the context node set.
 */
public class FollowingIterator extends NamedTest
{
    /**
     * Creates a default FollowingIterator.
     */
    public FollowingIterator(QualifiedName qname) throws XPathException
    {
        super(qname);
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }
    private PathNode findStartNode() throws XPathException
    {
        PathNode cNode = contextNode;
        // The root has no following nodes, so the axis is empty.
        if (cNode.equals(contextRoot)) {
            return null;
        }
        // A point or range is anchored at its end (for a range, the end of its start). An
        // attribute is anchored at its owner element, and a namespace node at its parent.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (cNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            cNode = ((AttributeNode)cNode).getOwnerElement();
        } else if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            cNode = (PathNode) cNode.getParentNode();
        }
        // The walk climbs until some ancestor below contextRoot has a next sibling. That sibling
        // is the first following node, so descendants of the context are never visited.
        while (!cNode.equals(contextRoot)) {
            if (cNode.getNextSibling() != null) {
                return (PathNode) cNode.getNextSibling();
            }
            cNode = cNode.getAxisParent(contextRoot);
        }
        return null;
    }
    
    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        currentIndex = 0;

        cachedNode = findStartNode();
        if (cachedNode != null) {
            // The ids are resolved once from the start node before any comparison, because the
            // loop compares against namespaceUriId.
            resolveNameIds(cachedNode.getLocationInfo());
        }
        while (cachedNode != null) {
            // The first match bumps currentIndex to 1, and that becomes its position.
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode)cachedNode).getNamespaceCode() == namespaceUriId) {
                currentIndex++;
                break;
            }
            PathNode oldNode = cachedNode;
            cachedNode = nextNode(cachedNode);
            // current state location info
            if (cachedNode != null && (oldNode instanceof MinetraLibraryChildIf)) {
                // The ids are re-resolved only when the node just left is a library child whose
                // locksWithParent() is false.
                if (!((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                    resolveNameIds(cachedNode.getLocationInfo());
                }
            }
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        PathNode oldNode = cachedNode;
        // The walk resumes from the last returned node, which getFirstBooleanNode or an earlier
        // call set.
        cachedNode = nextNode(cachedNode);
        if (cachedNode != null && (oldNode instanceof MinetraLibraryChildIf)) {
            if (!((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                resolveNameIds(cachedNode.getLocationInfo());
            }
        }
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode)cachedNode).getNamespaceCode() == namespaceUriId) {
                currentIndex++;
                break;
            }
            oldNode = cachedNode;
            cachedNode = nextNode(cachedNode);
            // current state location info
            if (cachedNode != null && (oldNode instanceof MinetraLibraryChildIf)) {
                if (!((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                    resolveNameIds(cachedNode.getLocationInfo());
                }
            }
        }

        return cachedNode;

    }
    
    /** 
     * The number of nodes in the context node set.
     * Does <em>not</em> correspond to the rightmost element
     * in position() on the context !
     * @return Number of nodes in the context.
     */
    @Override
    public int getSize() throws XPathException
    {
        // A size of -1 means not yet counted, and any other value is the cached count.
        if (size != -1) {
            return size;
        }

        int npfCode = 0;
        int nnsCode = 0;
        
        size = 0;

        // Counting works on local copies of the codes rather than resolveNameIds, so
        // namespaceUriId and cachedNode are left as they were.
        PathNode cNode = findStartNode();
        if (cNode != null) {
            npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
            nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
        }

        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode)cNode).getNamespaceCode() == nnsCode) {
                size++;
            } 
            PathNode oldNode = cNode;
            cNode = nextNode(cNode);
            if (cNode != null && (oldNode instanceof MinetraLibraryChildIf)) {
                if (!((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                    npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
                    nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
                }
            }
        }
               
        return size;
    }

    private PathNode nextNode(PathNode aNode) throws XPathException 
    {
        // Pre-order step: first child if there is one, else the next sibling of this node or of
        // the nearest ancestor that has one, stopping at contextRoot with null.
        if (aNode.hasChildNodes()) {
            return (PathNode) aNode.getFirstChild();
        }
        while (!aNode.equals(contextRoot)) {
            if (aNode.getNextSibling() != null) {
                return (PathNode) aNode.getNextSibling();
            }
            aNode = aNode.getAxisParent(contextRoot);
        }
        return null;
    }
    
    /**
     * Makes a copy of this node set.
     */
    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // The copy keeps only the qualified name, not the context or position.
        return new FollowingIterator(qname);
    }
}
