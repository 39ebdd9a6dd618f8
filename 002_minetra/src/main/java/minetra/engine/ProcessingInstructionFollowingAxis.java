/*
 * Yields, in document order, the processing instructions that follow the context node within
 * contextRoot and whose target equals the literal with its quotes stripped. getFirstContextNode
 * finds where the axis starts and getNextNode(PathNode) steps forward in preorder without leaving
 * contextRoot. getFirstBooleanNode and getNextNode() filter that walk and share cachedNode and
 * currentIndex, so getNextNode() must follow getFirstNode. getSize counts the matches once and
 * keeps the count in size, where -1 means not yet counted.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Iterates the processing instructions with the given target that follow
 * the context node.
 */

public class ProcessingInstructionFollowingAxis extends NamedTest {

  public ProcessingInstructionFollowingAxis(String literal) throws XPathException {
    super(literal);
  }

  @Override
  public PathNode getFirstNode() throws XPathException {

    return getFirstBooleanNode();
  }

  private PathNode getFirstContextNode() throws XPathException
  {
    PathNode cNode;

    cNode = contextNode;

    // if cNode == contextRoot then the axis is empty
    if (cNode.equals(contextRoot)) return null;

    // Points, ranges, attributes and namespace nodes are first mapped to a tree node: the end
    // location, the start's end location, the owner element, or the parent.
    if(contextNode.getNodeType() == MinetraLocationIf.POINT)
      cNode = contextNode.getLocationEnd();
    else if(cNode.getNodeType() == MinetraLocationIf.RANGE)
      cNode = contextNode.getLocationStart().getLocationEnd();
    else if(cNode.getNodeType() == Node.ATTRIBUTE_NODE)
      cNode = ((AttributeNode) cNode).getOwnerElement();
    else if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
      cNode = (PathNode) cNode.getParentNode();

    //loop followingAxis-nodes till either the root was passed by or
    //there is a sibling left
    while(!cNode.equals(contextRoot)) {
      // The context node's own children are skipped; the axis begins at the next sibling of the
      // node or of its nearest ancestor that has one.
      if (cNode.getNextSibling() != null)
        return (PathNode) cNode.getNextSibling();

      cNode = cNode.getAxisParent(contextRoot);
    }

    return null;
  }

  @Override
  public PathNode getFirstBooleanNode() throws XPathException {
 
    // Resets the match count so that a restarted iteration counts from 1.
    currentIndex = 0;
 
    cachedNode = getFirstContextNode();

    while (true) {
      if (cachedNode == null)
	break;
      if ( (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) &&
	  NodeUtils.stripQuotes(literal).equals( ( (ProcessingInstruction) cachedNode).getTarget())) {

        currentIndex++;
        break;
      }

      cachedNode = getNextNode(cachedNode);
    }// while

    return cachedNode;

  }

  @Override
  public PathNode getNextNode() throws XPathException {

    cachedNode = getNextNode(cachedNode);

    while (true) {
      if (cachedNode == null)
        break;

      if ( (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) &&
          NodeUtils.stripQuotes(literal).equals( ( (ProcessingInstruction) cachedNode).getTarget())) {
        currentIndex++;

        break;
      }

      cachedNode = getNextNode(cachedNode);
    }// while

    return cachedNode;
}

  @Override
  public int getSize() throws XPathException {
    PathNode cNode;

    if (size != -1)
      return size;

    size = 0;

    cNode = getFirstContextNode();

    while (true) {
      if (cNode == null)
        break;

      if ( ( (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) &&
	  NodeUtils.stripQuotes(literal).equals( ( (ProcessingInstruction) cNode).getTarget())))
        size ++;

      cNode = getNextNode(cNode);
    }// while

    return size;

  }

  /**
   * Finds the preorder successor: the first child if there is one, otherwise the next sibling of
   * the node or of its closest ancestor that has one, ending with null at contextRoot. Because
   * children come first, descendants of later siblings are visited too.
   */
  private PathNode getNextNode(PathNode aNode)throws XPathException {

    if (aNode.hasChildNodes())
      return (PathNode) aNode.getFirstChild();

    for (;;) {
      if (aNode.equals(contextRoot))
        return null;//no more, we are done.

      if (aNode.getNextSibling() != null)
        return (PathNode) aNode.getNextSibling();
      //loop till either the root is passed by or
      //there is a sibling left
      aNode = aNode.getAxisParent(contextRoot);
    }
  }

  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException {
    return new ProcessingInstructionFollowingAxis(literal);
  }
}
