/*
 * Iterates a set that holds only the context root. Both first-node calls return contextRoot with
 * index 1, getNextNode always yields null, and getSize reports 1.
 */
package minetra.engine;

/*
 * ContextRootIterator
 * Iterator over a single node, the context root
 */
public class ContextRootIterator extends XPathNodeIterator
{
    public ContextRootIterator() throws XPathException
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
    	cachedNode = contextRoot;
        currentIndex = 1;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        return null;
    }

    @Override
    public int getSize() throws XPathException
    {
        size = 1;
        return size;
    }
    
    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
	{
		// The copy starts with no cached node and takes its root from the context it is later
		// given.
		return new ContextRootIterator();
	}
}
