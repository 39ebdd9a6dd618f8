/*
 * Looks up key in the index named indexName, taken from the nearest container node at or above the
 * context node, and serves the matching nodes as a node set. Iteration streams the iterator kept
 * in indexIterator, so getFirstBooleanNode must run before getNextNode. getFirstNode instead scans
 * all matches for the one first in document order, and getSize caches the count.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexIf;

import org.w3c.dom.Node;

/**
 * Node set of the nodes that a named index returns for a key.
 */
public class IndexKeyNodeSet extends XPathNodeIterator
{
  /**
   * The name of the index to look up.
   */
  private String indexName;

  /**
   * The key to look up in the index.
   */
  private String key;

  /**
   * Iterator over the nodes found in the index.
   */
  private transient MinetraNodeIteratorIf indexIterator;


  public IndexKeyNodeSet( String indexName, String key )
                                                            throws XPathException
  {
    this.indexName   = indexName;
    this.key         = key;
    ordered          = true;
    indexIterator = null;
  }


  /**
   * Walks upward from the context node, stepping from a document to its owner library and from
   * other nodes to their parent, and returns the first index of that name. The search ends with
   * null after checking contextRoot when it is a container, or when no further node exists.
   */
  private MinetraIndexIf getIndex( String indexName )
  {
    Node node = (Node)contextNode;

    MinetraIndexIf result = null;

    while( node != null )
    {

      if( node instanceof ContainerNode )
      {
        final IndexList indexList = ( (ContainerNode)node ).indexListIfAny();

        if( indexList != null )
        {
          result = indexList.getIndex( indexName );
          if( result != null )
            return result;
        }
        // if we are at the end of the tree, we can get out
        if( node == contextRoot )
          return null;
      }
      node = ( node instanceof DocumentNode ? ( (DocumentNode)node ).getOwnerLibrary() : node.getParentNode() );
    }
    return null;
  }


  @Override
  public PathNode getFirstNode()
                                throws XPathException
  {

    final MinetraIndexIf index = getIndex( indexName );
    PathNode       minNode = null;
    PathNode       node    = null;

    if( index != null )
    {
      final MinetraNodeIteratorIf nIterator = index.getNodesByKey( key );
      while( nIterator.hasNext() )
      {
        node = (PathNode)nIterator.next();
        // Keeps the node that compares before the current minimum, so the result is the match
        // earliest in document order rather than the first one the index yields.
        if( DocumentOrderComparator.compareNodes( node, minNode ) == -1 )
          minNode = node;
      }
    }
    return minNode;
  }


  @Override
  public PathNode getFirstBooleanNode()
                                       throws XPathException
  {

    final MinetraIndexIf index = getIndex( indexName );
    cachedNode   = null;
    currentIndex = 0;

    if( index != null )
    {
      indexIterator = index.getNodesByKey( key );
      if( indexIterator.hasNext() )
      {
        cachedNode = (PathNode)( indexIterator.next() );
        currentIndex++;
      }
    }
    return cachedNode;
  }


  @Override
  public PathNode getNextNode()
                               throws XPathException
  {

    // Null before getFirstBooleanNode has run, or when no index was found, which ends the
    // iteration.
    if( indexIterator != null && indexIterator.hasNext() )
    {
      cachedNode = (PathNode)indexIterator.next();
      currentIndex++;
    }
    else
      cachedNode = null;
    return cachedNode;
  }


  @Override
  public int getSize()
                      throws XPathException
  {

    // A size of -1 means not yet counted. The count comes from a fresh index iterator, so the
    // streaming one is left untouched.
    if( size != -1 )
      return size;
    size = 0;
    final MinetraIndexIf index = getIndex( indexName );
    if( index != null )
    {
      final MinetraNodeIteratorIf nIterator = index.getNodesByKey( key );
      size = nIterator.size();
    }
    return size;
  }


  @Override
  public XPathNodeIterator copyNodeSet()
                                        throws XPathException
  {
    return new IndexKeyNodeSet( indexName, key );
  }
}
