package minetra.engine;

import org.w3c.dom.Node;

/**
 * Class implementing the substring-range function.
 */
public class SubstringRangeSet extends XPathNodeIterator
{
    // Parsed members
    private ContextualExpression locationSource;
    private ContextualExpression targetSource;
    private ContextualExpression startSource;
    private ContextualExpression endSource;

    // Transient members
    private transient int searchFrom;
    /**
     * Search state carried from getFirstBooleanNode into getNextNode: the current location, its
     * string value and the index where the next indexOf starts.
     */
    private transient PathNode currentLocation;
    private transient XPathNodeIterator sourceIterator;
    private transient String currentText;
    private transient String target;
    private transient int startOffset;
    private transient int endOffset;

    /**
     * Constructor taking expressions for all arguments.
     * @param locationSource Expression yielding a collection of locations to search for substring.
     * @param targetSource Expression yielding a string to search for.
     * @param startSource Expression yielding a position in the source.
     * @param endSource Expression yielding a position in the source.
     */
    public SubstringRangeSet (ContextualExpression locationSource,
        ContextualExpression targetSource,
        ContextualExpression startSource,
        ContextualExpression endSource)
        throws XPathException
    {
        this.locationSource = locationSource;
        this.targetSource = targetSource;
        this.startSource = startSource;
        this.endSource = endSource;
        // Matches are produced location by location, not in document order.
        this.ordered = false;
    }

