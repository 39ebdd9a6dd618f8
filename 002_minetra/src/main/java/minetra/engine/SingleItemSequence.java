/*
 * Node iterator over exactly one node. The first call returns it, getNextNode always returns null,
 * and the size is always 1.
 */
package minetra.engine;

public class SingleItemSequence extends XPathNodeIterator
{
	private PathNode node;
	
	public SingleItemSequence(PathNode node)
	{
		this.node = node;
	}

	public PathNode getFirstNode() throws XPathException
	{
		return node;
	}

	public PathNode getFirstBooleanNode() throws XPathException
	{
		// This also sets the inherited cache fields, marking the single node as already consumed
		// at index 1.
		cachedNode = node;
		currentIndex = 1;
		return cachedNode;
	}

	public PathNode getNextNode() throws XPathException
	{
		return null;
	}

	public int getSize() throws XPathException
	{
		return 1;
	}

	public XPathNodeIterator copyNodeSet() throws XPathException
	{
		return new SingleItemSequence(node);
	}
}
