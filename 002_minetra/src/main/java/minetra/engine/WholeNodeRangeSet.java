/*
 * Turns each location yielded by a source expression into a range that covers the whole node,
 * keeping ranges of node type 301 or 302 as they are. getFirstNode evaluates the source on its own
 * and keeps a single candidate chosen by document-order comparison. getFirstBooleanNode and
 * getNextNode share sourceIterator and step through the locations lazily, one result per location.
 * getSize counts a fresh copy through SortedNodeSet, so this iterator's position is left as it is.
 */
package minetra.engine;

/**
 * Class implementing the whole-node-range function.
 *
 */
public class WholeNodeRangeSet extends XPathNodeIterator
{
    // Parsed members
    private ContextualExpression source;

    // Transient members
    private transient XPathNodeIterator sourceIterator;

    /**
     * Constructor.
     * @param source a Location Expression whose values are to be expanded to whole node ranges.
     */
    public WholeNodeRangeSet (ContextualExpression source)
        throws XPathException
    {
        this.ordered = false;
        this.source = source;
    }

    /**
     * Get first node in resulting nodeset.
     */
    @Override
    public PathNode getFirstNode () throws XPathException
    {
        source.setContext (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue result = source.evaluateInternal ();
        XPathNodeIterator locationSet = result.toSequence ();
        locationSet.reset (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        
        PathNode location = locationSet.getFirstBooleanNode ();
        PathNode oldLocation = null;
        while (location != null)
        {
            // Only locations of other types are wrapped, so a location of type 301 or 302 reaches
            // the comparison unchanged.
            if (location.getNodeType () != 301 &&
                location.getNodeType () != 302)
            {
                BoundaryPoint startPoint = new BoundaryPoint ((PersistentNode) location, 0);
                int endIndex;
                // The end index depends on the start point's kind. For kind 0 it is the
                // string-value length, so a string value of "abc" gives a range from 0 to 3.
                // Otherwise it is the child count, so a node with 2 children gives a range from 0
                // to 2.
                if (startPoint.getKind() == 0)
                {
                    endIndex = location.getStringValue ().length();
                }
                else
                {
                    endIndex = ((PersistentNode) location).getChildCount ();
                }
                BoundaryPoint endPoint = new BoundaryPoint ((PersistentNode) location,
                    endIndex);
                location = new DomRange (startPoint, endPoint);                
            }
            // The kept location is replaced only when compareNodes returns -1 against it. An empty
            // location set leaves oldLocation null.
            if (DocumentOrderComparator.compareNodes (location, oldLocation) == -1)
            {
                oldLocation = location;
            }
            location = locationSet.getNextNode();
        }
        return oldLocation;
    }

    /**
     * Get first node of nodeset, maintaining iteration state.
     */
    @Override
    public PathNode getFirstBooleanNode () throws XPathException
    {
        // The index is reset here so that after the first result it is 1, and each getNextNode
        // call adds one.
        currentIndex = 0;
        source.setContext (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue result = source.evaluateInternal ();
        // sourceIterator is set only here, so getNextNode must not run before this method.
        sourceIterator = result.toSequence ();
        sourceIterator.reset (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        
        cachedNode = sourceIterator.getFirstBooleanNode ();
        if (cachedNode != null)
        {
            if (cachedNode.getNodeType () != 301 &&
                cachedNode.getNodeType () != 302)
            {
                BoundaryPoint startPoint = new BoundaryPoint ((PersistentNode) cachedNode, 0);
                int endIndex;
                if (startPoint.getKind() == 0)
                {
                    endIndex = cachedNode.getStringValue ().length();
                }
                else
                {
                    endIndex = ((PersistentNode) cachedNode).getChildCount ();
                }
                BoundaryPoint endPoint = new BoundaryPoint ((PersistentNode) cachedNode,
                    endIndex);
                cachedNode = new DomRange (startPoint, endPoint);                
            }
            ++currentIndex;
            return cachedNode;
        }
        // A source with no locations ends the iteration at once.
        cachedNode = null;
        return null;
    }

    /**
     * Get next node of nodeset, maintaining iteration state..
     */
    @Override
    public PathNode getNextNode () throws XPathException
    {
        // The source iterator supplies each location in its own order, with no sorting or removal
        // of duplicates at this level.
        cachedNode = sourceIterator.getNextNode ();
        if (cachedNode != null)
        {
            if (cachedNode.getNodeType () != 301 &&
                cachedNode.getNodeType () != 302)
            {
                BoundaryPoint startPoint = new BoundaryPoint ((PersistentNode) cachedNode, 0);
                int endIndex;
                if (startPoint.getKind() == 0)
                {
                    endIndex = cachedNode.getStringValue ().length();
                }
                else
                {
                    endIndex = ((PersistentNode) cachedNode).getChildCount ();
                }
                BoundaryPoint endPoint = new BoundaryPoint ((PersistentNode) cachedNode,
                    endIndex);
                cachedNode = new DomRange (startPoint, endPoint);                
            }
            ++currentIndex;
            return cachedNode;
        }
        cachedNode = null;
        return null;
    }

    /**
     * Get number of nodes in iteration, without affecting internal state.
     */
    @Override
    public int getSize ()
        throws XPathException
    {
        // A size of -1 means the count has not been worked out yet; once computed, the value is
        // reused by later calls.
        if (size != -1)
        {
            return size;
        }
        // Counting runs on a copy, so the cachedNode, currentIndex and sourceIterator of this
        // iterator keep their current values.
        WholeNodeRangeSet mCopy = (WholeNodeRangeSet) copyNodeSet();
        mCopy.reset (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        SortedNodeSet orderedUniqueNodeSet = new SortedNodeSet (mCopy);
        orderedUniqueNodeSet.reset (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        size = orderedUniqueNodeSet.getSize ();
        return size;
    }

    /**
     * @return copy of this IteratorNodeSet.
     */
    @Override
    public XPathNodeIterator copyNodeSet()
        throws XPathException
    {
        // The copy shares the source expression but starts without any iteration state or cached
        // size.
        return new WholeNodeRangeSet (source);
    }
}
