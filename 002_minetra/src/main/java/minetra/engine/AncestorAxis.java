/*
 * Walks upward from one node: the result sequence takes the first value of its operand's ordered
 * result, and each getNext call then moves one step to that value's parent node.
 */
package minetra.engine;

public class AncestorAxis extends UnaryExpression {

  public AncestorAxis(SourceInfo info, Expression input) {
    super(info, input);
  }

  @Override
  public ResultSequence createResult(QueryContext context, boolean ordered) {
    return new AncestorAxisResult(context);
  }

  @Override
  public SequenceType getType() {
    return SequenceType.NODE_STAR;
  }

  private class AncestorAxisResult extends ResultSequence {

    private ResultSequence inputResult;
    private XQueryValue current;

    public AncestorAxisResult(QueryContext context) {
      super(info, context);
      inputResult = operand.createResult(context, true);
      // Only this first value is read from the operand, so any later items of the operand's result
      // are not visited.
      XQueryValue value = inputResult.getValue();
      current = value;
    }

    @Override
    public XQueryValue getNext() {
      // The first call already returns the parent, so the start node itself is never returned;
      // once current is null the sequence stays exhausted.
      if (current != null) {
        current = current.parentNode();
      }
      return current;
    }

    @Override
    public int getProperties() {
      return 1;
    }
  }
}
