/*
 * Evaluates its inner expression in this expression's context and returns the floor of its number
 * value, so 2.7 gives 2.0 and -1.5 gives -2.0.
 */
package minetra.engine;

/**
 * An element for an Expression that calculates the floor
 */

public class FloorExpression extends ContextualExpression
{
    private ContextualExpression inner;

    public FloorExpression(ContextualExpression arg) throws XPathException
    {
        this.inner = arg;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException
    {
        // The inner expression reads its own context fields, so they are copied over first.
        inner.setContext(context, contextNode, position, nodeSet, rootNode);
        AbstractValue result = inner.evaluateInternal();
        return new NumberValue(Math.floor(result.getNumberValue()));
    }
}
