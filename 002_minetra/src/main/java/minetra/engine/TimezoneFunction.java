/*
 * Returns the timezone of a date-time value as a day-time duration, or null when no timezone is
 * set.
 */
package minetra.engine;

public class TimezoneFunction extends FunctionBase
{
    private static final SequenceType[] signatures = { SequenceType.ofAtomicType((short) 337, (short) 3) };
    
    public boolean checkNargs(int nargs)
    {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
    {
        DateTimeValue dateTime = args[0].getDateTimeValue();
        if(dateTime.hasTimeZoneFlag()) {
            // The offset in minutes is split into hours and minutes. For example, -330 gives -5
            // hours and -30 minutes, because Java division and remainder both keep the sign.
            return new DayTimeDuration(0, dateTime.getTimeZoneOffset()/60, dateTime.getTimeZoneOffset()%60, 0, 0);
        } else {
            return null;
        }
    }

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 346, (short) 3);
    }

    @Override
    public SequenceType[] getTypes(int argc)
    {
        return signatures;
    }
    
}
