/*
 * Evaluates XPath 'or' over a list of operands with short-circuiting. Each operand gets the same
 * context before it is evaluated, and evaluation stops at the first operand whose boolean value is
 * true.
 */
package minetra.engine;

/**
 * Implements the logical 'or' operation of XPath/XQuery.
 */
public class OrExpression extends ContextualExpression {
  
  private ExpressionList operands;
  /** Iterator over the operands list. */
  private ExpressionCursor operandEnumeration;

  public OrExpression(ExpressionList operands) throws XPathException {
    this.operands = operands;
    operandEnumeration = operands.asSequence();
  }

  /**
   * Computes the logical 'OR' for the first operand and all successive operands, if
   * necessary.
   */
  @Override
  public AbstractValue evaluateInternal() throws XPathException {
    // The cursor is a field shared across evaluations, so it must be rewound first.
    operandEnumeration.reset();
    // An empty list yields null rather than a boolean.
    if (operands.size() == 0) {
      return null;
    }

    ContextualExpression next = ((ContextualExpression) operandEnumeration.nextElement());
    next.setContext(context, contextNode, position, nodeSet, rootNode);
    AbstractValue nextResult = next.evaluateInternal();
    
    // A single operand's result is returned as is, without boolean conversion.
    if (!operandEnumeration.hasMoreElements()) {
      return nextResult;
    }
    else {
      boolean resultVal = nextResult.getBooleanValue();
      // With operands false, true, x, the loop stops after the second operand, x is never
      // evaluated, and the result is true.
      while (!resultVal && operandEnumeration.hasMoreElements()) {
        next = ((ContextualExpression) operandEnumeration.nextElement());
        next.setContext(context, contextNode, position, nodeSet, rootNode);
        nextResult = next.evaluateInternal();
        resultVal = resultVal || nextResult.getBooleanValue();
      }
      return new BooleanValue(resultVal);
    }
  }
}
