package minetra.engine;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
  * A class to execute processing instruction NodeTests,
  * it realy just filters out PI's that conform to the
  * NodeTest..
  *
  */

public class ProcessingInstructionChildAxis extends NamedTest {

  public ProcessingInstructionChildAxis(String literal) throws XPathException {
    super(literal);
  }

  /**
   * Returns the first matching node of the current  node
   */

  @Override
  public PathNode getFirstNode() throws XPathException {
    return getFirstBooleanNode();
  }

  @Override
  public PathNode getFirstBooleanNode() throws XPathException {
    // Unlike the preceding-axis iterators, currentIndex counts up, reaching 1 on the first match.
    currentIndex = 0;
    // Only the context node's direct children are searched, which matches a child-axis PI test.
    cachedNode = (PathNode) contextNode.getFirstChild();

    // Filter out non-PI values, and compare the (constructor)string to the one PI's target
    while (cachedNode != null) {
      if (
        cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
        NodeUtils.stripQuotes(literal).equals(
          ((ProcessingInstruction) cachedNode).getTarget())) {
        currentIndex++;
        break;
      }
      cachedNode = (PathNode) cachedNode.getNextSibling();
    }

    // Returns null when no child matches, and currentIndex then stays 0.
    return cachedNode;
  }

  /**
   * Returns the next node.
   * 
   */

  @Override
  public PathNode getNextNode()
    throws XPathException {

    // This must be preceded by a first call that returned non-null, or cachedNode is null here.
    cachedNode = (PathNode) cachedNode.getNextSibling();

    // Continues among the same siblings after the last match. Returns null once the last child is
    // passed.
    while (cachedNode != null) {
      if (
        cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
        NodeUtils.stripQuotes(literal).equals(
          ((ProcessingInstruction) cachedNode).getTarget())) {
        currentIndex++;
        break;
      }
      cachedNode = (PathNode) cachedNode.getNextSibling();
    }

    return cachedNode;
  }

  @Override
  public int getSize() throws XPathException {

    PathNode cNode;

    if (size != -1) {
      return size;
    }

    size = 0;
    // Uses the same test as the iteration, so size equals the final currentIndex.
    cNode = (PathNode) contextNode.getFirstChild();

    while (cNode != null) {
      if (
        cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
        NodeUtils.stripQuotes(literal).equals(
          ((ProcessingInstruction) cNode).getTarget())) {
        size++;
      }
      cNode = (PathNode) cNode.getNextSibling();
    }
    return size;
  }

  /**
   * Returns a new iterator for the same processing instruction target.
   */
  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException {
    // The copy keeps only the literal; its context must be set before it is iterated.
    return new ProcessingInstructionChildAxis(literal);
  }
}
