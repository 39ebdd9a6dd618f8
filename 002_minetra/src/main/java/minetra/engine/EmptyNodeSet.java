/*
 * Node iterator with no nodes: every access returns null, its size is zero, and copying returns
 * this same instance.
 */
package minetra.engine;

public class EmptyNodeSet extends XPathNodeIterator
{
  public EmptyNodeSet() throws XPathException
  {}

  @Override
  public PathNode getFirstNode() throws XPathException
  {
    return null;
  }

  @Override
  public PathNode getFirstBooleanNode() throws XPathException
  {
    return null;
  }

  @Override
  public PathNode getNextNode() throws XPathException
  {
    return null;
  }

  @Override
  public int getSize() throws XPathException
  {
    return 0;
  }

  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException
  {
    return this;
  }
}
