/*
 * Negates the numeric value of its operand, which it evaluates with this expression's own context.
 */
package minetra.engine;

public class NegateExpression extends ContextualExpression {
	private ContextualExpression operand;
		
	public NegateExpression(ContextualExpression operand) throws XPathException {
		this.operand = operand;
	}

	@Override
	public AbstractValue evaluateInternal() throws XPathException {
		// The operand is evaluated in the same context.
		operand.setContext(context, contextNode, position, nodeSet, rootNode);
		
		final AbstractValue value = operand.evaluateInternal();
		// Multiplying by -1.0 turns 0 into -0.0 and leaves NaN as NaN.
		return new NumberValue(-1.0 * value.getNumberValue());
	}
}
