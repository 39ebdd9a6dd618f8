/*
 * Walks the descendants of contextNode in depth-first pre-order, excluding the context node
 * itself. Iteration and getSize both step with nextNode, and getFirstNode is the same as
 * getFirstBooleanNode, so both update currentIndex.
 */
package minetra.engine;

public class DescendantAxis
    extends XPathNodeIterator
{

    public DescendantAxis()
        throws XPathException
    {
    }

    public PathNode getFirstNode()
        throws XPathException
    {
        return getFirstBooleanNode();
    }

    public PathNode getFirstBooleanNode()
        throws XPathException
    {
        currentIndex = 0;
        cachedNode = nextNode( contextNode );
        if ( cachedNode != null )
            currentIndex++;
        return cachedNode;
    }

    public PathNode getNextNode()
        throws XPathException
    {
        cachedNode = nextNode( cachedNode );
        if ( cachedNode != null )
            currentIndex++;
        return cachedNode;
    }

    public int getSize()
        throws XPathException
    {
        if ( size != -1 )
            return size;
        size = 0;
        for ( PathNode cNode = nextNode( contextNode ); cNode != null; cNode = nextNode( cNode ) )
            size++;

        return size;
    }

    private PathNode nextNode( PathNode aNode )
        throws XPathException
    {
        // Takes the first child if there is one; otherwise climbs until some ancestor has a next
        // sibling, stopping at contextNode so its own siblings are never visited. For context C
        // with children A (child A1) and B the order is A, A1, B; from B the climb reaches C and
        // returns null, and a childless C yields nothing at all.
        if ( aNode.hasChildNodes() )
            return ( PathNode ) aNode.getFirstChild();
        for ( ; !aNode.equals( contextNode ); aNode = aNode.getAxisParent( contextRoot ) )
            if ( aNode.getNextSibling() != null )
                return ( PathNode ) aNode.getNextSibling();

        return null;
    }

    public XPathNodeIterator copyNodeSet() throws XPathException{
        return new DescendantAxis();
    }

}
