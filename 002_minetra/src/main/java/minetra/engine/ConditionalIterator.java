/*
 * Node iterator that yields the body's nodes only when a condition holds in the current context,
 * and nothing otherwise. Each first-node call and each size count sets the condition's context,
 * evaluates it, and resets the body to the same context; the stored outcome gates the next-node
 * calls that follow. When positions are requested over an unordered body, the body is sorted
 * first.
 */
package minetra.engine;

/**
 * Creates an iterator that checks if the condition is true before creating the body iterator.
 */
public class ConditionalIterator extends XPathNodeIterator
{
    private ContextualExpression condition;
    private XPathNodeIterator body;
    private boolean conditionResult, positionAsked;

    public ConditionalIterator(ContextualExpression condition, XPathNodeIterator body, boolean positionAsked)
            throws XPathException
    {
        this.condition = condition;
        this.ordered = body.isOrdered();
        this.positionAsked = positionAsked;
        // Positional access needs document order, so an unordered body is wrapped in a
        // SortedNodeSet and the iterator then reports itself as ordered.
        if (positionAsked && !this.ordered)
        {
            this.body = new SortedNodeSet(body);
            this.ordered = true;
        }
        else
            this.body = body;
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        // Ordered iterators take the path that also counts positions.
        if (ordered)
            return getFirstBooleanNode();

        PathNode oldNode = null;
        condition.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue result = condition.evaluateInternal();
        conditionResult = result.getBooleanValue();
        if (!conditionResult)
            return null;

        body.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        return body.getFirstNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        condition.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue result = condition.evaluateInternal();
        conditionResult = result.getBooleanValue();
        currentIndex = 0;
        if (!conditionResult)
        {
            cachedNode = null;
            return cachedNode;
        }
        body.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        cachedNode = body.getFirstBooleanNode();
        if (cachedNode != null)
        {
            currentIndex++;
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // conditionResult comes from the last first-node or size call, so one of them must run
        // before this.
        if (!conditionResult)
        {
            cachedNode = null;
            return null;
        }

        cachedNode = body.getNextNode();
        if (cachedNode != null)
        {
            currentIndex++;
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        // -1 marks an uncounted size; once it is counted, later calls skip the condition.
        if (size != -1)
            return size;
        condition.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue result = condition.evaluateInternal();
        conditionResult = result.getBooleanValue();
        if (!conditionResult)
        {
            size = 0;
        }
        else
        {
            body.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
            size = body.getSize();
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // The condition object is shared with the copy, while the body is copied.
        return new ConditionalIterator(condition, body.copyNodeSet(), positionAsked);
    }
}
