package minetra.engine;

/**
 * Evaluates a step for each node of a base node set and iterates
 * over the combined results.
 */
public class NodeSetStepIterator extends XPathNodeIterator {
  /**
   * Both are reset and walked by this iterator, so they should not be shared with another live
   * iterator. copyNodeSet copies both.
   */
  private XPathNodeIterator base; // the base node set
  private XPathNodeIterator step; // the step evaluated for each base node

  /**
   * Creates the iterator over the step results of each base node.
   * 
   * @param base the base node set
   * @param step the step evaluated for each base node
   */

  public NodeSetStepIterator(XPathNodeIterator base, XPathNodeIterator step)
    throws XPathException {

    this.base = base;
    this.step = step;
    boolean justChildren = false;
    // Results come out in document order only if the base is ordered and each step yields nodes in
    // a way that keeps that order.
    if (step instanceof NestedPath) {
      NestedPath path = (NestedPath) step;
      // A nested path counts as order-keeping only when it reports children-only steps.
      justChildren = path.isChildrenOnly();
    } else if (
      step instanceof NamedChildAxis ||
        step instanceof DescendantAxis ||
        step instanceof ChildAxisIterator ||
        step instanceof ProcessingInstructionChildAxis ||
        step instanceof TypedChildIterator ||
        step instanceof ChildElementAxisIterator ||
        step instanceof NamespaceChildAxis ||
        step instanceof AllAttributeIterator ||
        step instanceof NamespaceAxis ||
        step instanceof EmptyNodeIterator ||
        step instanceof NamedAttributeIterator ||
        step instanceof AttributeSequence) {
      justChildren = true;
    }
    // An unordered base makes the result unordered, whatever the step is.
    this.ordered = base.isOrdered() && justChildren;
  }

  /**
   * Returns the first node in a nodeset, as specified by the iterator
   *
   * @return the first Path Node in the Iterator
   */
  @Override
  public PathNode getFirstNode() throws XPathException {
    // Unlike getFirstBooleanNode, this leaves currentIndex and cachedNode unchanged.
    PathNode currentFilterNode;
    // Stays null for an empty base or when no base node gives a step result, and then null is
    // returned.
    PathNode oldNode = null;

    // First, RESET the base
    base.reset(
      contextBinding,
      contextNode,
      contextPosition,
      contextNodeSet,
      contextRoot
    );

    // This scans every base node and keeps the earliest first step result under
    // DocumentOrderComparator.
    for (
      currentFilterNode = base.getFirstBooleanNode();
      currentFilterNode != null;
      currentFilterNode = base.getNextNode()
    ) {
      // Predicates for a given step must be (re)evaluated for each
      // step, therefore we reset the steps position and size based
      // on the result of the previous step
      step.reset(
        contextBinding,
        currentFilterNode,
        base.getIndex(),
        base,
        contextRoot
      );

      // the first node in the step
      PathNode cNode = step.getFirstNode();

      // keep cNode when the comparison with the node found so far gives 1
      if (DocumentOrderComparator.compareNodes(oldNode, cNode) == 1) {
        oldNode = cNode;
      }
    }
    return oldNode;
  }

  /**
   * Restarts the iteration and returns the first step result.
   *
   * @return the first node, or null if there is none
   * @throws XPathException
   */
  @Override
  public PathNode getFirstBooleanNode() throws XPathException {

    PathNode currentFilterNode;
    // The restart resets the index; it counts the results handed out so far.
    currentIndex = 0;

    base.reset(
      contextBinding,
      contextNode,
      contextPosition,
      contextNodeSet,
      contextRoot
    );

    // Start a node-loop in the source-nodes
    for (
      currentFilterNode = base.getFirstBooleanNode();
      currentFilterNode != null;
      currentFilterNode = base.getNextNode()
    ) {
      // Predicates for a given step must be (re)evaluated for each
      // step, therefore we reset the steps position and size based
      // on the result of the previous step
      step.reset(
        contextBinding,
        currentFilterNode,
        base.getIndex(),
        base,
        contextRoot
      );

      // a base node may give no step result, then the loop goes
      // on with the next base node
      cachedNode = step.getFirstBooleanNode();

      // When we have found a node..
      if (cachedNode != null) {
        // Base nodes whose step gives nothing are skipped, so currentIndex counts only results
        // that are returned.
        currentIndex++;

        return cachedNode;
      }
    }

    cachedNode = null;
    return cachedNode; // returns null, as the nodeiterator is exhausted
  }

  /**
   * Returns the next step result.
   * @return the next matched node
   */
  @Override
  public PathNode getNextNode() throws XPathException {

    // Relies on the base and step positions left by getFirstBooleanNode or an earlier call.
    PathNode currentFilterNode;

    // First, try to get the next step node. If there is one, return it
    cachedNode = step.getNextNode();

    if (cachedNode != null) {
      currentIndex++;
      return cachedNode;
    }

    // Loop through base nodes
    for (
      currentFilterNode = base.getNextNode();
      currentFilterNode != null;
      currentFilterNode = base.getNextNode()
    )
    {
      // Set the new context, with the current node, index and base
      step.reset(
        contextBinding,
        currentFilterNode,
        base.getIndex(),
        base,
        contextRoot
      );

      cachedNode = step.getFirstBooleanNode();

      // Now, when there is a node found return the node
      // and  set the position counter (index of nodeset)
      if (cachedNode != null) {
        currentIndex++;
        return cachedNode;
      }
    }

    cachedNode = null;
    return cachedNode; // returns null, as the nodeiterator is exhausted
  }

  /**
   * Returns  the size of the NodeSet
   * return the amount of nodes in the nodeset
   */
  @Override
  public int getSize() throws XPathException {
    PathNode cNode;


    // A size of -1 means not yet counted. Any other value is returned as is.
    if (size != -1) {
      // If size is cached
      return size;
    }

    size = 0;

    // The size is counted on a copy so this iterator's own position is not disturbed.
    NodeSetStepIterator mCopy = (NodeSetStepIterator) copyNodeSet();

    // set the new node-base context
    mCopy.reset(
      contextBinding,
      contextNode,
      contextPosition,
      contextNodeSet,
      contextRoot
    );

    // Unordered results may hold duplicates, so a sorted set removes them before counting. Ordered
    // results are counted directly.
    if (!ordered) {
      // Then create a new sorted Set

      SortedNodeSet orderedUniqueNodeSet = new SortedNodeSet(mCopy);
      // The sorted set is given the same context as the copy so it walks the same results.
      orderedUniqueNodeSet.reset(
        contextBinding,
        contextNode,
        contextPosition,
        contextNodeSet,
        contextRoot
      );
      size = orderedUniqueNodeSet.getSize();
    } else {
      // Counts by the same walk callers use: getFirstBooleanNode, then getNextNode until null.
      for (
        cNode = mCopy.getFirstBooleanNode(); cNode != null; cNode =
          mCopy.getNextNode()
      ) {
        size++;
      }
    }

    return size;
  }

  /**
   * Copies the nodeset for reiteration
   * return a new NodeIterator with copies of the base and the step
   */
  @Override
  public XPathNodeIterator copyNodeSet() throws XPathException {

    // Both parts are copied so the new iterator shares no position state with this one.
    return new NodeSetStepIterator(base.copyNodeSet(), step.copyNodeSet());
  }
}
