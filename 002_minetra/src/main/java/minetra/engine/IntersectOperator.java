/*
 * Computes the intersection of two expressions' result sequences. The IntersectResult constructor
 * evaluates both operands, uses their property bits to pick one as the streamed source, and
 * collects every value of the other into a hash set. getNext then yields only source values found
 * in that set. createResult wraps this in a NodeSetResult with the requested ordering.
 */
package minetra.engine;

import java.util.HashSet;

public class IntersectOperator extends BinaryExpression {

  public IntersectOperator(SourceInfo info, Expression leftOperand,
      Expression rightOperand) {
    super(info, leftOperand, rightOperand);
  }

  @Override
  public ResultSequence createResult(QueryContext context, boolean ordered) {
    return new NodeSetResult(info, context, ordered, new IntersectResult(info,
        context, leftOperand, rightOperand));
  }

  @Override
  public SequenceType getType() {
    // The result type starts from the left operand's type, is coerced to the right operand's
    // schema type, and then has its cardinality intersected with code 1.
    SequenceType t = leftOperand.getType();
    t = t.coerceTo(rightOperand.getType().getSchemaType());
    t = t.intersectCardinality((short) 1);
    return t;
  }

  public static class IntersectResult extends ResultSequence {
    private ResultSequence leftIter;
    private ResultSequence rightIter;
    private ResultSequence source;
    private HashSet<XQueryValue> seen;
    private Expression left;
    private Expression right;

    public IntersectResult(SourceInfo info, QueryContext context,
        Expression leftOperand, Expression rightOperand) {
      super(info, context);
      left = leftOperand;
      right = rightOperand;
      // Both operands are evaluated here in the constructor, with ordered set to false.
      leftIter = left.createResult(context, false);
      rightIter = right.createResult(context, false);
      int properties1 = leftIter.getProperties();
      int properties2 = rightIter.getProperties();
      ResultSequence keeper;
      if (chooseSource(properties1, properties2)) {
        source = leftIter;
        keeper = rightIter;
      } else {
        source = rightIter;
        keeper = leftIter;
      }
      if (seen == null) {
        seen = new HashSet<XQueryValue>();
      }
      seen.clear();
      XQueryValue value;
      // The whole keeper sequence is drained into the set before the first getNext call, so memory
      // grows with the keeper's size.
      while ((value = keeper.getNext()) != null) {
        seen.add(value);
      }
    }

    /**
     * Returns true if the left sequence should be iterated and the right one
     * collected. A sequence whose properties include all of the other's is
     * preferred; otherwise sorted (2), then unique (1), then same-level (4)
     * sequences are preferred.
     */
    private boolean chooseSource(int props1, int props2) {
      if (props1 == props2) {
        return true;
      }
      // For example, props1 = 3 and props2 = 2 give 2 & ~3 = 0, so the left sequence becomes the
      // source.
      if ((props2 & ~props1) == 0)
      // props2 is subset of props1
      {
        return true;
      }
      if ((props1 & ~props2) == 0)
      // props1 is subset of props2
      {
        return false;
      }
      boolean order1 = (props1 & 2) != 0;
      boolean order2 = (props2 & 2) != 0;
      if (order1 != order2) {
        return order1;
      }
      boolean unique1 = (props1 & 1) != 0;
      boolean unique2 = (props2 & 1) != 0;
      if (unique1 != unique2) {
        return unique1;
      }
      boolean samelevel1 = (props1 & 4) != 0;
      boolean samelevel2 = (props2 & 4) != 0;
      if (samelevel1 != samelevel2) {
        return samelevel1;
      }
      return true;
    }

    @Override
    public XQueryValue getNext() {
      XQueryValue value;
      do {
        // Source values are skipped until one is found in the set; the match uses the values'
        // equals and hashCode.
        value = source.getNext();
        if (value == null) {
          // When the source runs out, the set is cleared and null is returned.
          seen.clear();
          return value;
        }
      } while (!(seen.contains(value)));
      return value;
    }

    @Override
    public int getProperties() {
      // The output follows the source's order, so the result reports the source's properties.
      return source.getProperties() ;
    }
  }
}
