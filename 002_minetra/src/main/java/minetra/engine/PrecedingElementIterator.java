package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * This class iterates over the element nodes that come before the
 * current context node in its tree, excluding its ancestors.
 */
public class PrecedingElementIterator extends XPathNodeIterator
{
  /**
   * Chain of nodes from the outermost axis parent down to the starting node. getFirstBooleanNode
   * builds it, and getNextNode keeps reading it through nodeIterator.
   */
  private transient Vector nodeList;
  private transient Iterator nodeIterator;
  /**
   * The chain node that ends the current level's scan. getNextNode stops on reaching it and then
   * scans that node's children as the next level.
   */
  private transient PathNode boundary;

  public PrecedingElementIterator()
    throws XPathException
  {
  }


  @Override
  public PathNode getFirstNode()
    throws XPathException 
  {
    return getFirstBooleanNode();
  }

  /**
   * Return the first node in the resulting nodeset for this query.
   * Return null if there are none.
   */
  @Override
  public PathNode getFirstBooleanNode()
    throws XPathException
  {
    // Starting node of the scan. Every element returned comes before it in document order.
    PathNode sentinel;

    // When the context node is the context root, nothing can precede it, so the result is empty.
    if ( contextNode.equals( contextRoot ) )
    {
      cachedNode = null;
      return cachedNode;
    }

    // The starting node depends on the context node's type. For 301 it is the location end, for
    // 302 the end of the location start, for 2 (an attribute) its owner node, and for 202 its
    // parent. Any other type starts from the node itself.
    if ( contextNode.getNodeType() == MinetraLocationIf.POINT )
    {
      sentinel = contextNode.getLocationEnd();
    }
    else if ( contextNode.getNodeType() == MinetraLocationIf.RANGE )
    {
      sentinel = contextNode.getLocationStart().getLocationEnd();
    }
    else if ( contextNode.getNodeType() == Node.ATTRIBUTE_NODE )
    {
      sentinel = ((AttributeNode)contextNode).getOwnerElement();
    }
    else if ( contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE )
    {
      sentinel = (PathNode) contextNode.getParentNode();
    }
    else
      sentinel = contextNode;

    // An attribute, namespace node or location whose starting node is the context root has nothing
    // before it either.
    if ( sentinel.equals( contextRoot ) )
    {
      cachedNode = null;
      return cachedNode;
    }

    cachedNode = sentinel;

    // Example: for context C with axis parents A and then R, the list becomes [R, A, C]. The scan
    // covers R's children up to A, then A's children up to C.
    nodeList = new Vector();
    while (cachedNode != null)
    {
      // The chain runs from the outermost axis parent down to the starting node. Each pair of
      // adjacent entries bounds one level of the scan.
      nodeList.insertElementAt( cachedNode, 0 );
      cachedNode = cachedNode.getAxisParent( contextRoot );
    }
    // currentIndex is set to getSize only once an element is found, so an empty result leaves it
    // at 0.
    currentIndex=0;
    nodeIterator = nodeList.iterator();

    if ( nodeIterator.hasNext() )
      cachedNode = (PathNode) nodeIterator.next();

    // On every level determine the boundary
    // between the previous level ( the cached node )
    // and the next level ( the boundary ), and iterate
    // over the cached node's children till it sees the
    // boundary. If the node is an element, it is
    // returned as the cachedNode.
    while ( nodeIterator.hasNext() )
    {
      boundary = (PathNode)nodeIterator.next();
      // Walks forward from the first child, without skipping subtrees, until the next chain node
      // is reached. Every element passed on the way precedes it and is not its ancestor.
      cachedNode = (PathNode)cachedNode.getFirstChild();
      while ( !boundary.equals( cachedNode ) )
      {
        if ( cachedNode.getNodeType() == Node.ELEMENT_NODE )
        {
	  // Setting the index to the total count means it reaches 1 on the last node returned, because
	  // getNextNode decreases it once per element.
	  currentIndex = getSize();
          return cachedNode;
        }
	// This assumes that advanceNode reaches the boundary before returning null. The boundary is
	// always a descendant of the node being scanned.
	cachedNode = advanceNode( cachedNode );
      }
      // The boundary is never returned. It becomes the node whose children are scanned on the next
      // level.
      cachedNode = boundary;
    }
    // Every level was scanned without meeting an element.
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public PathNode getNextNode()
    throws XPathException 
  {
    // Advance one node
    cachedNode = advanceNode( cachedNode );

    // Iterate nodes till boundary hit
    while ( !boundary.equals( cachedNode ) )
    {
      // Return when an element node is found
      if ( cachedNode.getNodeType() == Node.ELEMENT_NODE )
      {
        currentIndex--;
        return cachedNode;
      }
      // Till then, keep advancing
      cachedNode = advanceNode( cachedNode );
    }
    // The rest of this method must stay in step with getFirstBooleanNode and getSize, or
    // currentIndex will not end at 1.
    cachedNode = boundary;

    // Once a level is finished, the scan drops to the next chain level exactly as
    // getFirstBooleanNode does.
    while ( nodeIterator.hasNext() )
    {
      boundary = (PathNode)nodeIterator.next();
      cachedNode = (PathNode)cachedNode.getFirstChild();
      while ( !boundary.equals( cachedNode ) )
      {
        if ( cachedNode.getNodeType() == Node.ELEMENT_NODE )
        {
          currentIndex--;
          return cachedNode;
        }
	cachedNode = advanceNode( cachedNode );
      }
      cachedNode = boundary;
    }

    cachedNode = null;
    return cachedNode;
  }

  /**
   * Count the element nodes that this iterator returns.
   */
  @Override
  public int getSize()
    throws XPathException
  {
    // The count is cached. It must follow the same starting rules and level walk as
    // getFirstBooleanNode, or currentIndex will not end at 1.
    if ( size != -1 )
      return size;

    PathNode s;

    // These empty cases mirror getFirstBooleanNode, so an empty result has size 0.
    if ( contextNode.equals( contextRoot ) )
    {
      size = 0;
      return size;
    }

    size = 0;
    if ( contextNode.getNodeType() == MinetraLocationIf.POINT )
    {
      s = contextNode.getLocationEnd();
    }

    else if ( contextNode.getNodeType() == MinetraLocationIf.RANGE )
    {
      s = contextNode.getLocationStart().getLocationEnd();
    }
    else if ( contextNode.getNodeType() == Node.ATTRIBUTE_NODE )
    {
      s = ((AttributeNode)contextNode).getOwnerElement();
    }
    else if ( contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE )
    {
      s = (PathNode) contextNode.getParentNode();
    }
    else
      s = contextNode;

    if ( s.equals( contextRoot ) )
    {
      size = 0;
      return size;
    }

    PathNode cNode = s;

    Vector chain = new Vector();

    while ( cNode != null )
    {
      chain.insertElementAt( cNode, 0 );
      cNode = cNode.getAxisParent( contextRoot );
    }

    Iterator chainIterator = chain.iterator();

    if ( chainIterator.hasNext() )
      cNode = (PathNode) chainIterator.next();

    // On every level determine the boundary
    // between the previous level ( the cursor )
    // and the next level ( the boundary ), and iterate
    // over the cursor's children till it sees the
    // boundary, counting the element nodes on the way.
    while ( chainIterator.hasNext() )
    {
      PathNode cSentinel = (PathNode)chainIterator.next();
      cNode = (PathNode)cNode.getFirstChild();
      while ( !cSentinel.equals( cNode ) )
      {
        if ( cNode.getNodeType() == Node.ELEMENT_NODE )
        {
          size++;
        }
	cNode = advanceNode( cNode );
      }
      // Drop into the boundary and continue with its children, as getFirstBooleanNode does.
      cNode = cSentinel;
    }

    return size;
  }

  /**
   * Returns the next node in document order. It descends into children first and otherwise climbs
   * to the next sibling of the node or of its nearest parent. It returns null once the climb
   * reaches the context root.
   */
  private PathNode advanceNode( PathNode aNode )
    throws XPathException 
  {
    if ( aNode.hasChildNodes() )
         return (PathNode)aNode.getFirstChild();
    do {
         // The root is tested before its siblings, so the walk never leaves contextRoot's subtree.
         if ( aNode.equals( contextRoot ) )
    	       return null;
         if ( aNode.getNextSibling() != null )
           return (PathNode) aNode.getNextSibling();
         aNode = aNode.getAxisParent( contextRoot );
       }
    while ( true );
  }

  /**
   * Copy the nodeset so that the copy will return all the nodes from the
   * present iterator.
   */
  @Override
  public XPathNodeIterator copyNodeSet()
    throws XPathException
  {
    // The copy starts with no chain, boundary or position. Its context must be set before use.
    return new PrecedingElementIterator();
  }
}
