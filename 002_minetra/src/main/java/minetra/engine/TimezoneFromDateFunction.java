package minetra.engine;

public class TimezoneFromDateFunction extends FunctionBase
{
    private static final SequenceType[] argTypes =
        { SequenceType.ofAtomicType((short) 339, (short) 3) };

    public boolean checkNargs(final int nargs)
    {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(final SourceInfo info, final QueryContext c, final XQueryValue[] args)
    {
        // Offset is in minutes: 330 gives 5 hours 30 minutes, and -330 gives -5 hours -30 minutes,
        // as Java division truncates.
        final DateValue date = args[0].getDateValue();
        // Without a timezone the function yields null, an empty result.
        if (date.hasTimeZoneFlag())
        {
            // split the timezone offset into hours and minutes
            return new DayTimeDuration( 0, date.getTimeZoneOffset()/60,
                                       date.getTimeZoneOffset()%60, 0, 0  );
        }
        else
        {
            return null;
        }
    }

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 346, (short) 3);
    }

    @Override
    public SequenceType[] getTypes(final int argc)
    {
        return argTypes;
    }
}
