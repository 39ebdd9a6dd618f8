/*
 * Walks the preceding-sibling axis of the context node for one node type, where text also matches
 * CDATA sections. Nodes come in document order, from the parent's first child up to the context
 * node. Positions count in reverse: the first node returned gets the total from getSize and each
 * later node one less, so the sibling nearest the context node has position 1. getSize counts by
 * walking backwards and caches the count.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

public class PrecedingSiblingIterator extends TypedItem {

    /**
     * Creates an instance of PrecedingSiblingIterator for the given node type.
     */
    public PrecedingSiblingIterator(short schemaType)
        throws XPathException {
        super(schemaType);
    }
    
    /**
     * Returns the first node.
     */
    @Override
    public PathNode getFirstNode()
        throws XPathException {
        return getFirstBooleanNode();
    }
    
    /**
     * Returns the first node.
     */
    @Override
    public PathNode getFirstBooleanNode()
        throws XPathException {
        currentIndex = 0;
        // Attributes, namespace nodes, points and ranges have no siblings on this axis, and the
        // walk does not go past the context root, so these cases give an empty result.
        if ((contextNode.getNodeType() == Node.ATTRIBUTE_NODE) || 
            (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) || 
            (contextNode.getNodeType() == MinetraLocationIf.POINT) || 
            (contextNode.getNodeType() == MinetraLocationIf.RANGE)) {
            cachedNode = null;
            return cachedNode;
        }
        if (contextNode.equals(contextRoot)) {
            //avoid computing the parent
            cachedNode = null;
            return cachedNode;
        }
        // Scanning starts at the first child of the axis parent and stops on reaching the context
        // node itself, which is never returned.
        cachedNode = (PathNode) (contextNode.getAxisParent(contextRoot).getFirstChild());
        while (!contextNode.equals(cachedNode)) {
            short cType = cachedNode.getNodeType();
            if (schemaType == Node.TEXT_NODE) {
                if ((cType == Node.TEXT_NODE) || (cType == Node.CDATA_SECTION_NODE)) {
                    // For example, with three matching preceding siblings, the first one returned
                    // gets position 3, the next 2 and the last 1.
                    currentIndex = getSize();
                    return cachedNode;
                }
            }
            else {
                if (cType == schemaType) {
                    currentIndex = getSize();
                    return cachedNode;
                }
            }
            cachedNode = (PathNode) cachedNode.getNextSibling();
        }
        cachedNode = null;
        return cachedNode;
    }
    
    /**
     * Returns the next node.
     */
    @Override
    public PathNode getNextNode()
        throws XPathException {
        // Needs a prior call that returned a node; reaching the context node ends the walk with
        // null.
        cachedNode = (PathNode) cachedNode.getNextSibling();
        while (!contextNode.equals(cachedNode)) {
            short cType = cachedNode.getNodeType();
            if (schemaType == Node.TEXT_NODE) {
                if ((cType == Node.TEXT_NODE) || (cType == Node.CDATA_SECTION_NODE)) {
                    currentIndex -= 1;
                    return cachedNode;
                }
            }
            else {
                if (cType == schemaType) {
                    currentIndex -= 1;
                    return cachedNode;
                }
            }
            cachedNode = (PathNode) cachedNode.getNextSibling();
        }
        cachedNode = null;
        return cachedNode;
    }
    
    /**
     * Returns the size of the path i.e. the nr of nodes that would have been returned
     * had we scanned the path.
     */
    @Override
    public int getSize()
        throws XPathException {
        // -1 marks a size not yet counted; once counted, the value is reused.
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((contextNode.getNodeType() == Node.ATTRIBUTE_NODE) || 
            (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) || 
            (contextNode.getNodeType() == MinetraLocationIf.POINT) || 
            (contextNode.getNodeType() == MinetraLocationIf.RANGE)) {
            return size;
        }
        if (contextNode.equals(contextRoot)) {
            //avoid computing the parent
            return size;
        }
        // Walks backwards with its own cursor, leaving cachedNode and currentIndex as they are.
        PathNode cNode = (PathNode) contextNode.getPreviousSibling();
        while (cNode != null) {
            short cType = cNode.getNodeType();
            if (schemaType == Node.TEXT_NODE) {
                if ((cType == Node.TEXT_NODE) || (cType == Node.CDATA_SECTION_NODE)) {
                    size++;
                }
            }
            else {
                if (cType == schemaType) {
                    size++;
                }
            }
            cNode = (PathNode) cNode.getPreviousSibling();
        }
        return size;
    }
    
    /**
     * Makes a copy of the current node set
     */
    @Override
    public XPathNodeIterator copyNodeSet()
        throws XPathException {
        // The copy keeps only the node type and takes over no context or cursor.
        return new PrecedingSiblingIterator(schemaType);
    }
}
