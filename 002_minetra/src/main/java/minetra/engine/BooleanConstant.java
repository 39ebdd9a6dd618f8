/*
 * Expression that ignores its context and returns a new true boolean value on every evaluation.
 */
package minetra.engine;

public class BooleanConstant extends ContextualExpression {
    public BooleanConstant() throws XPathException {
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        return new BooleanValue(true);
    }
}
