/*
 * Applies a predicate to each node of an underlying node set in document order, wrapping unordered
 * input in a SortedNodeSet first. Each candidate becomes the predicate's context, together with
 * its index in the input. A numeric result keeps the node only when that number equals the index;
 * any other result is judged by its boolean value. getFirstBooleanNode resets the input and must
 * come before getNextNode, while getSize counts matches on a copy.
 */
package minetra.engine;

/*
 * FilterIterator applies a filter to a node-set
 */

public class FilterIterator extends XPathNodeIterator
{
    private ContextualExpression predicate;
    private XPathNodeIterator nodeSet;

    public FilterIterator(ContextualExpression predicate, XPathNodeIterator nodeSet) throws XPathException
    {
        this.predicate = predicate;

        if (!nodeSet.isOrdered())
            this.nodeSet = new SortedNodeSet(nodeSet);
        else
            this.nodeSet = nodeSet;
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
    	return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        // currentIndex counts accepted nodes, not input positions, so it is 1 after the first
        // match.
        currentIndex = 0;
        nodeSet.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        cachedNode = nodeSet.getFirstBooleanNode();
        while (cachedNode != null) {
            predicate.setContext(contextBinding, cachedNode, nodeSet.getIndex(), nodeSet, contextRoot);
            AbstractValue result = predicate.evaluateInternal();
            boolean bVal = false;
            // a numeric predicate selects by position
            if (result.getType() == 4) {
                // For a predicate [2] over input nodes a, b and c, the result is 2 each time, and
                // only b, at input index 2, is kept.
                if (nodeSet.getIndex() == result.getNumberValue())
                    bVal = true;
            }
            else
                bVal = result.getBooleanValue();
            if (bVal) {
                currentIndex++;
                return cachedNode;
            }
            cachedNode = nodeSet.getNextNode();
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // Continues from the input's current position, so it relies on an earlier
        // getFirstBooleanNode having reset the input.
        cachedNode = nodeSet.getNextNode();
        while (cachedNode != null) {
            predicate.setContext(contextBinding, cachedNode, nodeSet.getIndex(), nodeSet, contextRoot);
            AbstractValue result = predicate.evaluateInternal();
            boolean bVal = false;
            if (result.getType() == 4) {
                if (nodeSet.getIndex() == result.getNumberValue())
                    bVal = true;
            }
            else
                bVal = result.getBooleanValue();
            if (bVal) {
                currentIndex++;
                return cachedNode;
            }
            cachedNode = nodeSet.getNextNode();
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        // -1 means not yet counted; once counted, the value is returned without walking again.
        if (size != -1)
            return size;
        // Counting on a copy leaves the shared input's position unchanged, so an iteration in
        // progress can go on after getSize.
        XPathNodeIterator nodeSetCopy = nodeSet.copyNodeSet();
        nodeSetCopy.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        // The copy is sorted again when it is unordered, so its indexes match those the iteration
        // methods see.
        if (!nodeSetCopy.isOrdered()) {
        	nodeSetCopy = new SortedNodeSet(nodeSetCopy);
        	nodeSetCopy.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        }
        PathNode cNode;
        size = 0;
        cNode = nodeSetCopy.getFirstBooleanNode();
        while (cNode != null) {
            predicate.setContext(contextBinding, cNode, nodeSetCopy.getIndex(), nodeSetCopy, contextRoot);
            AbstractValue result = predicate.evaluateInternal();
            boolean bVal = false;
            if (result.getType() == 4) {
                // As in the iteration methods, this compares without casting to int, so a
                // fractional number matches no position.
                if (nodeSetCopy.getIndex() == result.getNumberValue())
                    bVal = true;
            }
            else
                bVal = result.getBooleanValue();
            if (bVal)
                size++;
            cNode = nodeSetCopy.getNextNode();
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
	{
		// The copy shares the same predicate object but gets its own copy of the input, which the
		// constructor sorts if it is unordered.
		return new FilterIterator(predicate, nodeSet.copyNodeSet());
	}

}
