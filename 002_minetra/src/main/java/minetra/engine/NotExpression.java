/*
 * Negates the boolean value of one operand, evaluated in this expression's context.
 */
package minetra.engine;

public class NotExpression extends ContextualExpression {
    private ContextualExpression operand;
    
    public NotExpression(ContextualExpression operand)
        throws XPathException {
        this.operand = operand;
    }
    
    @Override
    public AbstractValue evaluateInternal()
        throws XPathException {
        // The context is handed to the operand first, so it evaluates against the same node and
        // position.
        operand.setContext(context, contextNode, position, nodeSet, rootNode);
        AbstractValue result = operand.evaluateInternal();
        // not(boolean) return true iff boolean == false
        return new BooleanValue(!(result.getBooleanValue()));
    }
    
}
