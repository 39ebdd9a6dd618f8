/*
 * Wraps another expression and turns its result into a BooleanValue through getBooleanValue.
 */
package minetra.engine;

public class BooleanExpression extends ContextualExpression {

	private ContextualExpression inner;

	public BooleanExpression(ContextualExpression exp) throws XPathException {
		super();
		inner = exp;
	}

	@Override
	public AbstractValue evaluateInternal() throws XPathException {
		// Evaluating the inner expression reads its own context fields, so they must be copied in
		// first.
		inner.setContext(context, contextNode, position, nodeSet, rootNode);
		AbstractValue result = inner.evaluateInternal();
		return new BooleanValue(result.getBooleanValue());
	}
}
