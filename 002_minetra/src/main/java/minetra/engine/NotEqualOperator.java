/*
 * Combines two evaluated operands into a BooleanValue of lhs.notEqualTo(rhs).
 */
package minetra.engine;

public class NotEqualOperator extends BinaryOperator
{
    @Override
    public AbstractValue combine(AbstractValue lhs, AbstractValue rhs)
        throws XPathException
    {
        return new BooleanValue(lhs.notEqualTo(rhs));
    }
}
