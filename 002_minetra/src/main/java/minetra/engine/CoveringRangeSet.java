/*
 * Turns the node sequence produced by an operand expression into the text ranges of those nodes.
 * The operand is evaluated with this iterator's context each time iteration starts.
 * getFirstBooleanNode and getNextNode then walk that sequence, returning getTextRange of each node
 * and skipping nodes that have no range. getFirstNode instead scans the whole sequence and returns
 * one range chosen by DocumentOrderComparator.compareRanges. getNextNode relies on the sequence
 * that getFirstBooleanNode stored, so getFirstBooleanNode must be called first.
 */
package minetra.engine;

public class CoveringRangeSet extends XPathNodeIterator {
    private ContextualExpression operand;
    private transient PathNode currentNode;
    private transient XPathNodeIterator currentSet;

    public CoveringRangeSet(ContextualExpression arg) throws XPathException {
        // Marks the output as unordered; ranges come out in the operand's sequence order, not
        // sorted.
        ordered = false;
        operand = arg;
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        operand.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue result = operand.evaluateInternal();
        XPathNodeIterator locationSet = result.toSequence();
        locationSet.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);

        PathNode location = locationSet.getFirstBooleanNode();

        DomRange range;

        DomRange oldRange = null;
        while (location != null) {
            range = location.getTextRange();
            // A range replaces the current pick only when compareRanges returns -1 against it, so
            // the range that compares lowest is returned; an empty sequence returns null.
            if (DocumentOrderComparator.compareRanges(range, oldRange) == -1)
                oldRange = range;
            location = locationSet.getNextNode();
        }
        return oldRange;
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;
        operand.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue result = operand.evaluateInternal();
        currentSet = result.toSequence();
        currentSet.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        currentNode = currentSet.getFirstBooleanNode();
        while (currentNode != null) {
            // cachedNode and currentIndex change only for ranges actually returned, so skipped
            // nodes do not count toward the position.
            cachedNode = currentNode.getTextRange();
            if (cachedNode != null) {
                currentIndex++;
                return cachedNode;
            }
            currentNode = currentSet.getNextNode();
        }
        cachedNode = null;
        return null;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        currentNode = currentSet.getNextNode();
        while (currentNode != null) {
            cachedNode = currentNode.getTextRange();
            if (cachedNode != null) {
                currentIndex++;
                return cachedNode;
            }
            currentNode = currentSet.getNextNode();
        }
        cachedNode = null;
        return null;
    }

    @Override
    public int getSize() throws XPathException {
        if (size != -1) {
            return size;
        }
        // Counting runs on a fresh copy wrapped in SortedNodeSet, so this iterator's position and
        // currentSet stay as they are; the count is cached in size, where -1 means not yet
        // counted.
        CoveringRangeSet mCopy = (CoveringRangeSet) copyNodeSet();
        mCopy.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        SortedNodeSet orderedUniqueNodeSet = new SortedNodeSet(mCopy);
        orderedUniqueNodeSet.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        size = orderedUniqueNodeSet.getSize();
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new CoveringRangeSet(operand);
    }
}
