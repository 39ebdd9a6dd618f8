/*
 * Evaluates the ancestor-or-self axis lazily. createResult builds a sequence that starts at the
 * operand's value and climbs one parentNode step per getNext call.
 */
package minetra.engine;

/** Implements the Axis 'ancestor-or-self::'. */
public class AncestorOrSelfAxis extends UnaryExpression {

  public AncestorOrSelfAxis(SourceInfo info, Expression operand) {
    super(info, operand);
  }

  @Override
  public ResultSequence createResult(QueryContext environment, boolean firstCall) {
    // A new result is built on every call, so each evaluation restarts from the operand. firstCall
    // is not consulted.
    return new AncestorOrSelfAxisResult(environment);
  }

  @Override
  public SequenceType getType() {
    return SequenceType.NODE_STAR;
  }

  /**
   * Yields the operand's first value, then its ancestors one by one through parentNode, until a
   * value has no parent.
   */
  private class AncestorOrSelfAxisResult extends ResultSequence {
    private ResultSequence contextIterator;

    public AncestorOrSelfAxisResult(QueryContext env) {
      super(AncestorOrSelfAxis.getSourceInfo(AncestorOrSelfAxis.this), env);
      // Only the operand's first value is read. If the operand is empty, nextNode starts as null
      // and the first getNext returns null.
      contextIterator = AncestorOrSelfAxis.getOperand(AncestorOrSelfAxis.this).createResult(env, true);
      XQueryValue value = contextIterator.getValue();
      nextNode = value;
    }

    private XQueryValue nextNode;

    @Override
    public XQueryValue getNext() {
      // The current node is returned before stepping up, so the operand value comes first. For a
      // node a with parent p and root r, calls yield a, p, r, then null. After that they keep
      // returning null, because the null check stops further parentNode calls.
      XQueryValue retval = nextNode;
      if (nextNode != null)
        nextNode = nextNode.parentNode();
      return retval;
    }

    @Override
    public int getProperties() {
      return 1;
    }
  }

  public static SourceInfo getSourceInfo(AncestorOrSelfAxis ancestorOrSelfAxis) {
    return ancestorOrSelfAxis.info;
  }

  public static Expression getOperand(AncestorOrSelfAxis ancestorOrSelfAxis) {
    return ancestorOrSelfAxis.operand;
  }
}
