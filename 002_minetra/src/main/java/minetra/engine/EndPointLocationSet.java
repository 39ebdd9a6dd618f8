package minetra.engine;

/**
 * Location Set class to handle "end-point" XPointer function calls.
 */
public class EndPointLocationSet extends XPathNodeIterator {

	private ContextualExpression source;

	/**
	 * Transient and never copied; each getFirstBooleanNode rebuilds it from the current context.
	 */
	private transient XPathNodeIterator locations;

	/**
	 * Create an instance of this class
	 * 
	 * @param expression
	 *            node set of location paths
	 */
	public EndPointLocationSet(ContextualExpression expression)
			throws XPathException {
		// Points come out in source order, unsorted; getSize sorts and de-duplicates a copy before
		// counting.
		ordered = false;
		source = expression;
	}

	@Override
	public PathNode getFirstNode() throws XPathException {
		// Copies share this source expression, so the context must be set again right before every
		// evaluation.
		source.setContext(contextBinding, contextNode, contextPosition,
				contextNodeSet, contextRoot);
		// evaluate node set with given expression
		AbstractValue result = source.evaluateInternal();
		// convert result to location set
		XPathNodeIterator locationSet = result.toSequence();
		locationSet.reset(contextBinding, contextNode,
				contextPosition, contextNodeSet, contextRoot);
		// first node of location set
		PathNode s = locationSet.getFirstBooleanNode();
		// iterate over nodes and select smallest result
		PathNode result2 = null;
		// Keeps the earliest point in document order; each point replaces the current one when the
		// comparison returns -1, starting from null.
		for (; s != null; s = locationSet.getNextNode()) {
			// No default branch: nodes of any other type pass through as they are.
			switch (s.getNodeType()) {
			// Types 1 and 9 map to a point after the last child, and 3, 7, 8 to a point after the
			// last character.
			case 1:
			case 9:
				/* node, document or document-node */
				s = new BoundaryPoint((PersistentNode) s, ((PersistentNode) s).getChildCount());
				break;
			case 3:
			case 7:
			case 8:
				/* text, processing instruction, comment */
				s = new BoundaryPoint((PersistentNode) s, s.getStringValue().length());
				break;
			// Types 2 and 202 cannot supply a point and fail with error 19.
			case 2:
			case 202:
				throw new XPathException(
						19,
						"START POINT OF WRONG LOCATION TYPE REQUESTED");
			// For type 302 a range gives its end bound, not its start.
			case 302:
				/* range */
				s = ((DomRange) s).getEndBound();
				break;
			}
			/* compare size */
			if (DocumentOrderComparator.compareNodes(s, result2) == -1) {
				result2 = s;
			}
			/* iterate over node set until the end */
		}

		return result2;
	}

	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		// initialize counter
		currentIndex = 0;
		// re-evaluate node set with given expression
		source.setContext(contextBinding, contextNode, contextPosition,
				contextNodeSet, contextRoot);
		// evaluate node set with given expression
		AbstractValue result = source.evaluateInternal();
		// convert result to location set for internal handling
		locations = result.toSequence();
		locations.reset(contextBinding, contextNode,
				contextPosition, contextNodeSet, contextRoot);
		// Re-evaluates the source on each restart, so results follow the current context;
		// getNextNode depends on the locations set built here.
		cachedNode = locations.getFirstBooleanNode();

		if (cachedNode != null) {
			switch (cachedNode.getNodeType()) {
			case 1:
			case 9:
				/* node, document or document-node */
				cachedNode = new BoundaryPoint((PersistentNode) cachedNode,
						((PersistentNode) cachedNode).getChildCount());
				break;
			case 3:
			case 7:
			case 8:
				/* text, processing instruction, comment */
				cachedNode = new BoundaryPoint((PersistentNode) cachedNode, cachedNode
						.getStringValue().length());
				break;
			case 2:
			case 202:
				throw new XPathException(
						19,
						"START POINT OF WRONG LOCATION TYPE REQUESTED");
			case 302:
				/* range */
				cachedNode = ((DomRange) cachedNode).getEndBound();
				break;
			}

			// currentIndex is 1 after the first node and rises by one with each later node.
			currentIndex++;
			return cachedNode;
		} else {
			cachedNode = null;
			return null;
		}
	}

	@Override
	public PathNode getNextNode() throws XPathException {
		// Only valid after getFirstBooleanNode, the sole place that assigns locations.
		cachedNode = locations.getNextNode();
		if (cachedNode != null) {
			switch (cachedNode.getNodeType()) {
			case 1:
			case 9:
				/* node, document or document-node */
				cachedNode = new BoundaryPoint((PersistentNode) cachedNode,
						((PersistentNode) cachedNode).getChildCount());
				break;
			case 3:
			case 7:
			case 8:
				/* text, processing instruction, comment */
				cachedNode = new BoundaryPoint((PersistentNode) cachedNode, cachedNode
						.getStringValue().length());
				break;
			case 2:
			case 202:
				throw new XPathException(
						19,
						"START POINT OF WRONG LOCATION TYPE REQUESTED");
			case 302:
				/* range */
				cachedNode = ((DomRange) cachedNode).getEndBound();
				break;
			}

			currentIndex++;
			return cachedNode;
		} else {
			cachedNode = null;
			return null;
		}
	}

	@Override
	public int getSize() throws XPathException {
		// -1 marks a size not yet worked out.
		if (size != -1) {
			return size;
		} else {
			// Size is worked out on a fresh copy through a sorted, de-duplicated set, so duplicate
			// points count once; the result is cached until size is reset to -1.
			EndPointLocationSet mCopy = (EndPointLocationSet) copyNodeSet();
			mCopy.reset(contextBinding, contextNode, contextPosition,
					contextNodeSet, contextRoot);
			SortedNodeSet orderedUniqueNodeSet = new SortedNodeSet(mCopy);
			orderedUniqueNodeSet.reset(contextBinding, contextNode,
					contextPosition, contextNodeSet, contextRoot);
			size = orderedUniqueNodeSet.getSize();

			return size;
		}
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		// create a copy
		return new EndPointLocationSet(source);
	}
}
