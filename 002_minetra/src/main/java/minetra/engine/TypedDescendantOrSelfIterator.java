package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import org.w3c.dom.Node;

/**
 * Node type axis: iterates over the nodes of the context node's
 * subtree that have the given node type.
 */
public class TypedDescendantOrSelfIterator extends TypedItem
 {

  /**
   * Node type axis
   *
   * @param schemaType An integer representing the node type to match
   *        on
   */
  public TypedDescendantOrSelfIterator(short schemaType) throws XPathException {
    super(schemaType);
  }

  /**
   * Returns the first matching node of the current  node
   */

  @Override
  public PathNode getFirstNode()
    throws XPathException {
    return getFirstBooleanNode();
  }

  /**
   *	Loops through the nodelist until a
   *	suitable node is found.
   *
   */
  @Override
  public PathNode getFirstBooleanNode()
    throws XPathException {

    currentIndex = 0;

    // For node type 302 the traversal starts at the node from getLocationStart instead of at the
    // context node.
    if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
      cachedNode = contextNode.getLocationStart();
    } else {
      // The context node is tested first, so it is returned itself when it has schemaType.
      cachedNode = contextNode;
    }
    
    while (cachedNode != null) {
      short cType = cachedNode.getNodeType();
      // A text test also matches CDATA sections, so both count as text.
      if (schemaType == Node.TEXT_NODE) {
        // text also matches CDATA sections
        if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
          currentIndex++;
          break;
        }
      } else if (cType == schemaType) {
        currentIndex++;
        break;
      }

      // Nodes that don't match are passed over without changing currentIndex, which stays the
      // 1-based position of the node returned.
      cachedNode = nextInTraversal(cachedNode);
    }

    return cachedNode;
  }

  /**
   * Returns the next node.
   * 
   */

  @Override
  public PathNode getNextNode()
    throws XPathException {
    // Resumes after the last returned node, so this must follow a call that returned a non-null
    // node.
    cachedNode = nextInTraversal(cachedNode);

    while (cachedNode != null) {
      short cType = cachedNode.getNodeType();
      if (schemaType == Node.TEXT_NODE) {
        if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
          currentIndex++;
          break;
        }
      } else if (cType == schemaType) {
        currentIndex++;
        break;
      }

      cachedNode = nextInTraversal(cachedNode);
    }

    return cachedNode;
  }

  /**
   * Returns  the size of the NodeSet
   * return the amount of nodes in the nodeset
   */

  @Override
  public int getSize() throws XPathException {
    PathNode cNode;

    if (size != -1) {
      return size;
    }

    size = 0;

    // Must use the same start node as getFirstBooleanNode, so that the size equals the number of
    // nodes returned.
    if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
      cNode = contextNode.getLocationStart();
    } else {
      cNode = contextNode;
    }

    while (cNode != null) {
      short cType = cNode.getNodeType();
      if (schemaType == Node.TEXT_NODE) {
        if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
          size++;
        }
      } else if (cType == schemaType) {
        size++;
      }

      cNode = nextInTraversal(cNode);
    }
    return size;
  }

  // next node in document order within the context node's subtree, or null
  private PathNode nextInTraversal(PathNode node) throws XPathException {
    // Children come before siblings. For a context a with children b (holding c) and d, the order
    // is a, b, c, d.
    if (node.hasChildNodes()) {
      return (PathNode) node.getFirstChild();
    } else {
      // Climbing stops at the context node, so the walk never leaves its subtree. The walk may
      // include the context node itself.
      while (!node.equals(contextNode)) {
        if (node.getNextSibling() != null) {
          return (PathNode) node.getNextSibling();
        }
        // The parent comes from getAxisParent with contextRoot, not from getParentNode.
        node = node.getAxisParent(contextRoot);
      }
    }

    return null;
  }

  /**
   * Returns a new iterator for the same node type.
   */
  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException {
    // The copy keeps only the node type.
    return new TypedDescendantOrSelfIterator(schemaType);
  }

}
