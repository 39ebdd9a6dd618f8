/*
 * Converts a value to a double. With no argument it converts the context node through
 * nodeToNumber; otherwise it evaluates the argument under this expression's full context and takes
 * its number value.
 */
package minetra.engine;

public class XPathNumberFunction extends ContextualExpression {
    private ContextualExpression inner;

    public XPathNumberFunction(ContextualExpression arg) throws XPathException {
        this.inner = arg;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        double value;
        if (this.inner == null) {
            value = nodeToNumber(this.contextNode);
        } else {
            this.inner.setContext(this.context, this.contextNode, this.position, this.nodeSet, this.rootNode);
            AbstractValue result = this.inner.evaluateInternal();
            value = result.getNumberValue();
        }

        return new NumberValue(value);
    }
}
