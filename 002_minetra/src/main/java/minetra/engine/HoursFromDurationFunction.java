package minetra.engine;

/**
 * Takes exactly one argument and returns its hour as an integer.
 */
public class HoursFromDurationFunction
    extends BuiltInFunction
{
    /**
     * A single shared array serves every call. getTypes ignores argc and returns it, so callers
     * must not modify it.
     */
    private static final SequenceType[] signature = new SequenceType[ ]
    {
        SequenceType.ofAtomicType( (short) 336, (short) 3 )
    };

    public boolean checkNargs( final int nargs )
    {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs( final SourceInfo info, final QueryContext context, final XQueryValue[] args )
    {
        // Only the argument's day-time duration form is read, and only its hour is returned, as an
        // integer.
        final DayTimeDuration v = args[ 0 ].getDayTimeDuration();
        return new IntegerValue( v.getHour() );
    }

    @Override
    public SequenceType[] getTypes( final int argc )
    {
        return signature;
    }
}
