/*
 * Walks the following-sibling axis of the context node and yields only siblings of one node type;
 * a text type also matches CDATA sections. getFirstBooleanNode starts the walk and resets the
 * 1-based position kept in currentIndex. getNextNode continues from cachedNode. getSize counts all
 * matches in a separate pass and caches the count.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

public class FollowingSiblingIterator extends TypedItem {
    
    /**
     * Creates an instance of FollowingSiblingIterator for the given node type.
     */
    public FollowingSiblingIterator(short schemaType)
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
        // Attributes and namespace nodes have no siblings on this axis, and the walk does not go
        // past the context root, so all three cases give an empty result.
        currentIndex = 0;
        if ((contextNode.getNodeType() == Node.ATTRIBUTE_NODE) || 
            (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)) {
            cachedNode = null;
            return cachedNode;
        }
        if (contextNode.equals(contextRoot)) {
            //avoid computing the parent
            cachedNode = null;
            return cachedNode;
        }
        // Each match raises currentIndex by one, so the first match has position 1; for siblings
        // text, element, CDATA and a text type, the CDATA node gets position 2.
        cachedNode = (PathNode) contextNode.getNextSibling();
        while (cachedNode != null) {
            short cType = cachedNode.getNodeType();
            if (schemaType == Node.TEXT_NODE) {
                if ((cType == Node.TEXT_NODE) || (cType == Node.CDATA_SECTION_NODE)) {
                    currentIndex += 1;
                    return cachedNode;
                }
            }
            else {
                if (cType == schemaType) {
                    currentIndex += 1;
                    return cachedNode;
                }
            }
            cachedNode = (PathNode) cachedNode.getNextSibling();
        }
        return cachedNode;
    }
    
    /**
     * Returns the next node.
     */
    @Override
    public PathNode getNextNode()
        throws XPathException {
        // Continues from the last node returned, so it needs a prior call that returned a node;
        // with a null cachedNode this line throws.
        cachedNode = (PathNode) cachedNode.getNextSibling();
        while (cachedNode != null) {
            short cType = cachedNode.getNodeType();
            if (schemaType == Node.TEXT_NODE) {
                if ((cType == Node.TEXT_NODE) || (cType == Node.CDATA_SECTION_NODE)) {
                    currentIndex += 1;
                    return cachedNode;
                }
            }
            else {
                if (cType == schemaType) {
                    currentIndex += 1;
                    return cachedNode;
                }
            }
            cachedNode = (PathNode) cachedNode.getNextSibling();
        }
        return cachedNode;
    }
    
    /**
     * Returns the size of the path i.e. the nr of nodes that would have been returned
     * had we scanned the path.
     */
    @Override
    public int getSize()
        throws XPathException {
        // A size of -1 means not yet counted; later calls return the cached value without walking
        // again.
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((contextNode.getNodeType() == Node.ATTRIBUTE_NODE) || 
            (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)) {
            return size;
        }
        if (contextNode.equals(contextRoot)) {
            //avoid computing the parent
            return size;
        }
        // Uses its own cursor, so counting leaves cachedNode and currentIndex untouched.
        PathNode cNode = (PathNode) contextNode.getNextSibling();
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
            cNode = (PathNode) cNode.getNextSibling();
        }
        return size;
    }
    
    /**
     * Makes a copy of the current node set
     */
    @Override
    public XPathNodeIterator copyNodeSet()
        throws XPathException {
        // The copy keeps only the node type and takes over no context or cursor from this
        // iterator.
        return new FollowingSiblingIterator(schemaType);
    }
}
