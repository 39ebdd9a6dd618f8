package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;

/**
 * Iterator yielding at most one node that matches the schema type.
 */
public class TypedParentIterator extends TypedItem
{
	public TypedParentIterator(final short schematype)
			throws XPathException
	{
		super(schematype);
	}

	@Override
	public PathNode getFirstNode()
			throws XPathException
	{
		// Both entry points share one path because at most one node can ever match.
		return getFirstBooleanNode();
	}

	@Override
	public PathNode getFirstBooleanNode()
			throws XPathException
	{
		// Yields at most the one node above the context node, and only when its type matches.
		currentIndex = 0;
		final short cType;

		// Get node
		if (contextNode.getNodeType() == MinetraLocationIf.POINT)
			cachedNode = contextNode.getLocationEnd();
		else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
			cachedNode = contextNode.getLocationStart().getLocationEnd();
		else
			cachedNode = contextNode.getAxisParent(contextRoot);

		// A null parent leaves currentIndex at 0 and yields an empty result.
		if (cachedNode == null) return cachedNode;
		cType = cachedNode.getNodeType();

		// Type 3 also accepts type 4 nodes; every other type must match exactly.
		if (schemaType == 3)
		{
			if (cType == 3
					|| cType == 4)
				currentIndex++; // we have the first element so increment index
			else
				cachedNode = null;
		}
		else
		{ // other node types must match exactly
			if (cType == schemaType)
				currentIndex++; // we have the first element so increment index
			else
				cachedNode = null;
		}
		return cachedNode;
	}

	@Override
	public PathNode getNextNode()
			throws XPathException
	{
		// There is only one matching node, so no more follow
		cachedNode = null;
		// currentIndex is not touched, so it stays 1 after a match and 0 otherwise.
		return cachedNode;
	}

	@Override
	public int getSize()
			throws XPathException
	{
		// The result is cached; -1 marks a size that has not been computed yet.
		if (size != -1) return size;// we already calculated the size

		// Unlike TypedSelfIterator, size is set to 0 before any check, so a non-match is cached
		// too and later calls return at once.
		size = 0;
		PathNode cNode;
		final short cType;

		// Get node
		if (contextNode.getNodeType() == MinetraLocationIf.POINT)
			cNode = contextNode.getLocationEnd();
		else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
			cNode = contextNode.getLocationStart().getLocationEnd();
		else
			cNode = contextNode.getAxisParent(contextRoot);

		if (cNode == null) return size;
		cType = cNode.getNodeType();

		if (schemaType == 3)
		{
			if (cType == 3
					|| cType == 4) size = 1;
		}
		else
		{ // other node types must match exactly
			if (cType == schemaType) size = 1;
		}
		return size;
	}

	@Override
	public XPathNodeIterator copyNodeSet()
			throws XPathException
	{
		// The copy is built from the schema type alone, so it carries no cached node, index or
		// size from this iterator.
		return new TypedParentIterator(schemaType);
	}
}
