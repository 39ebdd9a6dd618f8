/*
 * Builds a date-time value from a date argument and a time argument: year, month and day come from
 * the first, and the clock fields down to nanoseconds come from the second. The timezone is taken
 * from whichever argument has one. If both have one, the two offsets must be equal.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * Implementation of fn:dateTime function
 */
public class DateTimeFunction extends FunctionBase
{
    private static final SequenceType[]
    argTypes = new SequenceType[] {
        SequenceType.ofAtomicType((short) 339, (short) 3),
        SequenceType.ofAtomicType((short) 338, (short) 3)
    };
    
    
    @Override
    public XQueryValue evaluateArgs( SourceInfo xsi, QueryContext context, XQueryValue[] args )
    {
        final DateValue date = args[0].getDateValue();
        final TimeValue time = args[1].getTimeValue();
        boolean tzSpecified;
        int tz;
        final int dateTz = date.getTimeZoneOffset();
        final int timeTz = time.getTimeZoneOffset();
        // Example: a date with offset 60 and a time without a timezone give tz 60, specified;
        // offsets 60 and 0 raise FORG0008; with neither, tz is 0 and not specified.
        if( date.hasTimeZoneFlag() && time.hasTimeZoneFlag() ) {
            if( dateTz != timeTz ) {
                throw new MinetraXQueryTypeException( xsi, "FORG0008", "The timezones of the arguments to fn:dateTime() do not match: " + dateTz + " vs. " + timeTz );
            }
            tz = dateTz;
            tzSpecified = true;
        } else if( date.hasTimeZoneFlag() ) {
            tz = dateTz;
            tzSpecified = true;
        } else if( time.hasTimeZoneFlag() ) {
            tz = timeTz;
            tzSpecified = true;
        } else {
            tz = 0;
            tzSpecified = false;
        }

        // The last argument is true only for an explicitly given zero offset.
        return new DateTimeValue( date.getYear(), date.getMonth(), date.getDay(),
                                  time.getHour(), time.getMinute(), time.getSecond(), time.getNanos(),
                                  tz, tzSpecified, tz == 0 && tzSpecified );
    }
    
    
    public boolean checkNargs( int nargs )
    {
        return nargs == 2;
    }
    
    
    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 337);
    }
    
    @Override
    public SequenceType[] getTypes( int nargs )
    {
        // The same array is returned for any nargs; checkNargs accepts only 2.
        return argTypes;
    }
}
