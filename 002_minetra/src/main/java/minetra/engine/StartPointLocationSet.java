/*
 * Iterates the start points of the locations produced by a wrapped expression. Each evaluation
 * sets the expression's context from this iterator's context fields, converts the result to a
 * sequence and resets it. Ranges (type 302) are replaced by their start, node types 1, 3, 7, 8 and
 * 9 by a BoundaryPoint at offset 0, and types 2 and 202 raise XPathException code 19; any other
 * type passes through unchanged. getFirstBooleanNode must run before getNextNode, because only it
 * creates resultSet.
 */
package minetra.engine;

public class StartPointLocationSet extends XPathNodeIterator
{
    private ContextualExpression pathExpr;
    /**
     * Sequence walked by getNextNode; it is set by getFirstBooleanNode and is not serialized.
     */
    private transient XPathNodeIterator resultSet;

    public StartPointLocationSet(ContextualExpression expr) throws XPathException
    {
        ordered = false;
        pathExpr = expr;
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        pathExpr.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue result = pathExpr.evaluateInternal();
        XPathNodeIterator locationSet = result.toSequence();
        locationSet.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        PathNode location = locationSet.getFirstBooleanNode();
        // Starts at null and replaces the kept location whenever
        // DocumentOrderComparator.compareNodes returns -1 for the new one against it; an empty
        // expression result leaves null.
        PathNode oldLocation = null;
        while (location != null)
        {
            switch (location.getNodeType())
            {
                case 302 :
                    location = ((DomRange) location).getLocationStart();
                    break;
                case 1 :
                case 3 :
                case 7 :
                case 8 :
                case 9 :
                    location = new BoundaryPoint((PersistentNode) location, 0);
                    break;
                case 2 :
                case 202 :
                    throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
            }
            if (DocumentOrderComparator.compareNodes(location, oldLocation) == -1)
                oldLocation = location;
            location = locationSet.getNextNode();
        }
        return oldLocation;
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        // Restarts the count and re-evaluates the expression, so each call sees the context fields
        // as they are now.
        currentIndex = 0;
        pathExpr.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue result = pathExpr.evaluateInternal();
        resultSet = result.toSequence();
        resultSet.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        cachedNode = resultSet.getFirstBooleanNode();
        if (cachedNode != null)
        {
            switch (cachedNode.getNodeType())
            {
                case 302 :
                    cachedNode = ((DomRange) cachedNode).getLocationStart();
                    break;
                case 1 :
                case 3 :
                case 7 :
                case 8 :
                case 9 :
                    cachedNode = new BoundaryPoint((PersistentNode) cachedNode, 0);
                    break;
                case 2 :
                case 202 :
                    throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
            }
            // currentIndex counts the positions handed out, reaching 1 after the first.
            currentIndex++;
            return cachedNode;
        }
        else
        {
            cachedNode = null;
            return null;
        }
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // Requires getFirstBooleanNode to have set resultSet.
        cachedNode = resultSet.getNextNode();
        if (cachedNode != null)
        {
            switch (cachedNode.getNodeType())
            {
                case 302 :
                    cachedNode = ((DomRange) cachedNode).getLocationStart();
                    break;
                case 1 :
                case 3 :
                case 7 :
                case 8 :
                case 9 :
                    cachedNode = new BoundaryPoint((PersistentNode) cachedNode, 0);
                    break;
                case 2 :
                case 202 :
                    throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
            }
            currentIndex++;
            return cachedNode;
        }
        else
        {
            cachedNode = null;
            return null;
        }
    }

    @Override
    public int getSize() throws XPathException
    {
        // A size of -1 means not yet computed; later calls return the cached count.
        if (size != -1)
            return size;
        // Counts through a fresh copy, reset to the same context and wrapped in SortedNodeSet, so
        // this iterator's own position and resultSet are not disturbed.
        StartPointLocationSet mCopy = (StartPointLocationSet) copyNodeSet();
        mCopy.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        SortedNodeSet orderedUniqueNodeSet = new SortedNodeSet(mCopy);
        orderedUniqueNodeSet.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        size = orderedUniqueNodeSet.getSize();
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // The copy shares the same expression object and starts with no resultSet.
        return new StartPointLocationSet(pathExpr);
    }
}
