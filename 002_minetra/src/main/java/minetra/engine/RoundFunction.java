package minetra.engine;

/**
 * XPath round() function.
 */


public class RoundFunction extends ContextualExpression
{
    private ContextualExpression operand;

    public RoundFunction(ContextualExpression arg)
	throws XPathException
    {
	operand = arg;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException
    {
	// The operand shares this expression's full context, so it is evaluated at the same node and
	// position.
	operand.setContext(context, contextNode, position, nodeSet, rootNode);
	AbstractValue result = operand.evaluateInternal();
	// Non-numeric operands are converted through getNumberValue().
	double value = result.getNumberValue();

	// -- If arg is NaN, the function result is NaN.
	if (Double.isNaN(value))
	    return new NumberValue(Double.NaN);

	// -- If arg is positive infinity, the function result is positive infinity.
	if (value == Double.POSITIVE_INFINITY)
	    return new NumberValue(Double.POSITIVE_INFINITY);

	// -- If arg is negative infinity, the function result is negative infinity.
	if (value == Double.NEGATIVE_INFINITY)
	    return new NumberValue(Double.NEGATIVE_INFINITY);

	// -- Return [floor(arg + 0.5)]
	return new NumberValue(Math.round(value));
    }
}
