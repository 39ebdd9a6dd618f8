package minetra.engine;

public class SizedResultExpression extends ContextualExpression {

    public SizedResultExpression() throws XPathException {
    }

    /**
     * Returns the size of the node set.
     */
    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        // The result is the size of the current context node set, not of any operand.
        return new NumberValue(nodeSet.getSize());
    }

}
