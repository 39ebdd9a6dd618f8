package minetra.engine;

/**
 * A chain of the form op1 A1 op2 A2 .... opn, where the operands opi are
 * ContextualExpressions and the Ai are BinaryOperators. The chain is
 * evaluated from left to right.
 */
public class ChainedOperation extends ContextualExpression
{
	// both operators and operands are expressed uniformly as ExpressionList
	private ExpressionList operands;
	/**
	 * A single cursor serves every evaluation, so one instance must not be evaluated concurrently.
	 */
	private ExpressionCursor cursor;

	public ChainedOperation( ExpressionList operands ) throws XPathException {
		this.operands = operands;
		cursor = operands.asSequence();
	}

	@Override
	public AbstractValue evaluateInternal() throws XPathException
	{
		// Rewinds the shared cursor so that repeated evaluations begin at the first operand.
		cursor.reset(); // new evaluation
		if ( operands.size() == 0 ) return null;

		ContextualExpression operand1 = (ContextualExpression) cursor.nextElement();
		operand1.setContext( context, contextNode, position, nodeSet, rootNode );
		AbstractValue operand1Value = operand1.evaluateInternal();
		// A chain holding only one operand returns that operand's value unchanged.
		if ( !cursor.hasMoreElements() ) return operand1Value;

		while ( cursor.hasMoreElements() ) {
			BinaryOperator operator = (BinaryOperator) cursor.nextElement();
			// Here the left operand's value is stored in operand2Value; the names are swapped with
			// respect to their roles.
			AbstractValue operand2Value = operand1Value;

			// Operators and operands alternate, so each operator must be followed by an operand or
			// the cast and nextElement fail.
			ContextualExpression operand2 = (ContextualExpression) cursor.nextElement();
			operand2.setContext( context, contextNode, position, nodeSet, rootNode );
			operand1Value = operand2.evaluateInternal();

			// compute the value of arg1 op arg2
			operand1Value = operator.combine( operand2Value, operand1Value );
		}
		return operand1Value;
	}
}
