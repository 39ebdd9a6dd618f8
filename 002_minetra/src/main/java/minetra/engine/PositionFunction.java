/*
 * Evaluates to the context position set on the expression, as a NumberValue.
 */
package minetra.engine;

public class PositionFunction extends ContextualExpression {

	public PositionFunction() throws XPathException {
		super();
	}

	@Override
	public AbstractValue evaluateInternal() throws XPathException {
		return new NumberValue(position);
	}
}
