/*
 * Iterates the elements on the ancestor-or-self path that match a qualified name. The first call
 * walks up from the start node, compares each element's local-name and namespace codes with codes
 * looked up for the name, and collects the matches. It hands them out from outermost to nearest
 * through an iterator. Codes are looked up again whenever the walk leaves a node that does not
 * lock with its parent, because names are coded per location info. getSize repeats the same walk
 * to count the matches and caches the result in size.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

public class NamedAncestorOrSelfIterator extends NamedTest {
  private transient Vector matchedNodes;
  private transient Iterator matchedIterator;

  public NamedAncestorOrSelfIterator(QualifiedName name) throws XPathException {
    super(name);
  }

  public PathNode getFirstNode() throws XPathException {
    return getFirstBooleanNode();
  }

  public PathNode getFirstBooleanNode() throws XPathException {
    matchedNodes = new Vector();

    PathNode cNode = null;

    // A point starts at its end node and a range at the end node of its start; any other node
    // starts at itself.
    if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
      cNode = contextNode.getLocationEnd();
    }
    else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
      cNode = contextNode.getLocationStart().getLocationEnd();
    }
    else {
      cNode = contextNode;
    }

    // resolve the name ids against the names of the starting node
    if (cNode != null) {
      resolveNameIds(cNode.getLocationInfo());
    }

    while (cNode != null) {
      if (cNode.getNodeType() == Node.ELEMENT_NODE) {
        if (
                ((ElementNode)cNode).getLocalNameCode() == localNameId &&
                ((ElementNode)cNode).getUriCode() == namespaceUriId
                ) {
          // Inserting at 0 reverses the upward walk, so the list runs from the outermost ancestor
          // down to the start node.
          matchedNodes.insertElementAt(cNode, 0);
        }
      }
      PathNode oldNode = cNode;
      // The walk ends when getAxisParent, bounded by contextRoot, returns null.
      cNode = cNode.getAxisParent(contextRoot);

      // resolve the name ids again after leaving a child that does not lock with its parent
      if (cNode != null && (oldNode instanceof MinetraLibraryChildIf) && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
        resolveNameIds(cNode.getLocationInfo());
      }
    }

    // currentIndex starts at the match count and drops by one per step; with 3 matches the
    // outermost gets 3 and the node nearest the start gets 1.
    currentIndex = 0;
    cachedNode = null;
    matchedIterator = matchedNodes.iterator();
    if (matchedIterator.hasNext()) {
      cachedNode = (PathNode)matchedIterator.next();
    }
    if (cachedNode != null) {
      currentIndex = matchedNodes.size();
    }
    return cachedNode;
  }

  /**
   * getFirstNode or getFirstBooleanNode must run first, since they create matchedIterator.
   */
  public PathNode getNextNode() throws XPathException {

    if (matchedIterator.hasNext()) {
      cachedNode = (PathNode)matchedIterator.next();
      currentIndex--;
      return cachedNode;
    }
    else {
      cachedNode = null;
      return cachedNode;
    }
  }

  public int getSize() throws XPathException {
    // -1 marks the size as not yet computed; any other value is the cached count.
    if (size != -1) {
      return size;
    }
    size = 0;
    PathNode cNode = null;
    // The codes stay 0 when there is no start node, and then the loop does not run.
    int localNameCode = 0;
    int namespaceCode = 0;
    if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
      cNode = contextNode.getLocationEnd();
    }
    else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
      cNode = contextNode.getLocationStart().getLocationEnd();
    }
    else {
      cNode = contextNode;
    }

    // resolve the name codes against the names of the starting node
    if (cNode != null) {
      localNameCode = cNode.getLocationInfo().get(qname.getLocalPart());
      namespaceCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
    }

    while (cNode != null) {
      if (cNode.getNodeType() == Node.ELEMENT_NODE) {
        if (
                ((ElementNode)cNode).getLocalNameCode() == localNameCode &&
                ((ElementNode)cNode).getUriCode() == namespaceCode
                ) {
          size++;
        }
      }
      PathNode oldNode = cNode;
      cNode = cNode.getAxisParent(contextRoot);
      // resolve the name codes again after leaving a child that does not lock with its parent
      if (cNode != null && (oldNode instanceof MinetraLibraryChildIf) && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
        localNameCode = cNode.getLocationInfo().get(qname.getLocalPart());
        namespaceCode = cNode.getLocationInfo().get(qname.getNamespaceUri());

      }
    }
    return size;
  }

  public XPathNodeIterator copyNodeSet() throws XPathException {
    // The copy shares only the name; its matches are collected again when it is first used.
    return new NamedAncestorOrSelfIterator(qname);
  }
}
