package minetra.engine;

/**
* Binary operator that multiplies its two operands.
*/
public class MultiplyOperator extends BinaryOperator
{

/**
 * @param arg1 the first operand.
 * @param arg2 the second operand.
 * @exception XPathException if the result cannot be computed
 * @return a NumberValue holding the product of the two arguments.
 */
  @Override
  public AbstractValue combine(AbstractValue arg1, AbstractValue arg2) throws XPathException{
    // Both operands are multiplied through the first operand's multiply method and the result is
    // wrapped as a number.
    return new NumberValue(arg1.multiply(arg2));
  }

}
