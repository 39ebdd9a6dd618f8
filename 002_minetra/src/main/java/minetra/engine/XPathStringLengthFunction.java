/*
 * Evaluates the XPath string-length function, measuring the string value of its argument or, when
 * no argument is given, of the context node.
 */
package minetra.engine;

public class XPathStringLengthFunction extends ContextualExpression
{
    private ContextualExpression inner;

    public XPathStringLengthFunction(final ContextualExpression inner) 
        throws XPathException
    {
        super();
        this.inner = inner;
    }

    /**
     * @return the NumberValue for this function
     * @throws XPathException
     * @see minetra.engine.ContextualExpression#evaluateInternal()
     */
    public AbstractValue evaluateInternal() throws XPathException
    {
        final String string;
        if (inner == null)
        { // Argument omitted
            string = contextNode.getStringValue();
        }
        else
        {
            // Hands this expression's context to the argument so it is evaluated against the same
            // node and position.
            inner.setContext(context, contextNode, position, nodeSet, rootNode);
            final AbstractValue result = inner.evaluateInternal();
            string = result.getStringValue();
        }
        if (string == null)
        {
            return new NumberValue(0.0);
        }
        else
        {
            // String.length counts UTF-16 code units, so each character outside the Basic
            // Multilingual Plane adds 2.
            return new NumberValue(string.length());
        }
    }
}
