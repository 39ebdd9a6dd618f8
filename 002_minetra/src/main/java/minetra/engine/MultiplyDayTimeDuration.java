package minetra.engine;

/**
 * Function of two arguments that returns the product of the first
 * argument and the second argument.
 */
public class MultiplyDayTimeDuration extends FunctionBase
{
    /**
     * Argument types for the two parameters, in order; evaluateArgs relies on exactly two
     * arguments.
     */
    private final static SequenceType[] signature;

    /**
     * Built once when the class loads. getTypes returns this same array for any n.
     */
    static
    {
        signature = new SequenceType[] {
            SequenceType.ofAtomicType((short) 346),
            SequenceType.ofAtomicType((short) 303)
        };
    }

    public boolean checkNargs(int n)
    {
        return n == 2;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo ic, QueryContext xc, XQueryValue[] args)
    {
        // The operation is passed to the first argument's multiply, so the first argument's type
        // decides how the product is computed.
        return args[0].multiply(ic, args[1]);
    }

    /**
     * The declared result type equals the first parameter's type, not the second's.
     */
    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 346);
    }

    @Override
    public SequenceType[] getTypes(int n)
    {
        return signature;
    }
}
