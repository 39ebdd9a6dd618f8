package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

/**
 * Result of axis starting from a context node, name test restrictions specified.
 */
public class NamedPrecedingSiblingAxis extends NamedTest {

  /**
   * Create result with given node restrictions. The contextnode can simply be
   * set using setContext when required.
   * 
   * @param qname
   *          the node restrictions.
   */
  public NamedPrecedingSiblingAxis(QualifiedName qname) throws XPathException {
    super(qname);
  }

  /**
   * Get the first node in the result.
   * 
   * @return the first node.
   * @throws XPathException
   *           if evaluation fails.
   */
  @Override
  public PathNode getFirstNode() throws XPathException {
    return getFirstBooleanNode();
  }

  /**
   * Get the first node in the result.
   * 
   * @return the first node.
   * @throws XPathException
   *           if evaluation fails.
   */
  @Override
  public PathNode getFirstBooleanNode() throws XPathException {
    // Name ids are resolved against the current context node's location info before any
    // comparison, so each new context gets its own ids.
    resolveNameIds(contextNode.getLocationInfo());
    currentIndex = 0;
    // Attributes and node types 202, 301 and 302 are given no siblings.
    if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE || contextNode.getNodeType() == MinetraLocationIf.POINT || contextNode.getNodeType() == MinetraLocationIf.RANGE) {
      cachedNode = null;
      return cachedNode;
    }
    if (contextNode.equals(contextRoot)) {
      cachedNode = null;
      return cachedNode;
    }
    // The walk runs from the parent's first child up to the context node, so only preceding
    // siblings are visited.
    cachedNode = (PathNode) contextNode.getAxisParent(contextRoot).getFirstChild();
    while (!contextNode.equals(cachedNode)) {
      if (cachedNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) cachedNode).getLocalNameCode() == localNameId && ((ElementNode) cachedNode).getUriCode() == namespaceUriId) {
        // Starting from the full count makes currentIndex reach 1 at the sibling nearest the
        // context node.
        currentIndex = getSize();  // ensures the cached size and cached index values are correct
        return cachedNode;
      }
      cachedNode = (PathNode) cachedNode.getNextSibling();
    }
    cachedNode = null;
    return cachedNode;
  }

  /**
   * Get the next node in the result.
   * 
   * @return the next node.
   * @throws XPathException
   *           if evaluation fails.
   */
  @Override
  public PathNode getNextNode() throws XPathException {
    // This resumes from the last returned node, so it must follow a call that returned a node.
    // Each further match lowers currentIndex by one. Example: three matching preceding siblings
    // give 3, then 2, then 1.
    cachedNode = (PathNode) cachedNode.getNextSibling();
    while (!contextNode.equals(cachedNode)) {
      if (cachedNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) cachedNode).getLocalNameCode() == localNameId && ((ElementNode) cachedNode).getUriCode() == namespaceUriId) {
        currentIndex--;
        return cachedNode;
      }
      cachedNode = (PathNode) cachedNode.getNextSibling();
    }
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public int getSize() throws XPathException {
    // The size is computed once and cached; -1 means it has not been computed yet.
    if (size != -1)
      return size;
    size = 0;
    if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE || contextNode.getNodeType() == MinetraLocationIf.POINT || contextNode.getNodeType() == MinetraLocationIf.RANGE
        || contextNode.equals(contextRoot)) {
      return size;
    }
    // Looks up the name codes here rather than using the fields set by resolveNameIds.
    int npfCode = contextNode.getLocationInfo().get(qname.getLocalPart());
    int nnsCode = contextNode.getLocationInfo().get(qname.getNamespaceUri());
    PathNode cNode;
    // The count walks backward from the context node, while iteration walks forward from the first
    // child. Both visit exactly the preceding siblings.
    for (cNode = (PathNode) contextNode.getPreviousSibling(); cNode != null; cNode = (PathNode) cNode.getPreviousSibling()) {
      if (cNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) cNode).getLocalNameCode() == npfCode && ((ElementNode) cNode).getUriCode() == nnsCode)
        size++;
    }
    return size;
  }

  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException {
    // The copy is built from the qname alone.
    return new NamedPrecedingSiblingAxis(qname);
  }
}
