/*
 * Holds a fixed double and yields it as a new NumberValue on each evaluation.
 */
package minetra.engine;

public class DoubleLiteralExpr extends ContextualExpression {
    private double value;

    public DoubleLiteralExpr(double value) throws XPathException {
        this.value = value;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        return new NumberValue(value);
    }

}
