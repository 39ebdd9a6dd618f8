/*
 * Builds a single DomRange from the context node's start point to the end point of the one
 * location produced by the source expression. getFirstBooleanNode evaluates the source in this
 * iterator's context, checks that exactly one location results and builds the range; getNextNode
 * then ends iteration, so the set never holds more than one item. getSize repeats the evaluation
 * and checks, then caches 1 in size.
 */
package minetra.engine;

import org.w3c.dom.Node;

/**
 * Location set expression that returns the location set of the DOM Range
 * between start of the context position and the END_LOCATION of the
 * given expression
 */
public class RangeToLocationSet extends XPathNodeIterator {
  private ContextualExpression source;

  public RangeToLocationSet(ContextualExpression source) {
    this.ordered = true;
    this.source = source;
  }

  @Override
  public PathNode getFirstNode() {
    return getFirstBooleanNode();
  }

  @Override
  public PathNode getFirstBooleanNode() {
    // Resetting the index restarts iteration, so every call re-evaluates the source in the current
    // context.
    this.currentIndex = 0;
    this.source.setContext(
        this.contextBinding,
        this.contextNode,
        this.contextPosition,
        this.contextNodeSet,
        this.contextRoot);

    AbstractValue result = this.source.evaluateInternal();
    XPathNodeIterator locationSet = result.toSequence();
    locationSet.reset(
        this.contextBinding,
        this.contextNode,
        this.contextPosition,
        this.contextNodeSet,
        this.contextRoot);
    // Anything other than exactly one location is rejected with XPathException code 18.
    if (locationSet.getSize() != 1) {
      throw new XPathException(
          18,
          "ARGUMENT TO RANGE-TO MUST BE LOCATION SET WITH ONLY ONE ELEMENT");
    }
    PathNode to = locationSet.getFirstBooleanNode();
    BoundaryPoint startPoint = this.toStartPoint(this.contextNode);
    BoundaryPoint endPoint = this.toEndPoint(to);
    this.cachedNode = new DomRange(startPoint, endPoint);
    // Advancing the index records that the single range has been handed out.
    this.currentIndex++;
    return this.cachedNode;
  }

  @Override
  public PathNode getNextNode() {
    // One range is the whole set, so the next request clears the cached node and returns null.
    this.cachedNode = null;
    return this.cachedNode;
  }

  @Override
  public int getSize() {
    // The size field caches the count; when it is -1 the source is evaluated to run the same
    // checks as iteration.
    if (this.size != -1)
      return this.size;
    this.source.setContext(
        this.contextBinding,
        this.contextNode,
        this.contextPosition,
        this.contextNodeSet,
        this.contextRoot);
    AbstractValue result = this.source.evaluateInternal();
    XPathNodeIterator locationSet = result.toSequence();
    locationSet.reset(
        this.contextBinding,
        this.contextNode,
        this.contextPosition,
        this.contextNodeSet,
        this.contextRoot);
    if (locationSet.getSize() != 1) {
      throw new XPathException(
          18,
          "ARGUMENT TO RANGE-TO MUST BE LOCATION SET WITH ONLY ONE ELEMENT");
    }
    PathNode to = locationSet.getFirstBooleanNode();
    BoundaryPoint startPoint = this.toStartPoint(this.contextNode);
    BoundaryPoint endPoint = this.toEndPoint(to);
    new DomRange(startPoint, endPoint);
    this.size = 1;
    return this.size;
  }

  @Override
  public XPathNodeIterator copyNodeSet() {
    // The copy shares the source expression but starts with fresh iteration state.
    return new RangeToLocationSet(this.source);
  }

  /**
   * Attributes and type 202 have no start point and throw code 19; a type-301 node is already a
   * BoundaryPoint, a range gives its start, and any other node starts at offset 0.
   */
  private BoundaryPoint toStartPoint(PathNode location) {
    switch (location.getNodeType()) {
      case Node.ATTRIBUTE_NODE:
      case 202:
        throw new XPathException(
            19,
            "START POINT OF WRONG LOCATION TYPE REQUESTED");
      case 301:
        return (BoundaryPoint) location;
      case 302:
        return ((DomRange) location).getLocationStart();
      default:
        return new BoundaryPoint((PersistentNode) location, 0);
    }
  }

  private BoundaryPoint toEndPoint(PathNode location) {
    switch (location.getNodeType()) {
      // Elements and documents end after their last child, so one with three children gives offset
      // 3.
      case Node.ELEMENT_NODE:
      case Node.DOCUMENT_NODE:
        {
          int numberOfChildren = 0;
          Node child = location.getFirstChild();
          while (child != null) {
            numberOfChildren++;
            child = child.getNextSibling();
          }
          return new BoundaryPoint((PersistentNode) location, numberOfChildren);
        }
      case Node.ATTRIBUTE_NODE:
      case 202:
        throw new XPathException(
            19,
            "START POINT OF WRONG LOCATION TYPE REQUESTED");
      case 301:
        return (BoundaryPoint) location;
      case 302:
        return ((DomRange) location).getEndBound();
      default:
        {
          // Other nodes end after their string value, so text "abc" gives offset 3 and a null
          // value gives 0.
          String value = location.getStringValue();
          if (value != null)
            return new BoundaryPoint(
                (PersistentNode) location,
                value.length());
          else
            return new BoundaryPoint((PersistentNode) location, 0);
        }
    }
  }
}
