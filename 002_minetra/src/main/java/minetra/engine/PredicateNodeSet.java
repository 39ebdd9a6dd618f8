/*
 * Yields the nodes of an inner iterator for which the predicate is true, evaluating the predicate
 * with each candidate as context node and the inner iterator's index as its position. When
 * positions are needed and the inner set is unordered, the constructor wraps it in a SortedNodeSet
 * so positions follow sorted order. currentIndex counts the nodes returned so far.
 */
package minetra.engine;

/**
 * Node set filtered by a predicate.
 */
public class PredicateNodeSet extends XPathNodeIterator {

	private ContextualExpression predicate;
	private XPathNodeIterator inner;
	private boolean positionAsked;
	
	public PredicateNodeSet(ContextualExpression predicate, XPathNodeIterator nodeSet, boolean positionAsked) throws XPathException {
		this.predicate = predicate;
		this.ordered = nodeSet.isOrdered();
		// If the position is needed, the nodes must be sorted first
		this.positionAsked = positionAsked;
		if (positionAsked && !ordered) {
			this.inner = new SortedNodeSet(nodeSet);
			ordered = true;
		} else {
			this.inner = nodeSet;
		}
	}
	
	@Override
	public PathNode getFirstNode() throws XPathException {
		if (ordered) {
			return getFirstBooleanNode();
		}
		
		// Needed!
		PathNode oldNode = null;
		currentIndex = 0;
		inner.reset(contextBinding,contextNode,contextPosition,contextNodeSet,contextRoot);
		PathNode node = inner.getFirstBooleanNode();
		while(node != null) {
			// Nodes for which compareNodes(best, node) is -1 are skipped without running the
			// predicate, and any other match replaces best. If -1 means the first argument comes
			// first, the result is the earliest matching node in document order, whatever order
			// the inner set has.
			if (oldNode != null && DocumentOrderComparator.compareNodes(oldNode, node) == -1) {
				node = inner.getNextNode();
				continue;
			}
			predicate.setContext(contextBinding, node, inner.getIndex(), inner, contextRoot);
			AbstractValue value = predicate.evaluateInternal();
			if (value.getBooleanValue()) {
				oldNode = node;
			}
			node = inner.getNextNode();
		}
		// currentIndex becomes 1 only when some node matched.
		if (oldNode != null) {
			currentIndex++;
		}
		return oldNode;
	}
	
	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		currentIndex = 0;
		// Needed!
		inner.reset(contextBinding,contextNode,contextPosition,contextNodeSet,contextRoot);
		cachedNode = inner.getFirstBooleanNode();
		while(cachedNode != null) {
			predicate.setContext(contextBinding, cachedNode, inner.getIndex(), inner, contextRoot);
			AbstractValue value = predicate.evaluateInternal();
			if (value.getBooleanValue()) {
				currentIndex++;
				return cachedNode;
			}
			cachedNode = inner.getNextNode();
		}
		return cachedNode;
	}
	
	@Override
	public PathNode getNextNode() throws XPathException {
		cachedNode = inner.getNextNode();
		while(cachedNode != null) {
			predicate.setContext(contextBinding, cachedNode, inner.getIndex(), inner, contextRoot);
			AbstractValue value = predicate.evaluateInternal();
			if (value.getBooleanValue()) {
				currentIndex++;
				return cachedNode;
			}
			cachedNode = inner.getNextNode();
		}
		return cachedNode;
	}
	
	@Override
	public int getSize() throws XPathException {
		// size is inherited; -1 means not yet counted, and the count is kept after the first call.
		if (size != -1) {
            return size;
        }
		// Need to make and order a copy
		XPathNodeIterator fresh = inner.copyNodeSet();
		// Needed!
		fresh.reset(contextBinding,contextNode,contextPosition,contextNodeSet,contextRoot);
		if (!fresh.isOrdered()) {
			fresh = new SortedNodeSet(fresh);
			// Needed!
			fresh.reset(contextBinding,contextNode,contextPosition,contextNodeSet,contextRoot);
		}
		// The count runs on the copy, so the position of inner used by getFirstBooleanNode and
		// getNextNode is left where it was.
		size = 0;
		PathNode node = fresh.getFirstBooleanNode();
		while(node != null) {
			predicate.setContext(contextBinding, node, fresh.getIndex(), fresh, contextRoot);
			AbstractValue value = predicate.evaluateInternal();
			if (value.getBooleanValue()) {
                size++;
            }
			node = fresh.getNextNode();
    	}
		return size;
	}
	
	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		return new PredicateNodeSet(predicate, inner.copyNodeSet(), positionAsked);
	}
}
