/*
 * Walks the element siblings that follow the context node and skips non-element siblings.
 * getFirstNode delegates to getFirstBooleanNode, which resets currentIndex and finds the first
 * element. getNextNode then continues from cachedNode. currentIndex counts the elements delivered
 * so far. getSize counts the same elements in its own walk and caches the total. Attribute nodes,
 * node type 202 and a context node equal to the context root all yield an empty result.
 */
package minetra.engine;

import org.w3c.dom.Node;

public class FollowingSiblingElementIterator extends XPathNodeIterator
{

    // Iterates over the element nodes that follow the context node as siblings.
    public FollowingSiblingElementIterator() throws XPathException
    {
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        // the context Node
        currentIndex = 0;
        // Attributes and node type 202 have no siblings
        short ntype = contextNode.getNodeType();
        if(ntype == Node.ATTRIBUTE_NODE || ntype == 202)
        {
            // A null cachedNode is the end-of-iteration result.
            cachedNode = null;
            return cachedNode;
        }
        // stop at the context root
        if(contextNode.equals(contextRoot))
        {
            // The context root bounds the traversal, so its siblings are never returned.
            cachedNode = null;
            return cachedNode;
        }
        // Example: with following siblings text, element A, comment, element B, this returns A
        // with currentIndex 1, getNextNode returns B with 2, and the next call returns null.
        cachedNode = (PathNode)contextNode.getNextSibling();
        // search for the next element node
        while(cachedNode != null)
        {
            if(cachedNode.getNodeType() == Node.ELEMENT_NODE)
            {
                currentIndex++;
                break;
            }
            cachedNode = (PathNode)cachedNode.getNextSibling();
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // search for the next element node
        cachedNode = (PathNode)cachedNode.getNextSibling();
        // cachedNode must still hold the node returned by the previous call, so this is called
        // only after a call that returned a non-null node.
        while(cachedNode != null)
        {
            if(cachedNode.getNodeType() == Node.ELEMENT_NODE)
            {
                currentIndex++;
                break;
            }
            cachedNode = (PathNode)cachedNode.getNextSibling();
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        // A size of -1 means not yet counted; later calls return the cached count without walking
        // again.
        if(size != -1)
        {
            return size;
        }
        size = 0;
        short ntype = contextNode.getNodeType();
        if(ntype == Node.ATTRIBUTE_NODE || ntype == 202)
        {
            return size;
        }
        // stop at the context root
        if(contextNode.equals(contextRoot))
        {
            return size;
        }
        PathNode node = (PathNode)contextNode.getNextSibling();
        while(node != null)
        {
            if(node.getNodeType() == Node.ELEMENT_NODE)
            {
                // Only element siblings count, matching what getFirstBooleanNode and getNextNode
                // deliver.
                size++;
            }
            node = (PathNode)node.getNextSibling();
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // The copy is a fresh iterator that carries over none of this iterator's position or
        // cached size.
        return new FollowingSiblingElementIterator();
    }
}
