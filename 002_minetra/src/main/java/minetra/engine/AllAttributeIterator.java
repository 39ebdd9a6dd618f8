/*
 * Steps through the attributes of the context node one at a time, returning each as a PathNode.
 * The first-node call reloads the attribute map and resets the position, and later next-node calls
 * continue from lastIndex. getSize counts the attributes separately and keeps the count in size.
 */
package minetra.engine;

import org.w3c.dom.NamedNodeMap;

public class AllAttributeIterator extends XPathNodeIterator {
  private transient NamedNodeMap attributes;
  private int lastIndex;

  public AllAttributeIterator() throws XPathException {
  }

  public PathNode getFirstNode() throws XPathException {
    return getFirstBooleanNode();
  }

  public PathNode getFirstBooleanNode() throws XPathException {
    currentIndex = 0;
    lastIndex = 0; // required to continuously do next without possibly
                   // resetting to first

    attributes = contextNode.getAttributes();

    if (attributes == null) {
      cachedNode = null;
      return cachedNode;
    }

    // The loop body runs at most once. It returns item 0 when the map is non-empty, and otherwise
    // falls through so the method returns null.
    for (int i = 0; i < attributes.getLength(); i++) {
      lastIndex = i;
      cachedNode = (PathNode) attributes.item(i);
      currentIndex++;
      return cachedNode;
    }
    cachedNode = null;
    return cachedNode;
  }

  public PathNode getNextNode() throws XPathException {
    // Resumes one past the last index returned. For example, after item 2 of 4 it returns item 3,
    // then null.
    for (int i = lastIndex + 1; i < attributes.getLength(); i++) {
      lastIndex = i;
      cachedNode = (PathNode) attributes.item(i);
      currentIndex++;
      return cachedNode;
    }
    cachedNode = null;
    return cachedNode;
  }

  public int getSize() throws XPathException {
    // A size of -1 means it is not yet computed. Once counted, the value is reused even if the
    // attributes change.
    if (size != -1) {
      return size;
    }

    size = 0;

    NamedNodeMap attrs = contextNode.getAttributes();
    if (attrs == null) {
      size = 0;
      return size;
    }
    size = attrs.getLength();
    return size;
  }

  public XPathNodeIterator copyNodeSet() throws XPathException {
    XPathNodeIterator its = new AllAttributeIterator();
    return its;
  }
}
