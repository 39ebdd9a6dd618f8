/*
 * Wraps the result of the left value's equalTo on the right value in a BooleanValue.
 */
package minetra.engine;

public class EqualOperator extends BinaryOperator {
  public AbstractValue combine(final AbstractValue left, final AbstractValue right) throws XPathException {
    return new BooleanValue(left.equalTo(right));
  }
}
