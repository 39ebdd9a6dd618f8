/*
 * Binary operator whose result is a boolean, taken from the left operand's lessOrEqual comparison
 * with the right.
 */
package minetra.engine;

public class LessOrEqualOperator extends BinaryOperator {
    @Override
    public AbstractValue combine(AbstractValue arg1, AbstractValue arg2) throws XPathException {
        return new BooleanValue(arg1.lessOrEqual(arg2));
    }
}
