/*
 * Walks the context node and its subtree in document order, depth first and without recursion.
 * Each step goes to the first child, else to the next sibling, else climbs until it finds an
 * ancestor with a sibling. currentIndex counts the nodes returned, and size caches the count once
 * it is computed.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;

/**
 * Iterates the context node and its descendants in document order.
 */
public class DescendantOrSelfAxisIterator extends XPathNodeIterator {
  public DescendantOrSelfAxisIterator() throws XPathException {
  }

  @Override
  public PathNode getFirstNode() throws XPathException {
    return getFirstBooleanNode();
  }

  @Override
  public PathNode getFirstBooleanNode() throws XPathException {
    // A POINT or RANGE context yields an empty sequence, not even the context node itself;
    // otherwise the context node is returned first, at index 1.
    currentIndex = 0;
    cachedNode = contextNode;
    if (cachedNode.getNodeType() == MinetraLocationIf.POINT 
      || cachedNode.getNodeType() == MinetraLocationIf.RANGE) { // no children possible
      cachedNode = null;
    } else {
      currentIndex++;
    }
    return cachedNode;
  }

  @Override
  public PathNode getNextNode() throws XPathException {
    cachedNode = nextNode(cachedNode);
    if (cachedNode != null) {
      currentIndex++;
    }
    return cachedNode;
  }

  @Override
  public int getSize() throws XPathException {
    if (size != -1)
      return size;
    size = 0;

    PathNode cNode = contextNode;
    if (cNode.getNodeType() == MinetraLocationIf.POINT 
      || cNode.getNodeType() == MinetraLocationIf.RANGE) { // no children possible
      return size;
    }
    // Each pass counts the node it started from, including the context node, so a context with two
    // descendants gives 3.
    while (cNode != null) {
      cNode = nextNode(cNode);
      size++;
    }

    return size;
  }

  private PathNode nextNode(PathNode aNode) throws XPathException {
    if (aNode.hasChildNodes())
      return (PathNode) aNode.getFirstChild();
    // Climbing stops at the context node, so the context node's own siblings are never visited.
    while (!aNode.equals(contextNode)) { // stop when back at the context node
      if (aNode.getNextSibling() != null) {
        // Return a next sibling if there is one
        return (PathNode) aNode.getNextSibling();
      }
      // Go up one level
      aNode = aNode.getAxisParent(contextRoot);
    }
    return null;
  }

  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException {
    return new DescendantOrSelfAxisIterator ();
  }

}
