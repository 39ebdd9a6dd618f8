/*
 * Holds a list of PathNode entries that always reports itself as ordered, and serves them through
 * the cursor methods, a ListIterator or a MinetraLocationIteratorIf view. copyOf fills a new list
 * from another node set. Input that reports isOrdered is appended in its own sequence; other input
 * goes to NodeMerger.mergeSorted together with listIterator(). getFirstBooleanNode opens a fresh
 * iterator over the list and getNextNode advances it, so currentIndex matches the 1-based position
 * of the node just returned.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class SortedNodeList extends XPathNodeIterator
{
  private ArrayList<PathNode> nodes;
  private Iterator<PathNode> nodeIterator;

  public static SortedNodeList copyOf( XPathNodeIterator nodeSet )
  {
    SortedNodeList result = new SortedNodeList();
    result.collectNodes( nodeSet );
    return result;
  }
  
  public SortedNodeList()
  {
    nodes= new ArrayList<PathNode>();
  }

  private List<PathNode> getList()
  {
    return nodes;
  }
  
  private void addNode( PathNode location )
  {
    nodes.add( location );
  }
  
  @Override
  public PathNode getFirstNode()
  {
    // An empty list returns null here without touching currentIndex or the iterator.
    if ( getSize() > 0 )
      return getFirstBooleanNode();
    return null;
  }

  @Override
  public PathNode getFirstBooleanNode()
  {
    currentIndex = 0;
    nodeIterator = getList().iterator();
    // getNextNode both fetches the first entry and raises currentIndex to 1; on an empty list it
    // returns null and currentIndex stays 0.
    return getNextNode();
  }

  @Override
  public PathNode getNextNode()
  {
    if ( nodeIterator.hasNext() ) {
      currentIndex++;
      return nodeIterator.next();
    }
    else 
      return null;
  }

  @Override
  public int getSize()
  {
    return getList().size();
  }

  @Override
  public XPathNodeIterator copyNodeSet()
  {
    // Returns a new instance with its own node list and iteration cursor.
    SortedNodeList copy = new SortedNodeList();
    // addAll copies references, so both lists hold the same PathNode objects.
    copy.nodes.addAll( nodes );
    return copy;
  }

  public MinetraLocationIteratorIf getLocationIterator()
  {
    // The view wraps a new ListIterator over nodes that starts before the first entry; its size()
    // reports the list's size at the time of the call.
    return new SortedUniqueDoubleListIterator( listIterator() );
  }

  private void collectNodes( XPathNodeIterator nodeSet )
  {
    if ( !nodeSet.isOrdered() )
      // Unordered input is merged in through the list iterator
      NodeMerger.mergeSorted( nodeSet, listIterator() );
    else {
      // Ordered input is appended as it comes, restarting the source's own cursor with
      // getFirstBooleanNode.
      for ( PathNode node = nodeSet.getFirstBooleanNode();
	    node != null; node = nodeSet.getNextNode() ) {
	addNode( node );
      }
    }
  }

  public ListIterator<PathNode> listIterator()
  {
    return nodes.listIterator();
  }
  
  @Override
  public boolean isOrdered()
  {
    return true;
  }
  
  /**
   * Forwards every movement call to the wrapped ListIterator, so forward and backward steps share
   * one cursor position.
   */
  private class SortedUniqueDoubleListIterator 
    extends ReadOnlyIterator<MinetraLocationIf>
    implements MinetraLocationIteratorIf
  {
    private ListIterator<PathNode> listIter;

    public SortedUniqueDoubleListIterator( ListIterator<PathNode> iterator )
    {
      listIter = iterator;
    }

    public boolean hasNext()       { return listIter.hasNext();  }
    public boolean hasPrevious()   { return listIter.hasPrevious(); }
    public int     size()          { return SortedNodeList.this.getSize(); }
    public MinetraLocationIf next() { return listIter.next(); }
    public MinetraLocationIf previous() { return listIter.previous(); }
  }
  
}
