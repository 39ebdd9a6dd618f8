/*
 * Evaluates each child expression in order under this expression's context and joins their string
 * values into one XPathString; with no children the result is the empty string.
 */
package minetra.engine;

public class ConcatenationExpr extends ContextualExpression {

    public ExpressionList compoundExpr;
    private ExpressionCursor children;

    public ConcatenationExpr(final ExpressionList compoundExpr) throws XPathException {
        this.compoundExpr = compoundExpr;
        children = compoundExpr.asSequence(); // must be repeatable
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        String resultString = "";
        // The cursor is shared by every evaluation, so it is rewound before each walk, which is
        // why the sequence built in the constructor must be repeatable.
        children.reset();
        while (children.hasMoreElements()) {
            final ContextualExpression expr = (ContextualExpression) children.nextElement();
            expr.setContext(context, contextNode, position, nodeSet, rootNode);
            final AbstractValue r = expr.evaluateInternal();
            resultString += r.getStringValue();
        }
        return new XPathString(resultString);
    }
}
