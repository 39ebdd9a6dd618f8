/*
 * Evaluates a self step filtered by node type. It yields at most one node: the context node, or
 * the start of a range when the context is a range, and only when that node's type matches
 * schemaType. A schemaType of 3 also accepts nodes of type 4. The inherited size field caches the
 * count, with -1 meaning not yet computed.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;

public class TypedSelfIterator extends TypedItem
{
    public TypedSelfIterator(short type) throws XPathException
    {
        super(type);
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        // Resets the position so a restart begins again at zero. currentIndex becomes 1 only on a
        // match.
        currentIndex = 0;
        if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
        {
            cachedNode = contextNode.getLocationStart();
        }
        else
        {
            cachedNode = contextNode;
        }
        short type = cachedNode.getNodeType();
        if (schemaType == 3)
        {
            if (type == 3 || type == 4)
            {
                currentIndex++;
                return cachedNode;
            }
        }
        else
        {
            if (type == schemaType)
            {
                currentIndex++;
                return cachedNode;
            }
        }
        // When there is no match, cachedNode is left null, so the caller sees an empty result.
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // The self axis never has a second node, so each call ends the iteration.
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        if (size != -1)
        {
            return size;
        }
        PathNode node;
        if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
        {
            node = contextNode.getLocationStart();
        }
        else
        {
            node = contextNode;
        }
        short type = node.getNodeType();
        if (schemaType == 3)
        {
            if (type == 3 || type == 4)
            {
                size = 1;
            }
        }
        else if (type == schemaType)
        {
            size = 1;
        }
        // When nothing matched, size stays -1 and 0 is returned, so the check above runs again on
        // every call. A match caches 1.
        return size == -1 ? 0 : size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // Only the type filter is passed to the new iterator.
        return new TypedSelfIterator(schemaType);
    }
}
