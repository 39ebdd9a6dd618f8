package minetra.engine;

/**
 * Keeps nodes whose position in the sequence equals the predicate's numeric result, so [3] keeps
 * only the third node. The input is sorted first when it is not already ordered, since positions
 * must follow document order.
 */
public class PositionFilter extends XPathNodeIterator {
    private ContextualExpression predicate;
    private XPathNodeIterator sequence;
    
    public PositionFilter(ContextualExpression predicate, XPathNodeIterator sequence)
        throws XPathException {
        this.predicate = predicate;
        if (!sequence.isOrdered()) {
            this.sequence = new SortedNodeSet(sequence);
        }
        else {
            this.sequence = sequence;
        }
    }
    
    /**
     * Returns the first node.
     */
    @Override
    public PathNode getFirstNode()
        throws XPathException {
        //return the first node which is in the node set and is not filtered out by the predicate expression
        return getFirstBooleanNode();
    }
    
    /**
     * Returns the first node.
     */
    @Override
    public PathNode getFirstBooleanNode()
        throws XPathException {
        //return the first node which is in the node set and is not filtered out by the predicate expression
        currentIndex = 0;
        // The inner sequence is restarted with this filter's context before scanning from its
        // first node.
        sequence.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        cachedNode = sequence.getFirstBooleanNode();
        while (cachedNode != null) {
            predicate.setContext(contextBinding, cachedNode, sequence.getIndex(), sequence, contextRoot);
            AbstractValue result = predicate.evaluateInternal();
            // The number is compared without truncation, as getSize does, so a result of 2.7
            // matches no position.
            if (sequence.getIndex() == result.getNumberValue()) {
                currentIndex += 1;
                return cachedNode;
            }
            else {
                cachedNode = sequence.getNextNode();
            }
        }
        return cachedNode;
    }
    
    /**
     * Returns the next node.
     */
    @Override
    public PathNode getNextNode()
        throws XPathException {
        //try the next node in node set and  return it if it is not filtered out by the predicate expression
        cachedNode = sequence.getNextNode();
        while (cachedNode != null) {
            predicate.setContext(contextBinding, cachedNode, sequence.getIndex(), sequence, contextRoot);
            AbstractValue result = predicate.evaluateInternal();
            if (sequence.getIndex() == result.getNumberValue()) {
                currentIndex += 1;
                return cachedNode;
            }
            else {
                cachedNode = sequence.getNextNode();
            }
        }
        return cachedNode;
    }
    
    /**
     * Returns the size of the path i.e. the nr of nodes that would have been returned had we scanned the path
     */
    @Override
    public int getSize()
        throws XPathException {
        // The size is cached after the first call; -1 means not yet computed.
        if (size != -1) {
            return size;
        }
        //use node set copy because we don't want to influence the current position
        XPathNodeIterator nodeSetCopy = sequence.copyNodeSet();
        nodeSetCopy.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        size = 0;
        PathNode cNode = nodeSetCopy.getFirstBooleanNode();
        while (cNode != null) {
            predicate.setContext(contextBinding, cNode, nodeSetCopy.getIndex(), nodeSetCopy, contextRoot);
            AbstractValue result = predicate.evaluateInternal();
            if (nodeSetCopy.getIndex() == result.getNumberValue()) {
                size++;
            }
            cNode = nodeSetCopy.getNextNode();
        }
        return size;
    }
    
    /**
     * Makes a copy of the current node set
     */
    @Override
    public XPathNodeIterator copyNodeSet()
        throws XPathException {
        return new PositionFilter(predicate, sequence.copyNodeSet());
    }
}
