package minetra.engine;

/**
 * Evaluates a list of operands joined by binary operators, applying the
 * operators from left to right.
 */
public class ExpressionSequence extends ContextualExpression
{
	private ExpressionList operands;
	private ExpressionCursor operandCursor;

	public ExpressionSequence(ExpressionList operands) throws XPathException
	{
		this.operands = operands;
		operandCursor = this.operands.asSequence();
	}

	@Override
	public AbstractValue evaluateInternal() throws XPathException
	{
		operandCursor.reset();
		if (operands.size() == 0) {
			return null;
		}

		ContextualExpression next = (ContextualExpression) operandCursor.nextElement();
		next.setContext(context, contextNode, position, nodeSet, rootNode);
		AbstractValue nextResult = next.evaluateInternal();
		if (!operandCursor.hasMoreElements()) {
			return nextResult;
		}
		// operands alternate with the binary operators that combine them
		while (operandCursor.hasMoreElements()) {
			BinaryOperator nextOp = (BinaryOperator) operandCursor.nextElement();
			AbstractValue oldResult = nextResult;

			next = (ContextualExpression) operandCursor.nextElement();
			next.setContext(context, contextNode, position, nodeSet, rootNode);
			nextResult = next.evaluateInternal();
			nextResult = nextOp.combine(oldResult, nextResult);
		}

		return nextResult;
	}
}
