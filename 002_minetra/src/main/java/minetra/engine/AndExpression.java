package minetra.engine;

public class AndExpression extends ContextualExpression {
  private ExpressionList operands;
  private ExpressionCursor operandEnumeration;

  public AndExpression(ExpressionList operands) throws XPathException {
    this.operands = operands;
    operandEnumeration = operands.asSequence();
  }

  /**
 * evaluate returns a BooleanValue containing
 * the value of the and operation on the operands;
 * null for no operands, the operand's own result for a single operand
 */
  @Override
  public AbstractValue evaluateInternal() throws XPathException {
    // The cursor is shared between evaluations, so it must be rewound each time.
    operandEnumeration.reset();
    if (operands.size() == 0) {
      return null;
    }

    // call evaluate for first operand
    ContextualExpression next = (ContextualExpression)operandEnumeration.nextElement();
    next.setContext(context, contextNode, position, nodeSet, rootNode);
    AbstractValue nextResult = next.evaluateInternal();

    // With a single operand, its own value is returned, not a BooleanValue.
    if (!operandEnumeration.hasMoreElements()) {
      return nextResult;
    }
    // use Boolean result value
    boolean resultVal = nextResult.getBooleanValue();
    // Short-circuits: once one operand is false, the operands after it are not evaluated.
    while (resultVal && operandEnumeration.hasMoreElements()) {
      next = (ContextualExpression)operandEnumeration.nextElement();

      // this is needed to execute next
      next.setContext(context, contextNode, position, nodeSet, rootNode);
      nextResult = next.evaluateInternal();

      resultVal = resultVal && nextResult.getBooleanValue();
    }

    return new BooleanValue(resultVal);
  }
}
