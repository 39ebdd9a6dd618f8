package minetra.engine;

/**
 * Subtracts one dateTime from another; swapping the arguments changes the result, so their order
 * must be kept.
 */
public class SubtractDateTimes extends FunctionBase
{
    /**
     * Both arguments share the same declared type.
     */
    private static final SequenceType[] signature =
        {
        SequenceType.ofAtomicType((short) 337), 
        SequenceType.ofAtomicType((short) 337) };

    public boolean checkNargs(int nargs)
    {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(
        SourceInfo info,
        QueryContext context,
        XQueryValue[] args)
    {
        // Both values are converted with getDateTimeValue and the second is subtracted from the first,
        // which gives a dayTimeDuration.
        DateTimeValue lhs = args[0].getDateTimeValue();
        DateTimeValue rhs = args[1].getDateTimeValue();

        return lhs.subtract(info, rhs);
    }

    public SequenceType getType()
    {
        // Same result type code as SubtractDates, since both give a duration.
        return SequenceType.ofAtomicType((short) 346);
    }

    @Override
    public SequenceType[] getTypes(int argc)
    {
        return signature;
    }
}
