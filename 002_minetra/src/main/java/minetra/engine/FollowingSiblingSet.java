/*
 * Walks the following siblings of the context node one at a time and counts the nodes visited in
 * currentIndex. An attribute or namespace context node, or a context node equal to the context
 * root, yields no siblings. getSize applies the same rules and caches its count in size.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

public class FollowingSiblingSet extends XPathNodeIterator
{

    public FollowingSiblingSet() throws XPathException
    {}

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        // Restarting resets the position; a first sibling, if present, sets currentIndex to 1.
        currentIndex = 0;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
        {
            cachedNode = null;
            return cachedNode;
        }
        if (contextNode.equals(contextRoot))
        {
            cachedNode = null;
            return cachedNode;
        }
        cachedNode = (PathNode) contextNode.getNextSibling();
        if (cachedNode != null)
            currentIndex++;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // Requires that the previous call returned a node, since cachedNode is read without a null
        // check.
        cachedNode = (PathNode) cachedNode.getNextSibling();
        if (cachedNode != null)
            currentIndex++;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        // -1 means not counted yet; a context node with three later siblings gives 3, which is
        // then reused.
        if (size != -1)
            return size;
        size = 0;
        PathNode cNode;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
            return size;
        if (contextNode.equals(contextRoot))
            return size;
        for (cNode = (PathNode) contextNode.getNextSibling(); cNode != null; cNode = (PathNode) cNode.getNextSibling())
            size++;

        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // A fresh instance from the no-argument constructor; none of this iterator's fields are
        // passed to it.
        return new FollowingSiblingSet();
    }

}
