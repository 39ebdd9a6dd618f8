/*
 * Gives the string value of its argument, or of the context node when there is no argument.
 */
package minetra.engine;

public class XPathStringFunction extends ContextualExpression {

    private ContextualExpression argument;

    public XPathStringFunction(ContextualExpression arg) throws XPathException {
        argument = arg;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        if (argument == null) {
            return new XPathString(contextNode.getStringValue());
        } else {
            // The argument is evaluated under this expression's current context, so that context
            // must be set before evaluateInternal runs.
            argument.setContext(context, contextNode, position, nodeSet, rootNode);
            AbstractValue result = null;
            result = argument.evaluateInternal();
            return new XPathString(result.getStringValue());
        }
    }
}
