/*
 * Evaluates greater-than by wrapping arg1.greaterThan(arg2) in a BooleanValue.
 */
package minetra.engine;

public class GreaterThanOperator extends BinaryOperator
{
	@Override
	public AbstractValue combine(AbstractValue arg1, AbstractValue arg2) throws XPathException
	{
		return new BooleanValue(arg1.greaterThan(arg2));
	}
}
