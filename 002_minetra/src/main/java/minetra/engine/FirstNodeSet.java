/*
 * Exposes the context binding's root node as a node set of zero or one node: the first-node calls
 * fetch it and set the index, later calls end the iteration, and the size is recomputed on every
 * call.
 */
package minetra.engine;

/**
 * A node set holding at most one node, taken from the context binding.
 */
public class FirstNodeSet extends XPathNodeIterator
{

  public FirstNodeSet() throws XPathException
  {
  }


  @Override
  public PathNode getFirstNode() throws XPathException
  {
    return getFirstBooleanNode();
  }


  @Override
  public PathNode getFirstBooleanNode() throws XPathException
  {

    currentIndex = 0;
    cachedNode   = (PathNode)contextBinding.getRootNode();

    if( cachedNode != null )
      currentIndex++;

    return cachedNode;
  }


  @Override
  public PathNode getNextNode() throws XPathException
  {
    // A single-node set has no second node, so iteration always ends here.
    cachedNode = null;
    return cachedNode;
  }


  @Override
  public int getSize() throws XPathException
  {
    size = 0;
    if( contextBinding.getRootNode() != null )
      size = 1;
    return size;
  }


  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException
  {
    return new FirstNodeSet();
  }
}
