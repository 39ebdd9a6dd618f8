/*
 * Wraps one binary arithmetic operator as a two-argument function. Evaluation dispatches to the
 * first operand's own arithmetic method, passing it the second operand and the source info.
 * Operand and result types come from the single atomic type given at construction.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;

public class NumericOperator extends FunctionBase
{
    /**
     * Set once by the constructor and read by evaluateArgs on every call to choose the arithmetic
     * method.
     */
    private short operator;
    private final short type;
    
    public NumericOperator(short op, short type)
    {
        operator = op;
        this.type = type;
    }
    
    public boolean checkNargs(int nargs)
    {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
    {
        XQueryValue a1 = args[0], a2 = args[1];
        // Operator codes 0 to 5 map to add, subtract, multiply, divide, integer divide and modulo;
        // any other value set in the constructor fails only here, at evaluation time.
        switch(operator)
        {
        case 0: return a1.add(info, a2);
        case 1: return a1.subtract(info, a2);
        case 2: return a1.multiply(info, a2);
        case 3: return a1.divide(info, a2);
        case 4: return a1.integerDivide(info, a2);
        case 5: return a1.typedModulo(info, a2);
        default:
            throw new MinetraXQueryInternalException(info, "Unexpected numeric arithmetic operator "+operator);
        }
    }

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType(type);
    }

    @Override
    public SequenceType[] getTypes(int argc)
    {
        // Both arguments are declared with the same atomic type as the result, and a fresh array
        // is built on each call.
        return new SequenceType[] { SequenceType.ofAtomicType(type), SequenceType.ofAtomicType(type) };
    }    
}
