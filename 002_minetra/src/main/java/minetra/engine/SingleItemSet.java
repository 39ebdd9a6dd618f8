/*
 * Iterator whose only possible member is the context binding's origin node. getSize recomputes its
 * answer on each call instead of caching it, and copyNodeSet returns a new instance from the
 * no-argument constructor.
 */
package minetra.engine;

public class SingleItemSet extends XPathNodeIterator
{
    public SingleItemSet() throws XPathException
    {}

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        currentIndex = 0;
        // The set is just the origin node: one node, or none when there is none.
        cachedNode = (PathNode) contextBinding.getOriginNode();
        if (cachedNode != null)
            currentIndex++;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // Any call after the first ends the set, even when the first call found no node.
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        size = 0;
        if (contextBinding.getOriginNode() != null)
            size = 1;
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        return new SingleItemSet();
    }

}
