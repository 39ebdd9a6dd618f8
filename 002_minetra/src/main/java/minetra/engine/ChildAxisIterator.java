package minetra.engine;

/**
 * This class iterates over child nodes of the current context node.
 */
public class ChildAxisIterator extends XPathNodeIterator
{
  /** Create and initialize a child axis step iterator 
   */
  public ChildAxisIterator()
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
    currentIndex = 0;

    cachedNode = (PathNode) contextNode.getFirstChild();
    
    // The index is 1 for the first child and stays 0 when there are no children.
    if ( cachedNode != null )
      currentIndex++;

    return cachedNode;
  }

  @Override
  public PathNode getNextNode()
    throws XPathException 
  {
    // This must not be called after a null result, because cachedNode would be null here.
    cachedNode = (PathNode) cachedNode.getNextSibling();
    
    if ( cachedNode != null )
      currentIndex++;

    return cachedNode;
  }

  @Override
  public int getSize()
    throws XPathException
  {
    // The size is counted once by walking the siblings and then cached.
    if ( size != -1 )
      return size;

    size = 0;

    PathNode cNode;
    for( cNode = (PathNode) contextNode.getFirstChild();
	 cNode != null; 
	 cNode = (PathNode) cNode.getNextSibling() )
    {
      size++;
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
    return new ChildAxisIterator();
  }

}
