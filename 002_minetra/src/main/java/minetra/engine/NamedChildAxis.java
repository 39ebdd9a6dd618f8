package minetra.engine;

import org.w3c.dom.Node;

/**
 * The main purpose of this class is to provide caching of some iteration
 * attributes.
 */
public class NamedChildAxis extends NamedTest {
  //
  // construction
  //

  /**
   * Creates a new <code>NamedChildAxis</code> instance with the
   * requested name.
   */
  public NamedChildAxis(QualifiedName name) throws XPathException {
    super(name);
  }

  //
  // methods that affect the iterator state
  //

  @Override
  public PathNode getFirstNode() throws XPathException {
    return getFirstBooleanNode();
  }

  @Override
  public PathNode getFirstBooleanNode() throws XPathException {
    // Sets localNameId and namespaceUriId for the context node. getNextNode keeps using them for
    // the following siblings.
    resolveNameIds(contextNode.getLocationInfo());

    currentIndex = 0;
    // The first match is the first child element with the resolved name ids; later matches are
    // the following siblings with them.
    cachedNode = match((PathNode) contextNode.getFirstChild(), localNameId,
                                                     namespaceUriId);
    if (cachedNode != null) {
      currentIndex++;
    }

    return cachedNode;
  }

  @Override
  public PathNode getNextNode() throws XPathException {
    // This must follow a non-null result from getFirstBooleanNode; otherwise currentNode is null
    // here.
    cachedNode = match((PathNode) cachedNode.getNextSibling(), localNameId, namespaceUriId);
    if (cachedNode != null) {
      currentIndex++;
    }
    return cachedNode;
  }

  /**
   * Counts the matching nodes once and caches the result.
   */
  @Override
  public int getSize() throws XPathException {
    // -1 means the size is not counted yet; the result is cached after the first walk.
    if (size != -1) {
      return size;
    }

    // The name ids are looked up directly from the name table here, without the resolveNameIds
    // step.
    int npfCode = contextNode.getLocationInfo().get(qname.getLocalPart());
    int nnsCode = contextNode.getLocationInfo().get(qname.getNamespaceUri());
    size = 0;
    // Counts with local codes, so the ids used by iteration are left unchanged.
    PathNode cNode = match((PathNode) contextNode.getFirstChild(), npfCode, nnsCode);
    while (cNode != null) {
      size++;
      cNode = match((PathNode) cNode.getNextSibling(), npfCode, nnsCode);
    }
    return size;
  }

  /** The first element from node on, along the siblings, with the name ids. */
  private static PathNode match(PathNode node, int nameId, int nsId) {
    // Skips siblings that are not elements or do not match. Returns null when none matches, or
    // when node is null.
    while (node != null && !(node.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) node).getLocalNameCode() == nameId
        && ((ElementNode) node).getNamespaceCode() == nsId))
      node = (PathNode) node.getNextSibling();
    return node;
  }

  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException {
    // The copy shares the name but not the position or the cached size.
    return new NamedChildAxis(qname);
  }

}
