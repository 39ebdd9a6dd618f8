/*
 * Expression node that always evaluates to a new boolean false value, whatever its context.
 */
package minetra.engine;

public class BooleanFalseExpression extends ContextualExpression {
   public BooleanFalseExpression() throws XPathException {
   }

   @Override
   public AbstractValue evaluateInternal() throws XPathException {
      return new BooleanValue(false);
   }
}
