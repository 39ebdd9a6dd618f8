/*
 * Combines two operand values into a BooleanValue telling whether the first is greater than or
 * equal to the second.
 */
package minetra.engine;

public class GreaterOrEqualOperator extends BinaryOperator {

    @Override
    public AbstractValue combine(AbstractValue value1, AbstractValue value2)
            throws XPathException {
        return new BooleanValue(value1.greaterOrEqual(value2));
    }

}
