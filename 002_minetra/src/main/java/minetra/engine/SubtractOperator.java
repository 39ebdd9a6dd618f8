package minetra.engine;

/**
 * Errors raised by subtract propagate unchanged as XPathException.
 */
public class SubtractOperator extends BinaryOperator{
	@Override
	public AbstractValue combine(AbstractValue left, AbstractValue right) throws XPathException{
		// The right value is subtracted from the left and the result is wrapped
		// as a number.
		return new NumberValue(left.subtract(right));
	}
}
