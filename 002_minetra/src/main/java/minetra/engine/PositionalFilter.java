package minetra.engine;

/**
 * Solely used to handle predicate filtering when the filter's predicate is a
 * numeric expression. For Example: item[1].
 */
public class PositionalFilter extends XPathNodeIterator {

  /**
   * Construct the virtual iterator from a node set, a context node, and a
   * predicate expression.
   * 
   * @param op
   *          the position expression
   * @param ns
   *          the node set
   * @throws XPathException
   *           if evaluation fails
   */
  public PositionalFilter(ContextualExpression op, XPathNodeIterator ns) throws XPathException {
    positionExpr = op;
    // Position numbering depends on order, so an unordered set is first wrapped in a
    // SortedNodeSet.
    if (!ns.isOrdered()) {
      nodeSet = new SortedNodeSet(ns);
    }
    else {
      nodeSet = ns;
    }
  }

  /**
   * Return the first node.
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
   * Return the first element of the iterator.
   * 
   * @return the first element.
   * @throws XPathException
   *           if evaluation fails.
   */
  @Override
  public PathNode getFirstBooleanNode() throws XPathException {
    // evaluate the expression once
    positionExpr.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
    AbstractValue result = positionExpr.evaluateInternal();
    // The position is truncated to an int, so for example 2.7 selects position 2.
    int constant = (int) result.getNumberValue();

    currentIndex = 0;
    nodeSet.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
    cachedNode = nodeSet.getFirstBooleanNode();
    while (cachedNode != null) {
      // At most one node can match. getNextNode therefore always ends the result.
      if (nodeSet.getIndex() == constant) {
        currentIndex++;
        return cachedNode;
      }
      cachedNode = nodeSet.getNextNode();
    }
    return cachedNode;
  }

  /**
   * Get the next node.
   * 
   * @return
   *          the next node.
   */
  @Override
  public PathNode getNextNode() throws XPathException {
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public int getSize() throws XPathException {
    if (size != -1)
      return size;
    positionExpr.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
    AbstractValue result = positionExpr.evaluateInternal();
    int constant = (int) result.getNumberValue();

    // Counting runs on a copy so the main iteration state is not changed. The result is 0 or 1.
    XPathNodeIterator nodeSetCopy = nodeSet.copyNodeSet();
    nodeSetCopy.reset(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
    size = 0;
    for (PathNode cNode = nodeSetCopy.getFirstBooleanNode(); cNode != null; cNode = nodeSetCopy.getNextNode()) {
      if (nodeSetCopy.getIndex() == constant) {
        size++;
        return size;
      }
    }
    return size;
  }

  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException {
    return new PositionalFilter(positionExpr, nodeSet.copyNodeSet());
  }

  private ContextualExpression positionExpr;

  private XPathNodeIterator nodeSet;
}
