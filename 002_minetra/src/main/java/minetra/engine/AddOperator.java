/*
 * Adds two operand values and wraps the sum in a NumberValue.
 */
package minetra.engine;

public class AddOperator extends BinaryOperator {
	@Override
	public AbstractValue combine(AbstractValue op1,AbstractValue op2) throws XPathException {
		return new NumberValue(op1.add(op2));
	}
}
