/*
 * Evaluates to normalize applied to the string value of its argument or, when there is no
 * argument, of the context node.
 */
package minetra.engine;

public class NormalizeSpaceExpr extends ContextualExpression {

    private ContextualExpression argument;
    
    public NormalizeSpaceExpr(ContextualExpression arg) throws XPathException {
        argument = arg;
    }
    
    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        String string;
        if (argument == null)
            string = contextNode.getStringValue();
        else {
            // The argument is evaluated directly through evaluateInternal, so it must first be
            // given this expression's context, node, position, node set and root.
            argument.setContext(context, contextNode, position, nodeSet, rootNode);
            AbstractValue result = argument.evaluateInternal();
            string = result.getStringValue();
        }
        return new XPathString(normalize(string));
    }

}
