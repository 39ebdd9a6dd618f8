package minetra.engine;

/**
 * Two-argument function that multiplies its first argument by its second.
 */
public class MultiplyYearMonthDuration extends FunctionBase
{
    /**
     * This array is returned itself by getTypes for every argc, so changing it affects all
     * callers.
     */
    private static final SequenceType signature[] = {
            SequenceType.ofAtomicType((short) 345),
            SequenceType.ofAtomicType((short) 303)
    };

    /**
     * Check if enough arguments are passed.
     * @param argc Number of arguments passed
     * @return true if correct number of arguments
     */
    public boolean checkNargs(final int argc)
    {
        // Exactly two arguments are accepted.
        return (argc == 2);
    }

    /**
     * The actual function evaluation.
     * @param info Source info.
     * @param context QueryContext.
     * @param args Array of arguments.
     * @return Evaluation result.
     */
    @Override
    public XQueryValue evaluateArgs(final SourceInfo info, final QueryContext context, final XQueryValue[] args)
    {
        // The first argument is the receiver of multiply, so argument order is kept as given.
        return args[0].multiply(info, args[1]);
    }

    /**
     * Get the function's return type.
     * @return The return type.
     */
    public SequenceType getType()
    {
        // The declared result is the same atomic type as the first parameter, 345, not the second.
        // Keep the two in step if the signature changes.
        return SequenceType.ofAtomicType((short) 345);
    }

    /**
     * Return the function signature.
     * @param argc Ignored argument.
     * @return The function signature.
     * @see FunctionBase#getTypes
     */
    @Override
    public SequenceType[] getTypes(final int argc)
    {
        // No copy is made and argc is not checked, so even a count that checkNargs rejects gets
        // the two-entry signature.
        return signature;
    }

}
