/*
 * Iterates the preceding axis, keeping only processing instructions whose target equals the
 * literal with its quotes stripped. The first call builds the ancestor chain of the context node.
 * It then walks in document order from each ancestor's first child down to the next chain entry,
 * reporting matches. getNextNode resumes that walk through the stored iterator and sentinel, and
 * getSize repeats the walk with locals to count matches.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionPrecedingAxis extends NamedTest {
  
  public ProcessingInstructionPrecedingAxis(String literal) throws XPathException {
    super(literal);
  }
  
  @Override
  public PathNode getFirstNode() throws XPathException {
    return getFirstBooleanNode();
  }
    
  @Override
  public PathNode getFirstBooleanNode() throws XPathException {
    // The context root has nothing preceding it within the context, so the result is empty.
    if (contextNode.equals(contextRoot)) {
      cachedNode = null;
      return cachedNode;
    }
    PathNode sentinel;
    // Non-tree context items are replaced by a node to measure from: a point by its location end,
    // a range by the end of its start, an attribute by its owner element, and a namespace node by
    // its parent.
    if (contextNode.getNodeType() == MinetraLocationIf.POINT)
      sentinel = contextNode.getLocationEnd();
    else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
      sentinel = contextNode.getLocationStart().getLocationEnd();
    else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE)
      sentinel = ((AttributeNode)contextNode).getOwnerElement();
    else if (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
      sentinel = (PathNode)contextNode.getParentNode();
    else
      sentinel = contextNode;
    
    if (sentinel.equals(contextRoot)) {
      cachedNode = null;
      return cachedNode;
    }
    
    cachedNode = sentinel;
    
    // The chain is built root-first by inserting at index 0. For root r, child a and grandchild s,
    // the stack is r, a, s.
    ancestorStack = new Vector();
    while (cachedNode != null) {
      ancestorStack.insertElementAt(cachedNode, 0);
      cachedNode = cachedNode.getAxisParent(contextRoot);
    }

    currentIndex = 0;
    ancestorIterator = ancestorStack.iterator();
    if (ancestorIterator.hasNext())
      cachedNode = (PathNode)ancestorIterator.next();
    
    // For each consecutive pair in the chain, the walk starts at the upper entry's first child and
    // stops on reaching the lower entry. Ancestors themselves are therefore never reported, only
    // nodes before them.
    while (ancestorIterator.hasNext()) {
      sentinelNode = (PathNode)ancestorIterator.next();
      cachedNode = (PathNode)cachedNode.getFirstChild();
      while (!sentinelNode.equals(cachedNode)) {
        if (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction)cachedNode).getTarget())) {
          // currentIndex starts at the total count and getNextNode lowers it once per match. Three
          // matches therefore get 3, 2, 1 in document order.
          currentIndex = getSize();  // ensures the cached size and cached index values are correct
          return cachedNode;
        }
        // The walk is depth-first, so descendants of preceding siblings are visited too.
        cachedNode = nextNode(cachedNode);
      }
      cachedNode = sentinelNode;
    }

    cachedNode = null;
    return cachedNode;
  }
  
  @Override
  public PathNode getNextNode() throws XPathException {
    // Requires a prior getFirstBooleanNode that found a match, because sentinelNode and
    // ancestorIterator are set there. The walk resumes right after that match inside the current
    // segment.
    cachedNode = nextNode(cachedNode);
    while (!sentinelNode.equals(cachedNode)) {
      if (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction)cachedNode).getTarget())) {
        currentIndex--;
        return cachedNode;
      }
      cachedNode = nextNode(cachedNode);
    }
    cachedNode = sentinelNode;
    while (ancestorIterator.hasNext()) {
      sentinelNode = (PathNode)ancestorIterator.next();
      cachedNode = (PathNode)cachedNode.getFirstChild();
      while (!sentinelNode.equals(cachedNode)) {
        if (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction)cachedNode).getTarget())) {
          currentIndex--;
          return cachedNode;
        }
        cachedNode = nextNode(cachedNode);
      }
      cachedNode = sentinelNode;
    }

    cachedNode = null;
    return cachedNode;
  }
  
  @Override
  public int getSize() throws XPathException {
    // -1 marks an uncounted size; once counted, the value is reused.
    if (size != -1)
      return size;
    if (contextNode.equals(contextRoot)) {
      size = 0;
      return size;
    }
     
    size = 0;

    PathNode sentinel;
    if (contextNode.getNodeType() == MinetraLocationIf.POINT)
      sentinel = contextNode.getLocationEnd();
    else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
      sentinel = contextNode.getLocationStart().getLocationEnd();
    else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE)
      sentinel = ((AttributeNode)contextNode).getOwnerElement();
    else if (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
      sentinel = (PathNode)contextNode.getParentNode();
    else
      sentinel = contextNode;
    
    if (sentinel.equals(contextRoot)) {
      size = 0;
      return size;
    }
    PathNode cSentinel;

    // This repeats the walk of getFirstBooleanNode with local variables, so counting leaves
    // cachedNode, sentinelNode and ancestorIterator untouched.
    PathNode cNode = sentinel;
    Vector ancestors = new Vector();
    while (cNode != null) {
      ancestors.insertElementAt(cNode, 0);
      cNode = cNode.getAxisParent(contextRoot);
    }
    Iterator ancestorsIterator = ancestors.iterator();
    if (ancestorsIterator.hasNext())
      cNode = (PathNode)ancestorsIterator.next();
    
    while (ancestorsIterator.hasNext()) {
      cSentinel = (PathNode)ancestorsIterator.next();
      cNode = (PathNode)cNode.getFirstChild();
      while (!cSentinel.equals(cNode)) {
        if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction)cNode).getTarget()))
          size++;
        cNode = nextNode(cNode);
      }
      cNode = cSentinel;
    }
    
    return size;
  }
  
  /**
   * Returns the document-order successor: the first child if there is one, otherwise the next
   * sibling of the node or of its nearest ancestor that has one. It climbs no higher than
   * contextRoot and returns null on reaching it.
   */
  private PathNode nextNode(PathNode node) throws XPathException {
    if (node.hasChildNodes()) 
      return (PathNode)node.getFirstChild();  
    while (!node.equals(contextRoot)) {
      if (node.getNextSibling() != null) 
        return (PathNode)node.getNextSibling();
      node = node.getAxisParent(contextRoot);
    }
    return null;
  }

  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException {
    // The copy carries only the literal; no iteration state is copied.
    return new ProcessingInstructionPrecedingAxis(literal);
  }
    
  /**
   * This iteration state is shared by getFirstBooleanNode and getNextNode, and transient keeps it
   * out of serialized form.
   */
  private transient Vector ancestorStack;
  private transient Iterator ancestorIterator;
  private transient PathNode sentinelNode;
}
