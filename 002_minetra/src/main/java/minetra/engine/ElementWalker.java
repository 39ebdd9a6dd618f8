package minetra.engine;

import org.w3c.dom.Node;

/**
 * This Iterator implements the rules for context traversal in XPath
 * Note that there is no concept of the current node. You can only get
 * to a Node by going one step forward or backward, looking at it,
 * and (if required) to go another step back.
 */

public final class ElementWalker extends AbstractElementWalker {

  private boolean anyNamespace;
  private boolean anyName;
  private boolean matchNamespace;
  private ElementNode currentNode;

  /**
   * Create a new Iterator
   *
   * @param rootNode      The Node we are iterating across
   * @param tagNameSearch if true, a search by full tag name will be performed.
   *                      Otherwise, the name and namespace are searched separately.
   *                      E.g. searching "prefix:local" in a document without namespace declarations,
   *                      will result in matching "prefix:local" if tagNameSearch is true, and in
   *                      nomatches if tagNameSearch is false.
   */
  public ElementWalker(PersistentNode rootNode, String name, String namespaceURI, boolean tagNameSearch) {
    super(rootNode, name, namespaceURI);

    anyNamespace = "*".equals(namespaceURI) || tagNameSearch;
    anyName      = "*".equals(name);
    // A full tag name search turns namespace matching off. Names are then compared with
    // getNodeName, and any namespace passes.
    matchNamespace = namespaceURI != null;
    if (tagNameSearch)
      matchNamespace = false;
    init();
  }

  /**
   * Create a new Iterator
   *
   * @param rootNode The Node we are iterating across
   */
  public ElementWalker(PersistentNode rootNode, String name, String namespaceURI) {
    this(rootNode, name, namespaceURI, false);
  }

  /**
   * Initialise the Iterator
   */
  @Override
  public void init() {
    currentNode = null;
  }

  /**
   * Return the currentElement in der iteration.
   *
   * @return ElementNode The currentElement or null if we are at the end.
   */
  @Override
  public ElementNode currentElement() {
    return currentNode;
  }

  /**
   * Advance the iterator to the next Node
   *
   * @return next Node in iteration
   */
  @Override
  public PersistentNode advance() {
    // Null means the walk has not started. The search begins after rootNode, so the root itself is
    // never returned.
    if (currentNode == null) {
      return findNext(rootNode, rootNode);
    }
    else {
      return findNext(currentNode, rootNode);
    }
  }

  @Override
  public PersistentNode previousNode() {
    // Before the first advance there is no position to step back from.
    if (currentNode == null) {
      return null;
    }
    else {
      return findPrevious(currentNode, rootNode);
    }
  }

  /**
   * Find the next node in iteration
   *
   * @param startPoint The node to start next search on.
   * @param root       The root node of iteration
   * @return The next node.
   */
  private ElementNode findNext(PersistentNode startPoint, final PersistentNode root) {
    // currentNode is only updated on a match. When nothing is found it keeps the last match, so
    // the walk is not reset.
    PersistentNode node = startPoint.getNextNodeIn(root);
    while (node != null) {
      if (node.getNodeType() == Node.ELEMENT_NODE && matches(node)) {
        currentNode = (ElementNode) node;
        return currentNode;
      }
      else {
        // Some internal structure. search on.
        node = node.getNextNodeIn(root);
      }
    }
    // Nothing found
    return null;
  }

  /** The node before this one in document order within the tree below root; null once root is reached. */
  private static PersistentNode previousIn(PersistentNode node, PersistentNode root) {
    if (node.equals(root))
      return null;
    PersistentNode prev = (PersistentNode) node.getPreviousNodeInDocOrder(null);
    return root.equals(prev) ? null : prev;
  }

  private ElementNode findPrevious(PersistentNode startPoint, final PersistentNode root) {
    PersistentNode node = previousIn(startPoint, root);
    while (node != null) {
      if (node.getNodeType() == Node.ELEMENT_NODE && matches(node)) {
        currentNode = (ElementNode) node;
        return currentNode;
      }
      else {
        // Some internal structure. search on.
        node = previousIn(node, root);
      }
    }
    // Nothing found
    return null;
  }

  private boolean matches(Node node) {
    // A node matches when both name and namespace are wildcards, when the name is a wildcard and
    // the namespace matches, when the namespace is a wildcard and the name matches, or when both
    // match.
    if (anyName && anyNamespace)
      return true;
    if (anyName && matchesNamespace(node))
      return true;
    if (anyNamespace && matchesName(node))
      return true;
    return matchesName(node) && matchesNamespace(node);
  }

  private boolean matchesNamespace(Node node) {
    boolean result = false;
    if (matchNamespace) {
      if (namespaceURI.equals(node.getNamespaceURI()))
        result = true;
    } else { // search for nodes without namespaceURI
      if ( node.getNamespaceURI() == null )
        result = true;
    }
    return result;
  }

  private boolean matchesName(Node node) {
    boolean result = false;
    if (matchNamespace) {
      // With namespace matching the local name is compared; otherwise the full node name, prefix
      // included, is compared.
      if (name.equals(node.getLocalName()))
        result = true;
    } else {
      if (name.equals(node.getNodeName()))
        result = true;
    }
    return result;
  }


}