    /**
     * Get first node in resulting nodeset.
     */
    @Override
    public PathNode getFirstNode () throws XPathException
    {
        // Scans all matches in all locations and keeps the earliest in document order; null when
        // nothing matches.
        PathNode oldRange = null;

        locationSource.setContext (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue locationSetArgResult = locationSource.evaluateInternal ();
        XPathNodeIterator locationSet = locationSetArgResult.toSequence ();
        locationSet.reset (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);

        // Determine the target string to look for
        targetSource.setContext (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue stringArgResult = targetSource.evaluateInternal ();
        String targetValue = stringArgResult.getStringValue ();

        // Find the starting position from which the substring will be evaluated
        // Consistent with substring function, anything less than 1 gives 1
        int start = 1;
        // By default, the substring continues to the end of the string
        int end = -1;
        if (startSource != null)
        {
            startSource.setContext (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
            AbstractValue startArgResult = startSource.evaluateInternal ();
            // The int cast truncates and a NaN casts to 0, so 0.7, NaN and negatives all become 1.
            start = (int) startArgResult.getNumberValue();
            if (start <= 0)
            {
                start = 1;
            }
        }
        // Find the ending offset if any from which the substring will be extracted.
        // By default the substring goes to the end of the string.
        if (endSource != null)
        {
            endSource.setContext (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
            AbstractValue endArgResult = endSource.evaluateInternal ();
            // A NaN end also casts to 0, which yields a collapsed range.
            end = (int) endArgResult.getNumberValue ();
        }

        PathNode location = locationSet.getFirstBooleanNode ();
        while (location != null)
        {
            // Search inside the string-value of the location
            String stringValue = location.getStringValue ();

            int fromIndex = 0;
            // An empty string value yields no ranges; an empty target matches at every index from
            // 0 to length - 1.
            while (fromIndex < stringValue.length ())
            {
                int position = stringValue.indexOf (targetValue, fromIndex);
                if (position == -1)  break;

                // start shifts the range from the match: target "cd" in "abcdef" is found at 2, so
                // start 1 gives index 2 and start 2 gives index 3.
                int startIndex = position + start - 1;
                BoundaryPoint startPoint = toPoint (location, startIndex, true);
                BoundaryPoint endPoint = null;
                if (end == 0)
                {
                    // An end of 0 gives a collapsed range at the start point.
                    endPoint = new BoundaryPoint (startPoint.getLocationEnd(), startPoint.getIndex());
                }
                else
                {
                    if (end == -1)
                    {
                        // The default length is the target's, so "cd" at index 2 gives endIndex 4
                        // and the range covers "cd". The value then stays for later matches.
                        end = targetValue.length();
                    }
                    int endIndex = startIndex + end;
                    endPoint = toPoint (location, endIndex, false);
                }
                PathNode newRange = new DomRange (startPoint,
                    endPoint);
                if (DocumentOrderComparator.compareNodes (newRange, oldRange) == -1)
                {
                    oldRange = newRange;
                }
                // Advancing by one lets matches overlap: "aa" in "aaa" matches at 0 and 1.
                fromIndex = position + 1;
            }
            
            location = locationSet.getNextNode();
        }
        return oldRange;
    }

    /**
     * Get first node of nodeset, maintaining iteration state.
     */
    @Override
    public PathNode getFirstBooleanNode () throws XPathException
    {
        locationSource.setContext (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue locationSetArgResult = locationSource.evaluateInternal ();
        // Each call re-evaluates every argument and restarts from the first location.
        sourceIterator = locationSetArgResult.toSequence ();
        sourceIterator.reset (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);

        // Determine the target string to look for
        targetSource.setContext (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        AbstractValue stringArgResult = targetSource.evaluateInternal ();
        target = stringArgResult.getStringValue ();

        // Find the starting position from which the substring will be evaluated
        // Consistent with substring function, anything less than 1 gives 1
        startOffset = 1;
        // By default, the substring continues to the end of the string
        endOffset = -1;
        if (startSource != null)
        {
            startSource.setContext (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
            AbstractValue startArgResult = startSource.evaluateInternal ();
            startOffset = (int) startArgResult.getNumberValue();
            if (startOffset <= 0)
            {
                startOffset = 1;
            }
        }
        // Find the ending offset if any from which the substring will be extracted.
        // By default the substring goes to the end of the string.
        if (endSource != null)
        {
            endSource.setContext (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
            AbstractValue endArgResult = endSource.evaluateInternal ();
            endOffset = (int) endArgResult.getNumberValue ();
        }
        currentLocation = sourceIterator.getFirstBooleanNode ();

        // Locations with an empty string value or no match are skipped until one yields a range or
        // the source runs out.
        while (currentLocation != null)
        {
            // Search inside the string-value of the location
            currentText = currentLocation.getStringValue ();
            searchFrom = 0;
            if (searchFrom >= currentText.length ())
            {
                currentLocation = sourceIterator.getNextNode ();
                continue;
            }
            int position = currentText.indexOf (target, searchFrom);
            if (position == -1)
            {
                currentLocation = sourceIterator.getNextNode ();
                continue;
            }
            int startIndex = position + startOffset - 1;
            BoundaryPoint startPoint = toPoint (currentLocation, startIndex, true);
            BoundaryPoint endPoint = null;
            if (endOffset == 0)
            {
                endPoint = new BoundaryPoint (startPoint.getLocationEnd(), startPoint.getIndex());
            }
            else
            {
                if (endOffset == -1)
                {
                    endOffset = target.length();
                }
                int endIndex = startIndex + endOffset;
                endPoint = toPoint (currentLocation, endIndex, false);
            }
            // getNextNode resumes from here, one past the match, within the same string value.
            searchFrom = position + 1;
            cachedNode = new DomRange (startPoint, endPoint);
            ++currentIndex;
            return cachedNode;
        }
        return null;
    }

    /**
     * Get next node of nodeset, maintaining iteration state.
     */
    @Override
    public PathNode getNextNode () throws XPathException
    {
        // Only valid after getFirstBooleanNode; if that returned null, currentLocation is null and
        // this returns null too.
        while (currentLocation != null)
        {
            if (searchFrom >= currentText.length ())
            {
                currentLocation = sourceIterator.getNextNode ();
                if (currentLocation == null)
                {
                    return null;
                }
                // Search inside the string-value of the new location
                else
                {
                    currentText = currentLocation.getStringValue ();
                    searchFrom = 0;
                    // Re-checks the new location from the top so an empty string value is skipped
                    // as well.
                    continue;
                }
            }
            int position = currentText.indexOf (target, searchFrom);
            if (position == -1)
            {
                currentLocation = sourceIterator.getNextNode ();
                if (currentLocation == null)
                {
                    return null;
                }
                // Search inside the string-value of the new location
                else
                {
                    currentText = currentLocation.getStringValue ();
                    searchFrom = 0;
                    continue;
                }
            }
            int startIndex = position + startOffset - 1;
            BoundaryPoint startPoint = toPoint (currentLocation, startIndex, true);
            BoundaryPoint endPoint = null;
            if (endOffset == 0)
            {
                endPoint = new BoundaryPoint (startPoint.getLocationEnd(), startPoint.getIndex());
            }
            else
            {
                if (endOffset == -1)
                {
                    endOffset = target.length();
                }
                int endIndex = startIndex + endOffset;
                endPoint = toPoint (currentLocation, endIndex, false);
            }
            searchFrom = position + 1;
            cachedNode = new DomRange (startPoint,
                endPoint);
            ++currentIndex;
            return cachedNode;
        }
        return null;
    }

    /**
     * Get number of nodes in iteration, without affecting internal state.
     */
    @Override
    public int getSize()
        throws XPathException
    {
        if (size != -1)
        {
            return size;
        }
        SubstringRangeSet mCopy = (SubstringRangeSet) copyNodeSet();
        mCopy.reset (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        SortedNodeSet orderedUniqueNodeSet = new SortedNodeSet (mCopy);
        orderedUniqueNodeSet.reset (contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        size = orderedUniqueNodeSet.getSize ();
        return size;
    }

    /**
     * Make a copy of this IteratorNodeSet.
     * @return copy of this SubstringRange.
     */
    @Override
    public XPathNodeIterator copyNodeSet()
        throws XPathException
    {
        return new SubstringRangeSet (locationSource, targetSource, startSource, endSource);
    }

    /**
     * Maps a character index within the location's string value to a boundary point; start tells
     * a range's start point from its end point.
     */
    private BoundaryPoint toPoint (PathNode location, int index, boolean start)
        throws XPathException
    {
        switch (location.getNodeType ())
        {
        case 1:
        case 9:
        case 201:
            String result = "";
            int i = 0;
            TextNode t = null;
            // Sums the lengths of type 3 nodes, walking from the first child until the location
            // range is reached. With texts "ab" and "cde", index 3 gives offset 1 in "cde".
            for (PersistentNode cNode = (PersistentNode) location.getFirstChild(); cNode != null &&
                !cNode.equals (location.getLocationRange());
                cNode = cNode.getNextNodeIn((org.w3c.dom.Node) location))
            {
                if (cNode.getNodeType() == Node.TEXT_NODE)
                {
                    t = (TextNode) cNode;
                    String s = t.getData();
                    if (index < i + s.length () || (!start && index == i + s.length ()))
                    {
                        BoundaryPoint point = new BoundaryPoint (t, index - i);
                        return point;
                    }
                    i += s.length ();
                }
            }
            // A start point at the total text length is the end of the last text; an index past it
            // is no point of the location.
            if (index == i && t != null)
            {
                return new BoundaryPoint (t, t.getData().length ());
            }
            throw new XPathException (22, "INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHARACTERS");
        case 2:
        case 3:
        case 7:
        case 8:
        case 202:
            // For these types the index is an offset into the node itself.
            return new BoundaryPoint ((PersistentNode) location, index);
        case 302:
            if (start)
            {
                return ((DomRange) location).pointAtOffset (index);
            }
            else
            {
                return ((DomRange) location).pointAtOffsetEnd (index);
            }
        default:
            // Locations of other types are unhandled.
            return null;
        }
    }
}
