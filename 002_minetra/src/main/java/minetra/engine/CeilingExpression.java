/*
 * Implements ceiling: each evaluation first copies this expression's context onto the operand,
 * then evaluates it and wraps Math.ceil of its number value in a NumberValue.
 */
package minetra.engine;

/**
 * Implementation of the "ceiling" function
 */
public class CeilingExpression extends ContextualExpression
{
    private ContextualExpression operand;

    public CeilingExpression(ContextualExpression operand) throws XPathException
    {
        this.operand = operand;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException
    {
        operand.setContext(context, contextNode, position, nodeSet, rootNode);
        AbstractValue result = operand.evaluateInternal();

        return new NumberValue(Math.ceil(result.getNumberValue()));
    }
}
