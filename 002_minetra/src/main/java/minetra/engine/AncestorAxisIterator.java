/*
 * Collects the ancestors of the context node by following getAxisParent up to contextRoot, and
 * returns them outermost first. getFirstBooleanNode, which getFirstNode also uses, builds the
 * whole list, resets the cursor and returns the first entry. getNextNode then walks that list, so
 * it must be called after getFirstBooleanNode. getSize follows the same chain without building a
 * list and keeps the count in size.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class iterates over the ancestors of the current context node,
 * starting with the outermost one below the context root.
 */
public class AncestorAxisIterator extends XPathNodeIterator
{
  private transient Vector nodeList;
  private transient Iterator nodeIterator;

  public AncestorAxisIterator()
    throws XPathException
  {
  }

  @Override
  public PathNode getFirstNode()
    throws XPathException 
  {
    return getFirstBooleanNode();
  }

  @Override
  public PathNode getFirstBooleanNode()
    throws XPathException
  {
    nodeList = new Vector();
    PathNode cNode = null;

    // A point or range context adds an end location itself as the innermost entry (for a range,
    // the end of its start); any other node starts from its parent.
    if ( contextNode.getNodeType() == MinetraLocationIf.POINT )
    {
      cNode = contextNode.getLocationEnd();
    }
    else if ( contextNode.getNodeType() == MinetraLocationIf.RANGE )
    {
      cNode = contextNode.getLocationStart().getLocationEnd();
    }
    else
      cNode = contextNode.getAxisParent( contextRoot );


    while ( cNode != null )
    {
      // Inserting at index 0 reverses the upward walk, so the outermost ancestor comes first.
      nodeList.insertElementAt( cNode, 0 );
      cNode = cNode.getAxisParent( contextRoot );
    }
    currentIndex=0;
    cachedNode = null;

    nodeIterator = nodeList.iterator();

    if ( nodeIterator.hasNext() )
      cachedNode = (PathNode) nodeIterator.next();

    // currentIndex counts down from the list size: with ancestors A (outermost), B and C it is 3
    // at A, 2 at B and 1 at C. An empty chain returns null and leaves currentIndex at 0.
    if ( cachedNode != null )
      currentIndex = nodeList.size();

    return cachedNode;
  }

  @Override
  public PathNode getNextNode()
    throws XPathException 
  {
    if ( nodeIterator.hasNext() )
    {
      cachedNode = (PathNode) nodeIterator.next();
      currentIndex--;
      return cachedNode;
    }
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public int getSize()
    throws XPathException
  {
    // A size of -1 means the chain has not been counted yet; after the first walk the stored count
    // is returned.
    if ( size != -1 )
      return size;

    size = 0;
    PathNode cNode = null;

    if ( contextNode.getNodeType() == MinetraLocationIf.POINT )
    {
      cNode = contextNode.getLocationEnd();
    }
    else if ( contextNode.getNodeType() == MinetraLocationIf.RANGE )
    {
      cNode = contextNode.getLocationStart().getLocationEnd();
    }
    else
      cNode = contextNode.getAxisParent( contextRoot );


    while ( cNode != null )
    {
      size++;
      cNode = cNode.getAxisParent( contextRoot );
    }

    return size;
  }


  /**
   * Copy the nodeset so that the copy will return all the nodes from the
   * present iterator.
   */
  @Override
  public XPathNodeIterator copyNodeSet()
    throws XPathException
  {
    return new AncestorAxisIterator();
  }
}
