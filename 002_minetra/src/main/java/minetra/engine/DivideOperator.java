/*
 * Divides arg1 by arg2 and wraps the result as a NumberValue.
 */
package minetra.engine;

public class DivideOperator extends BinaryOperator {

  @Override
  public AbstractValue combine(AbstractValue arg1, AbstractValue arg2) throws XPathException {
    return new NumberValue(arg1.divide(arg2));
  }

}
